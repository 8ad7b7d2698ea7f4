/*
 * Finds and caches a writable persistent data directory for the current activity.
 * GetPersistentDataPath tries three sources in order: a path saved earlier in private shared
 * preferences, the external files directory, and then the internal files directory. A newly chosen
 * path from the second or third source is written back to preferences. The result is kept in a
 * static field, so later calls skip the lookup until ClearPersistentDataPathCache or
 * SetPersistentDataPath changes it. GetPersistentAssetsDataPath adds a fixed assets subdirectory
 * to that path, and IsPathWriteable tests a directory by creating and deleting a probe file.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DeviceEnvironment {
    private static final String TAG = "DeviceEnvironment";

    public native static int NativeGetCPUArchitecture();
    public native static int NativeGetIL2CPPVersion();

    // 获取持久化资源数据目录，并确保目录存在
    public static String GetPersistentAssetsDataPath() {
        String persistentPath = GetPersistentDataPath();
        // The returned path always ends in a slash, e.g. "/x/files" gives
        // "/x/files/dragon2017/assets/". It is returned even when creating the directories failed,
        // since failures are only logged.
        String path = persistentPath + "/dragon2017/assets/";
        try {
            File persistentDir = new File(persistentPath);
            if (!persistentDir.exists()){
                persistentDir.mkdirs();
            }

            File dragonDir = new File(persistentPath, "/dragon2017");
            if (!dragonDir.exists()){
                dragonDir.mkdirs();
            }

            File assetsDir = new File(persistentPath, "/dragon2017/assets");
            if (!assetsDir.exists()){
                assetsDir.mkdirs();
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + e.toString());
        }

        return path;
    }

    public static String GetPersistentDataPath() {
        // An empty field means no path has been resolved yet, so any non-empty value
        // short-circuits the lookup.
        if (!mPersistentDataPath.isEmpty()) {
            return mPersistentDataPath;
        }

        SharedPreferences sp = null;
        try {
            sp = ActivityInstanceManager.GetCurrentActivity()
                    .getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
            // The saved path is probed again rather than trusted, so a directory that is no longer
            // writable, such as removed external storage, falls through to the next source.
            String sharedPrefPath = sp.getString(PersistentDataPathKey, "");
            if (!sharedPrefPath.isEmpty() && IsPathWriteable(sharedPrefPath)) {
                mPersistentDataPath = sharedPrefPath;
                Log.d(TAG, "GetPersistentDataPath, cached path: " + mPersistentDataPath);
                return mPersistentDataPath;
            } else {
                Log.w(TAG, "GetPersistentDataPath, empty or not writeable cached path: " + mPersistentDataPath);
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 1: " + e.toString());
        }

        try {
            // sp may still be null here if the first block threw before assigning it; the save
            // below then does nothing.
            String externalPath = ActivityInstanceManager.GetCurrentActivity().getExternalFilesDir("").getAbsolutePath();
            if (!externalPath.isEmpty() && IsPathWriteable(externalPath)) {
                mPersistentDataPath = externalPath;
                Log.d(TAG, "GetPersistentDataPath, external file path: " + mPersistentDataPath);
                SavePersistentDataPathToSharedPreferences(sp, PersistentDataPathKey, mPersistentDataPath);
                return mPersistentDataPath;
            } else {
                Log.w(TAG, "GetPersistentDataPath, empty or not writeable external file path: " + mPersistentDataPath);
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 2: " + e.toString());
        }

        try {
            String filesPath = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath();
            // Unlike the two earlier sources, the internal files directory is accepted without a
            // writability probe.
            if (!filesPath.isEmpty() ) {
                mPersistentDataPath = filesPath;
                Log.d(TAG, "GetPersistentDataPath, file path: " + mPersistentDataPath);
                SavePersistentDataPathToSharedPreferences(sp, PersistentDataPathKey, mPersistentDataPath);
                return mPersistentDataPath;
            } else {
                Log.w(TAG, "GetPersistentDataPath, empty file path: " + mPersistentDataPath);
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + e.toString());
        }

        // Reached only when all three sources fail, which returns the empty string and leaves
        // nothing cached.
        return mPersistentDataPath;
    }

    /**
     * Forces the next GetPersistentDataPath call to resolve again, starting from the saved
     * preference.
     */
    public static void ClearPersistentDataPathCache() {
        mPersistentDataPath = "";
    }

    /**
     * Overrides the cache without a writability check and without saving to preferences, so after
     * a cache clear the lookup ignores this value.
     */
    public static void SetPersistentDataPath(String path) {
        Log.d(TAG, "SetPersistentDataPath, path: " + path);
        mPersistentDataPath = path;

        try {
            File filePath = new File(mPersistentDataPath);
            if (!filePath.exists()){
                filePath.mkdirs();
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "SetPersistentDataPath, Throwable: " + e.toString());
        }
    }

    public static  boolean checkSDCardStatus() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false for null or empty input or when any step of the probe throws, for example
     * createNewFile failing on a missing or read-only directory; otherwise true.
     */
    public static boolean IsPathWriteable(String path) {
        if (path == null || path.isEmpty()) {
            return  false;
        }

        try {
            File file = new File(path, "____x_y_z____");
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            file.delete();
        }
        catch (Throwable ex) {
            Log.e(TAG, "IsPathWriteable, Throwable: " + ex.toString());
            return false;
        }
        return true;
    }

    private static void SavePersistentDataPathToSharedPreferences(
            SharedPreferences sp, String key, String path) {
        if (sp != null && key != null && path != null && !key.isEmpty() && !path.isEmpty()) {
            try {
                SharedPreferences.Editor editor= sp.edit();
                editor.putString(key, path);
                // commit writes synchronously and reports failure; apply is then tried as a
                // second, asynchronous write.
                if(!editor.commit()) {
                    editor.apply();
                }
            } catch (Throwable e) {
                Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Shared by every method here as the single cached result; empty means unresolved.
     */
    private static String mPersistentDataPath = "";
    private static final String PersistentDataPathKey = "__x__PersistPath_x__KEY__";
}
