/*
 * Integer codes that label startup milestones, from player creation and native library copying
 * through native first-frame rendering to C#-side game entry steps. The values are unique and run
 * from 1 to 23 with no gaps, and their numbers do not follow the order of the names.
 */
package com.privotix.unityplugin;

public class ColdStartUtile {
    public static final int UNITY_ONCREATE = 1;
    public static final int UNITY_UNITYPLAYERONCREATEDONE = 2;
    public static final int UNITY_SHOWSPLASHLOGO = 3;
    public static final int UNITY_DOPRESTEUP = 4;
    public static final int UNITY_COPYSOTOAPPLIBIMPLSTART = 5;
    public static final int UNITY_COPTORMOVE = 6;
    public static final int UNITY_COPYSOTOAPPLIBIMPLDONE = 7;
    public static final int UNITY_STOPSPLASHLOGO = 8;
    public static final int UNITY_STARTGAME = 9;
    public static final int ENGINE_IL2CPP_SET_DATA_DIR_V2 = 10;
    public static final int UNITY_STARTGAMEDONE = 11;
    public static final int UNITY_PLAYSPLASHVIDEO = 12;
    public static final int UNITYPLAYER_NATIVERENDERFIRSTFRAMESTART = 13;
    public static final int ENGINE_IL2CPP_SET_DATA_DIR = 14;
    public static final int ENGINE_IL2CPP_INIT = 15;
    public static final int ENGINE_IL2CPP_SET_CONFIG = 16;
    public static final int UNITYPLAYER_NATIVERENDERFIRSTFRAMEEND = 17;

    /**
     * Codes 18 to 23, under the CSHARP prefix, continue the numbering after 17.
     */
    public static final int CSHARP_SPLASHSCREENSTART = 18;
    public static final int CSHARP_GAMEENTRYSTART = 19;
    public static final int CSHARP_GAMESTARTSTARTUP = 20;
    public static final int CSHARP_GAMEMAINSTART = 21;
    public static final int CSHARP_GAMEINITINIT = 22;
    public static final int CSHARP_LSTEP_GAMEINITSTART = 23;
}
