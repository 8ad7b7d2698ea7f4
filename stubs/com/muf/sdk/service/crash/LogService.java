package com.muf.sdk.service.crash;

import android.util.Log;

/**
 * Stand-in for the crash-log SDK's log service: the SDK keeps these lines for a crash report;
 * here they go to logcat under the SDK's tag.
 */
public class LogService {
    private static final String TAG = "CrashLogService";

    public static void I(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void E(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
