package com.privotix.unityplugin;

import android.content.Intent;

/**
 * The Java end of the sign-in and share dialogs of the Facebook module: results of the activities it starts go to the game's
 * FacebookManager object.
 */
public class FacebookManager {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultForwarder.send("FacebookManager", requestCode, resultCode, data);
    }
}
