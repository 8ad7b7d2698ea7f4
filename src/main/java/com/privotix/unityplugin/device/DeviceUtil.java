/*
 * Collects display, locale, build and CPU facts once, in the constructor, as text in public
 * fields. The Play ad id and the two static ids are filled only by the reload methods. The static
 * ones are shared by every instance and stay empty until reloadNonPlayIds runs.
 */
package com.privotix.unityplugin.device;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The device fields that DeviceInformation collects. The Google Play ad id comes from Google
 * Play services, looked up by name; without it the id stays empty.
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    public static String macShortMd5 = "";
    public static String androidId = "";

    /**
     * Stays empty until reloadPlayIds succeeds.
     */
    public String playAdId = "";
    public String abi;
    public String deviceManufacturer;
    public String deviceName;
    public String hardwareName;
    public String deviceType;
    public String displayHeight;
    public String displayWidth;
    public String screenDensity;
    public String screenFormat;
    public String screenSize;
    public String country;
    public String language;
    public String buildName;
    public String osName;
    public String osVersion;

    public DeviceUtil(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Locale locale = configuration.getLocales().get(0);
        // The screen size class is small, normal, large or xlarge, or undefined when none is set.
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        abi = Util.getCPUType(context);
        deviceManufacturer = Build.MANUFACTURER;
        deviceName = Build.MODEL;
        hardwareName = Build.DISPLAY;
        // Both large and xlarge screens count as tablets.
        deviceType = size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
        // Height is the longer side and width the shorter, so the values don't depend on
        // orientation. A landscape screen of 2340 by 1080 pixels still gives height 2340 and width
        // 1080.
        displayHeight = String.valueOf(Math.max(metrics.widthPixels, metrics.heightPixels));
        displayWidth = String.valueOf(Math.min(metrics.widthPixels, metrics.heightPixels));
        screenDensity = densityOf(metrics.densityDpi);
        // The format is "long" only when the layout's long bit is set to yes. Both "not long" and
        // undefined count as normal.
        screenFormat = ((configuration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES) ? "long" : "normal";
        screenSize = sizeOf(size);
        country = locale.getCountry();
        language = locale.getLanguage();
        buildName = Build.ID;
        osName = "android";
        osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Buckets by upper bound: up to 120 dpi is low, up to 160 medium and up to 240 high. Anything
     * above that, such as 480, is xhigh.
     */
    private static String densityOf(int dpi) {
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "low";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "medium";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "high";
        return "xhigh";
    }

    private static String sizeOf(int size) {
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
            // An undefined size class gives "".
            default: return "";
        }
    }

    /** Reads the Play ad id; leaves it empty when Google Play services are absent. */
    public void reloadPlayIds(Context context) {
        // The client is looked up by reflection, so the plugin builds and runs without Play
        // services. A missing class or method, or a call that fails, all end in the catch.
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // The receiver is null because getAdvertisingIdInfo is static.
            Object info = getInfo.invoke(null, context);
            Object id = info.getClass().getMethod("getId").invoke(info);
            playAdId = (id == null) ? "" : id.toString();
        } catch (Throwable e) {
            Log.w(TAG, "reloadPlayIds, no Play ad id: " + e.toString());
            playAdId = "";
        }
    }

    /** Reloads the ids that need no Play services: the MAC's short MD5 and the Android id. */
    public static void reloadNonPlayIds(Context context) {
        String macMd5 = Util.getMACMD5(context);
        // Keeps characters 8 to 23 of the hex digest, 16 in all. Shorter text, including the ""
        // returned when there is no MAC, is kept whole.
        macShortMd5 = macMd5.length() >= 24 ? macMd5.substring(8, 24) : macMd5;
        androidId = Util.getAndroidId(context);
    }
}
