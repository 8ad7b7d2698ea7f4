/*
 * On each broadcast, logs a change of the type reported by Util.getNetworkType and, in debug mode,
 * also reports it as an error.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privotix.unityplugin.device.Util;

/**
 * Follows connectivity changes while the game runs and reports a change of network type.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    /**
     * Static so it holds across receiver instances; the first broadcast reports a change from -2.
     */
    private static int mNetworkType = -2;

    @Override
    public void onReceive(Context context, Intent intent) {
        int networkType = Util.getNetworkType(context);
        if (networkType == mNetworkType) {
            return;
        }
        String info = "network type: " + mNetworkType + " -> " + networkType;
        mNetworkType = networkType;
        Log.d(TAG, info);
        if (AppInfo.isDebugMode()) {
            SDKReportClientBridge.SendError(TAG + ", " + info);
        }
    }
}
