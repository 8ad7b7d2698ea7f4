/*
 * Turns permission results into JSON for the game's PermissionManager object:
 * onRequestPermissionsResult records and sends the answers of one request, and onActivityResult
 * checks every recorded permission again against the current activity and sends those. The
 * recorded map is the state both share; onActivityResult sends nothing until a request result has
 * filled it.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Permission results for the game's PermissionManager object. Each answer is remembered, so when
 * the player comes back from the settings screen the same permissions are checked again.
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    /**
     * Permission name to its last known grant; entries are only added or updated.
     */
    private static final Map<String, Boolean> mGranted = new HashMap<String, Boolean>();

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JSONObject result = new JSONObject();
        // Pairs names and results by index and stops at the shorter array.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            mGranted.put(permissions[i], granted);
            put(result, permissions[i], granted);
        }
        send("OnRequestPermissionsResult", requestCode, result);
    }

    /** Back from the settings screen: the remembered permissions as they stand now. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = ActivityInstanceManager.GetCurrentActivity();
        if (activity == null || mGranted.isEmpty()) {
            return;
        }
        JSONObject result = new JSONObject();
        for (String permission : mGranted.keySet()) {
            // Checked live, so a permission changed on the settings screen shows up here.
            boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            mGranted.put(permission, granted);
            put(result, permission, granted);
        }
        send("OnPermissionSettingResult", requestCode, result);
    }

    private static void put(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (Throwable e) {
            Log.e(TAG, "put, Throwable: " + e.toString());
        }
    }

    /**
     * Sends {"requestCode": n, "permissions": {name: granted}}; a failed put still sends whatever
     * was built.
     */
    private static void send(String method, int requestCode, JSONObject permissions) {
        JSONObject json = new JSONObject();
        try {
            json.put("requestCode", requestCode);
            json.put("permissions", permissions);
        } catch (Throwable e) {
            Log.e(TAG, "send, Throwable: " + e.toString());
        }
        // TAG doubles as the Unity object name.
        UnityPlayer.UnitySendMessage(TAG, method, json.toString());
    }
}
