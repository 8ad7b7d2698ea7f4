package com.privotix.unityplugin;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity that set up the environment last: the launcher, then the Unity activity.
 */
public class ActivityInstanceManager {
	private static WeakReference<Activity> mCurrentActivity = new WeakReference<Activity>(null);

	public static void SetupEnvironment(Activity activity) {
		mCurrentActivity = new WeakReference<Activity>(activity);
	}

	public static Activity GetCurrentActivity() {
		return mCurrentActivity.get();
	}
}
