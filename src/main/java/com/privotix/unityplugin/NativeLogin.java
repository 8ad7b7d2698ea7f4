/*
 * Controls access to a native library. init asks DynamicSOLoader to copy the library and records
 * success in a static flag. start, which needs that flag set, loads the library and hands a JSON
 * string to the native entry point. Failures are logged only after setLoggable(true).
 */
package com.privotix.unityplugin;

import android.util.Log;

public class NativeLogin {
    public final static String LibName = "liblogin";

    // Native functions: 和native层的JNI导出接口保持函数名、类型和数量一致。
    private native static void nativeStart(String json);

    public static void setLoggable(boolean value){
        mLoggable = value;
    }

    /**
     * copyOnly only changes the warning text; the copy call is the same either way. A failed
     * attempt leaves mInitialized unchanged.
     */
    public static void init(boolean copyOnly) {
        try {
            boolean result = DynamicSOLoader.getInstance().copyDynamicLibrary(LibName);
            if (result){
                mInitialized = true;
            } else {
                if(mLoggable)
                    Log.w(TAG, "init, " + (copyOnly ? "copy" : "move") + ", failed: " + LibName);
            }
        } catch (Throwable ex) {
            if(mLoggable)
                Log.e(TAG, "init, Throwable: " + ex.toString());
        }
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Does nothing but log when init has not succeeded; this one error is logged even when logging
     * is off.
     */
    public static void start(String json) {
        if (!mInitialized) {
            Log.e(TAG, "start, not initialized");
            return;
        }

        try {
            // The library must be loaded before nativeStart is called, or the call has no native
            // implementation to bind to.
            DynamicSOLoader.getInstance().loadDynamicLibrary(LibName);
            NativeLogin.nativeStart(json);
        } catch(Throwable ex) {
            if(mLoggable)
                Log.e(TAG, "start, Throwable: " + ex.toString());
        }
    }

    private static boolean mInitialized = false;
    private static boolean mLoggable = false;
    private static final String TAG = "NativeLogin";
}
