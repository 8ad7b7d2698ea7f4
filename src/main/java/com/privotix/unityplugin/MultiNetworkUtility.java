/*
 * Asks the system once to bring up a network with internet over the cellular transport and keeps
 * the most recent such network for callers, cleared when it goes.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

/**
 * Keeps the cellular network up beside Wi-Fi, so the game can send over both.
 */
public class MultiNetworkUtility {
    private static final String TAG = "MultiNetworkUtility";

    /**
     * Volatile because the connectivity callbacks write it on their own thread while callers read
     * it from others.
     */
    private static volatile Network mCellularNetwork = null;
    private static ConnectivityManager.NetworkCallback mCallback = null;

    public static synchronized void init(Activity activity) {
        // A set callback means init already ran; later calls do nothing.
        if (mCallback != null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            mCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mCellularNetwork = network;
                    Log.d(TAG, "cellular network available: " + network);
                }

                @Override
                public void onLost(Network network) {
                    // Clears only when the lost network is the one held, so losing an older
                    // network leaves a newer one in place.
                    if (network.equals(mCellularNetwork)) {
                        mCellularNetwork = null;
                    }
                    Log.d(TAG, "cellular network lost: " + network);
                }
            };
            cm.requestNetwork(request, mCallback);
        } catch (Throwable e) {
            // Reset so a later init call tries again.
            mCallback = null;
            Log.e(TAG, "init, Throwable: " + e.toString());
        }
    }

    /** The cellular network while it is up, else null. */
    public static Network getCellularNetwork() {
        return mCellularNetwork;
    }
}
