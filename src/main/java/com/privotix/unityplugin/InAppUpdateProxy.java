package com.privotix.unityplugin;

import android.content.Intent;

/**
 * The Java end of the in-app update flow: results of the activities it starts go to the game's
 * InAppUpdateProxy object.
 */
public class InAppUpdateProxy {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultForwarder.send("InAppUpdateProxy", requestCode, resultCode, data);
    }
}
