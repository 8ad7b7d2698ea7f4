package com.privotix.unityplugin;

import android.app.Application;

/**
 * Reads the app's versions, channel and report address once per process. The Unity activity
 * runs in the ":UnityKillsMe" process, the game process.
 */
public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		String processName = getProcessName();
		AppInfo.Init(this, processName != null && processName.endsWith(":UnityKillsMe"));
	}
}
