package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.util.Log;

/**
 * Calls into the engine's native side.
 */
public class NativeUtility {
    private static final String TAG = "NativeUtility";

    private static native void nativeSetAssetManager(AssetManager assetManager);

    /** Gives the engine the asset manager; an engine without the function is only logged. */
    public static void invokeFunctionSetAssetManager(AssetManager assetManager) {
        try {
            nativeSetAssetManager(assetManager);
        } catch (Throwable e) {
            Log.w(TAG, "invokeFunctionSetAssetManager, Throwable: " + e.toString());
        }
    }
}
