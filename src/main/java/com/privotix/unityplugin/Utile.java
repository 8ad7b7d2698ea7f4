package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Helpers shared by the plugin: logging, the "__SharedPreference__" store, activity tags, memory,
 * package size, wake lock and file operations.
 */
public class Utile {
	private static final String TAG = "MobaGame-Utile";

	/** The packed resource archive; MobaGameMainActivityWithExtractor.checkResources picks it. */
	public static String Z7RESOURCE_NAME = "Resources.dat";
	/** How many parts the archive is split into (1, 2, 4 or 8). */
	public static int kZ7RESOURCE_COUNT = 1;

	/** The int extra that carries an activity tag (400, 600, 3000, 6000). */
	private static final String ACTIVITY_TAG = "__ACTIVITY_TAG_";

	private static PowerManager.WakeLock mWakeLock = null;

	public interface OnPackageSizeCallback {
		void onStats(long codeSize, long dataSize, long cacheSize);
	}

	public interface WalkDirectoryCallback {
		void forEach(String filePath);
	}

	private static boolean mIsDebug = false;

	/** Debug logging on top of the sandbox mode that version.xml sets. */
	public static void SetDebug(boolean isDebug) {
		mIsDebug = isDebug;
	}

	public static boolean isDebug() {
		return mIsDebug || AppInfo.isDebugMode();
	}

	public static void LogDebug(String msg) {
		LogDebug(TAG, msg);
	}

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogWarn(String msg) {
		LogWarn(TAG, msg);
	}

	public static void LogWarn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static String GetSharedPreferences(Context context, String key) {
		return GetSharedPreferences(context, key, "");
	}

	public static String GetSharedPreferences(Context context, String key, String defValue) {
		try {
			return AppInfo.getSharedPrefs(context).getString(key, defValue);
		} catch (Throwable e) {
			Log.e(TAG, "GetSharedPreferences, key: " + key + ", Throwable: " + e.toString());
		}
		return defValue;
	}

	/** Saved in the background with apply. */
	public static void SetSharedPreferences(Context context, String key, String value) {
		SetSharedPreferences(context, key, value, false);
	}

	/** With commit true the value is written before this returns. */
	public static void SetSharedPreferences(Context context, String key, String value, boolean commit) {
		try {
			SharedPreferences.Editor editor = AppInfo.getSharedPrefs(context).edit();
			editor.putString(key, value);
			if (commit) {
				editor.commit();
			} else {
				editor.apply();
			}
		} catch (Throwable e) {
			Log.e(TAG, "SetSharedPreferences, key: " + key + ", Throwable: " + e.toString());
		}
	}

	/** Writes out anything still pending in the plugin's store. */
	public static void SaveSharedPreferences(Context context) {
		try {
			if (!AppInfo.getSharedPrefs(context).edit().commit()) {
				Log.w(TAG, "SaveSharedPreferences, commit failed");
			}
		} catch (Throwable e) {
			Log.e(TAG, "SaveSharedPreferences, Throwable: " + e.toString());
		}
	}

	public static void SendTag2Activity(Activity activity, int tag, Class<?> cls) {
		SendTag2ActivityWithIntent(activity, tag, cls, null);
	}

	/**
	 * Starts cls with the tag, keeping the data and extras of the given intent. A running
	 * single-task activity gets it through onNewIntent.
	 */
	public static void SendTag2ActivityWithIntent(Activity activity, int tag, Class<?> cls, Intent from) {
		Intent intent = (from != null) ? new Intent(from) : new Intent();
		intent.setClass(activity, cls);
		intent.setAction(null);
		intent.removeCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra(ACTIVITY_TAG, tag);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	public static int GetBuddleTag(Activity activity) {
		Intent intent = activity.getIntent();
		return (intent == null) ? 0 : intent.getIntExtra(ACTIVITY_TAG, 0);
	}

	public static void ResetBuddleTag(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent != null) {
			intent.removeExtra(ACTIVITY_TAG);
		}
	}

	public static int GetAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/** The process's total PSS in MB. */
	public static int GetTotalPSS(Context context) {
		try {
			Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo);
			return memoryInfo.getTotalPss() / 1024;
		} catch (Throwable e) {
			Log.e(TAG, "GetTotalPSS, Throwable: " + e.toString());
		}
		return 0;
	}

	/**
	 * Measures the installed package (apk and native libraries), the data directory and the cache
	 * directory in bytes, and hands the sizes to the callback on the calling thread.
	 */
	public static void QueryPackageSize(Context context, String packageName, OnPackageSizeCallback callback) {
		long codeSize = 0, dataSize = 0, cacheSize = 0;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			codeSize = sizeOf(info.sourceDir) + sizeOf(info.nativeLibraryDir);
			cacheSize = sizeOf(context.getCacheDir().getAbsolutePath());
			dataSize = sizeOf(info.dataDir) - cacheSize;
		} catch (Throwable e) {
			Log.e(TAG, "QueryPackageSize, Throwable: " + e.toString());
		}
		callback.onStats(codeSize, Math.max(dataSize, 0), cacheSize);
	}

	private static long sizeOf(String path) {
		if (path == null) {
			return 0;
		}
		final long[] total = {0};
		walkDirectory(path, new WalkDirectoryCallback() {
			@Override
			public void forEach(String filePath) {
				total[0] += new File(filePath).length();
			}
		});
		return total[0];
	}

	/** Stores when the resources were last unpacked, in seconds. */
	public static void SetUnzipTimestamp(Context context, long timestamp) {
		SetSharedPreferences(context, "__Unzip_Timestamp__", String.valueOf(timestamp), true);
	}

	/** Keeps the screen on while the game runs. */
	public static void WakeLock(Activity activity) {
		try {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
				mWakeLock.setReferenceCounted(false);
			}
			mWakeLock.acquire();
		} catch (Throwable e) {
			Log.e(TAG, "WakeLock, Throwable: " + e.toString());
		}
	}

	public static void WakeUnLock() {
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} catch (Throwable e) {
			Log.e(TAG, "WakeUnLock, Throwable: " + e.toString());
		}
	}

	/**
	 * While the apk is being replaced the activity has no resources; such a start is ended, and
	 * with killProcess the process too.
	 */
	public static void checkAppReplacingState(Activity activity, boolean killProcess) {
		if (activity.getResources() == null) {
			Log.w(TAG, "checkAppReplacingState, app is replacing, finish");
			activity.finish();
			if (killProcess) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	/**
	 * Copies from to to, creating the parent folders. Returns "" or the error text. A null buffer
	 * takes a 16 KB one. The copy is written beside to and renamed over it, so a library that is
	 * loaded from to is never changed under the process.
	 */
	public static String copyFileWithBuffer(File from, File to, byte[] buffer) {
		if (from == null || !from.exists()) {
			return "not exists from path: " + (from == null ? "null" : from.getAbsolutePath());
		}
		if (buffer == null) {
			buffer = new byte[1024 * 16];
		}
		File parent = to.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		File temp = new File(to.getPath() + ".tmp");
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(temp)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (Throwable e) {
			temp.delete();
			return e.toString();
		}
		if (temp.length() != from.length()) {
			temp.delete();
			return "size mismatch: " + from.length() + " -> " + temp.length();
		}
		if (!temp.renameTo(to)) {
			temp.delete();
			return "can not rename to: " + to.getAbsolutePath();
		}
		return "";
	}

	/** Renames from to to, replacing to; copies and deletes when a rename is refused. */
	public static String moveFile(File from, File to) {
		if (from == null || !from.exists()) {
			return "not exists from path: " + (from == null ? "null" : from.getAbsolutePath());
		}
		File parent = to.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (to.exists() && !to.delete()) {
			return "can not delete to path: " + to.getAbsolutePath();
		}
		if (from.renameTo(to)) {
			return "";
		}
		String error = copyFileWithBuffer(from, to, null);
		if (error.isEmpty() && !from.delete()) {
			Log.w(TAG, "moveFile, can not delete from path: " + from.getAbsolutePath());
		}
		return error;
	}

	public static boolean tryDeleteFile(String tag, String path) {
		try {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				Log.w(tag, "tryDeleteFile, failed: " + path);
				return false;
			}
			return true;
		} catch (Throwable e) {
			Log.e(tag, "tryDeleteFile, path: " + path + ", Throwable: " + e.toString());
		}
		return false;
	}

	/** Deletes the folder with everything under it. */
	public static boolean tryDeleteDirectory(String tag, String path) {
		try {
			File dir = new File(path);
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						tryDeleteDirectory(tag, child.getAbsolutePath());
					} else if (!child.delete()) {
						Log.w(tag, "tryDeleteDirectory, failed: " + child.getAbsolutePath());
					}
				}
			}
			return !dir.exists() || dir.delete();
		} catch (Throwable e) {
			Log.e(tag, "tryDeleteDirectory, path: " + path + ", Throwable: " + e.toString());
		}
		return false;
	}

	/** Calls the callback for every file under path (path itself when it is a file). */
	public static void walkDirectory(String path, WalkDirectoryCallback callback) {
		File file = new File(path);
		if (file.isFile()) {
			callback.forEach(file.getAbsolutePath());
			return;
		}
		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			walkDirectory(child.getAbsolutePath(), callback);
		}
	}

	public static boolean isAppInForeground(Context context, String packageName) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo process : processes) {
					if (process.processName.startsWith(packageName)
							&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "isAppInForeground, Throwable: " + e.toString());
		}
		return false;
	}
}
