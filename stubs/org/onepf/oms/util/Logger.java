package org.onepf.oms.util;

import android.util.Log;

/**
 * Stand-in for OpenIAB's logger: logs under "OpenIAB" while logging is switched on.
 */
public class Logger {
    private static final String TAG = "OpenIAB";
    private static boolean mLoggable = false;

    public static boolean isLoggable() {
        return mLoggable;
    }

    public static void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    public static void d(Object... msgs) {
        if (!mLoggable) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object msg : msgs) {
            sb.append(msg);
        }
        Log.d(TAG, sb.toString());
    }
}
