package com.privotix.unityplugin;

import android.content.Intent;

/**
 * The Java end of the image picker and camera of the image module: results of the activities it starts go to the game's
 * SDKImageHelper object.
 */
public class SDKImageHelper {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultForwarder.send("SDKImageHelper", requestCode, resultCode, data);
    }
}
