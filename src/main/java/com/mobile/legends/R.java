package com.mobile.legends;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int not = 2131165475;

        private drawable() {
        }
    }

    public static final class id {
        public static int progressbar_view = 2131231273;
        public static int unitySurfaceView = 2131231432;

        private id() {
        }
    }

    public static final class layout {
        public static int clear = 2131427427;
        public static int layoutmain = 2131427464;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher_background = 2131492868;
        public static int ic_launcher_foreground = 2131492869;
        public static int ic_launcher_round_foreground = 2131492871;
        public static int not = 2131492876;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131624031;
        public static int app_name2 = 2131624032;
        public static int com_crashlytics_android_build_id = 2131624076;
        public static int default_web_client_id = 2131624119;
        public static int facebook_app_id = 2131624130;
        public static int facebook_client_token = 2131624131;
        public static int fb_login_protocol_scheme = 2131624132;
        public static int firebase_database_url = 2131624134;
        public static int game_view_content_description = 2131624140;
        public static int gcm_defaultSenderId = 2131624141;
        public static int google_api_key = 2131624142;
        public static int google_app_id = 2131624143;
        public static int google_games_app_id = 2131624144;
        public static int google_storage_bucket = 2131624145;
        public static int notification_channelid = 2131624266;
        public static int project_id = 2131624274;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131689702;
        public static int UnityThemeSelector = 2131690022;
        public static int UnityThemeSelector_Translucent = 2131690023;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820545;
        public static int video_wallpaper = 2131820554;

        private xml() {
        }
    }
}
