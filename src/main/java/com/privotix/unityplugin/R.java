package com.privotix.unityplugin;

public final class R {
    public static final class anim {
        public static int fade_in = 2130772021;
        public static int fade_out = 2130772022;
        public static int fade_out_long = 2130772023;
        public static int position_animation = 2130772028;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034185;
        public static int colorBlack = 2131034186;
        public static int colorPrimary = 2131034187;
        public static int colorPrimaryDark = 2131034188;
        public static int colorText = 2131034189;
        public static int colorWhite = 2131034190;
        public static int color_dialog_content = 2131034191;
        public static int color_dialog_content_prompt = 2131034192;
        public static int color_dialog_gray = 2131034193;
        public static int color_dialog_title = 2131034194;
        public static int color_type_help = 2131034195;
        public static int color_type_info = 2131034196;
        public static int color_type_success = 2131034197;
        public static int color_type_warning = 2131034198;
        public static int color_type_wrong = 2131034199;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099727;
        public static int activity_vertical_margin = 2131099728;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int blackgrad = 2131165355;
        public static int blackscreen = 2131165356;
        public static int dialog_bg = 2131165415;
        public static int label_black = 2131165444;
        public static int loadingpic00 = 2131165445;
        public static int loadingpic01 = 2131165446;
        public static int loadingpic02 = 2131165447;
        public static int loadingpic03 = 2131165448;
        public static int loadingpic04 = 2131165449;
        public static int loadingpic05 = 2131165450;
        public static int loadingpic_dot = 2131165451;
        public static int logo = 2131165452;
        public static int mainbg = 2131165453;
        public static int nextclose = 2131165474;
        public static int progressbar = 2131165488;
        public static int progressbg = 2131165489;
        public static int progressfront = 2131165490;
        public static int sel_btn = 2131165494;
        public static int sel_btn_help = 2131165495;
        public static int sel_btn_info = 2131165496;
        public static int sel_btn_success = 2131165497;
        public static int sel_btn_warning = 2131165498;
        public static int sel_btn_wrong = 2131165499;
        public static int sel_def_gray = 2131165500;
        public static int sel_def_gray_left = 2131165501;
        public static int sel_def_gray_right = 2131165502;
        public static int shape_corners_bottom = 2131165504;
        public static int shape_corners_bottom_normal = 2131165505;
        public static int shape_left_bottom = 2131165506;
        public static int shape_left_bottom_normal = 2131165507;
        public static int shape_right_bottom = 2131165508;
        public static int shape_right_bottom_normal = 2131165509;
        public static int shape_top = 2131165510;
        public static int slogo = 2131165512;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnPositive = 2131230972;
        public static int extrator_parent = 2131231090;
        public static int llBtnGroup = 2131231167;
        public static int llTop = 2131231168;
        public static int loading = 2131231170;
        public static int logoIv = 2131231172;
        public static int my_relative_layout_id = 2131231233;
        public static int progress_bar = 2131231268;
        public static int progress_bar_label = 2131231269;
        public static int progress_number_label = 2131231272;
        public static int topLayout = 2131231414;
        public static int tvContent = 2131231425;
        public static int tvTitle = 2131231426;

        private id() {
        }
    }

    public static final class layout {
        public static int extrat_screen = 2131427452;
        public static int layout_promptdialog = 2131427461;
        public static int splash_screen = 2131427530;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_help = 2131492866;
        public static int ic_info = 2131492867;
        public static int ic_success = 2131492872;
        public static int ic_wrong = 2131492873;
        public static int icon_warning = 2131492874;

        private mipmap() {
        }
    }

    public static final class string {
        public static int SpaceTips = 2131623936;
        public static int action_settings = 2131623964;
        public static int button_ok = 2131624042;
        public static int desc_img = 2131624120;
        public static int loading = 2131624205;
        public static int loading_up = 2131624206;
        public static int loading_up2 = 2131624207;
        public static int percent = 2131624272;
        public static int resource_unpack_finished_push = 2131624276;

        private string() {
        }
    }

    public static final class style {
        public static int GumihoActivityAnimation = 2131689715;
        public static int GumihoViewRenderActivityTheme = 2131689716;
        public static int RNTranslucentTheme = 2131689741;
        public static int ViewRenderActivityNoAnimation = 2131690025;
        public static int ViewRenderActivityTheme = 2131690026;
        public static int color_dialog = 2131690242;
        public static int permission_TranslucentStyle = 2131690259;

        private style() {
        }
    }

    private R() {
    }
}
