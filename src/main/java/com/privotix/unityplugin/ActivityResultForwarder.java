/*
 * Serializes one activity result to JSON and sends it to the Unity object named by module through
 * UnitySendMessage.
 */
package com.privotix.unityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Hands an activity result to the game's scripts: the object named after the module gets
 * OnActivityResult with {"requestCode", "resultCode", "data", "extras"}.
 */
class ActivityResultForwarder {
    private static final String TAG = "ActivityResultForwarder";

    static void send(String module, int requestCode, int resultCode, Intent data) {
        try {
            JSONObject json = new JSONObject();
            json.put("requestCode", requestCode);
            json.put("resultCode", resultCode);
            // An empty string stands for no intent or no URI.
            json.put("data", (data != null && data.getData() != null) ? data.getData().toString() : "");
            JSONObject extras = new JSONObject();
            Bundle bundle = (data != null) ? data.getExtras() : null;
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // Every extra is sent as a string: String.valueOf turns a null into "null".
                    extras.put(key, String.valueOf(bundle.get(key)));
                }
            }
            json.put("extras", extras);
            UnityPlayer.UnitySendMessage(module, "OnActivityResult", json.toString());
        } catch (Throwable e) {
            Log.e(TAG, module + ", send, Throwable: " + e.toString());
        }
    }
}
