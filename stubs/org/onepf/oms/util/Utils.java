package org.onepf.oms.util;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for OpenIAB's helpers: the UI-thread check and the installer check.
 */
public class Utils {
    public static boolean uiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** True when the app was installed by the given store package. */
    public static boolean isPackageInstaller(Context context, String installer) {
        String actual = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.equals(actual);
    }
}
