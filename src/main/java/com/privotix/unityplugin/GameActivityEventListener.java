package com.privotix.unityplugin;

import android.content.Intent;

/**
 * What a module registered with MobaGameUnityActivity.AddGameActivityEventListener is told of.
 */
public interface GameActivityEventListener {
    void onStart();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onSplashPlayFinished();
}
