/*
 * Derives an integer CPU architecture code from the lowercased native library directory path: 1
 * for x86, 3 for arm64, 2 for arm, and 0 when nothing matches or reading the path throws.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class CPUArch {
	private static final String TAG = "MobaGame-CPUArch";

	public static int get(Activity activity) {
		int targetArch = 0;
		try {
			ApplicationInfo applicationInfo = activity.getApplicationContext().getApplicationInfo();
			if (applicationInfo != null) {
				String nativeLibraryDir = applicationInfo.nativeLibraryDir;
				String lowerLibraryDir = nativeLibraryDir.toLowerCase();
				// A path containing x86_64 also matches here, so it yields 1.
				if (lowerLibraryDir.contains("x86")) {
					targetArch = 1;
				} else if (lowerLibraryDir.contains("arm64")) {
					targetArch = 3;
				} else if (lowerLibraryDir.contains("arm")) {
					targetArch = 2;
				} else {
					Log.w(TAG, "get, nativeLibraryDir: " + nativeLibraryDir);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "get, nativeLibraryDir, Throwable: " + e.toString());
		}
		if (AppInfo.isDebugMode()) {
			String logInfo = TAG + ", get: " + targetArch;
			if (targetArch == 1) {
				logInfo += "(x86)";
			} else if (targetArch == 3) {
				logInfo += "(arm64)";
			} else if (targetArch == 2) {
				logInfo += "(arm)";
			}
			Log.d(TAG, logInfo);
		}
		return targetArch;
	}

}
