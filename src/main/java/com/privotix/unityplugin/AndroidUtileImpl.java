/*
 * Static helpers that flush Unity's player-prefs file and then, after a delay on the main thread,
 * call Utile.SendTag2Activity for two activity classes to exit or restart the game. Both public
 * methods save preferences first and then schedule the sends; PostDelayed falls back to running
 * the task at once if it cannot post to the main looper.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AndroidUtileImpl {
	private static final String TAG = "MobaGame-AndroidUtileImpl";

	public static void ExitGame(final Activity activity) {
		Log.d(TAG, "ExitGame, activity: " + activity.toString());

		// Preferences are flushed synchronously, before the delayed task is queued.
		SaveSharedPreferences(activity);

		PostDelayed(200, new Runnable() {
			@Override
			public void run() {
				try {
					if(Utile.isDebug()) {
						Utile.LogDebug(TAG, "ExitGame...");
					}
					// ExitGame and ReStart differ only in the delay and in this first number (600
					// here, 3000 in ReStart); both then pass 6000 for the Unity activity.
					Utile.SendTag2Activity(activity, 600, MobaGameMainActivityWithExtractor.class);
					Utile.SendTag2Activity(activity, 6000, MobaGameUnityActivity.class);
				}catch (Throwable e) {
					Log.e(TAG, "ExitGame, Throwable: " + e.toString());
				}
			}
		});
	}

	public static void ReStart(final Activity activity, int delay) {
		Log.d(TAG, "ReStart, activity: " + activity.toString() + ", delay: " + delay);
		
		SaveSharedPreferences(activity);

		PostDelayed(delay, new Runnable() {
			@Override
			public void run() {
				try {
					if(Utile.isDebug()) {
						Utile.LogDebug(TAG, "ReStart...");
					}
					Utile.SendTag2Activity(activity, 3000, MobaGameMainActivityWithExtractor.class);
					Utile.SendTag2Activity(activity, 6000, MobaGameUnityActivity.class);
				}catch (Throwable e) {
					Log.e(TAG, "ReStart, Throwable: " + e.toString());
				}
			}
		});
	}
	
	private static void SaveSharedPreferences(Activity activity) {
		try {
			String uSharedPreferencesName = activity.getPackageName() + ".v2.playerprefs";
			SharedPreferences usharedPreferences = activity.getSharedPreferences(uSharedPreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = usharedPreferences.edit(); //获取编辑器 
			// The editor holds no edits, so this only flushes the existing file; on a false result
			// apply retries asynchronously and reports nothing.
			boolean ret = editor.commit();
			if(!ret) { 
				editor.apply();
				if(Utile.isDebug()) {
					Utile.LogWarn(TAG, "SaveSharedPreferences, activity: " + activity.toString() + ", commit failed, try apply");
				}
			}
		}catch (Throwable e) {
			Log.e(TAG, "SaveSharedPreferences, Throwable: " + e.toString());
		}

		// Utile's own save still runs even if the block above threw.
		Utile.SaveSharedPreferences(activity);
	}

	private static void PostDelayed(long delay, Runnable runnable) {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(runnable, delay);
		}catch (Throwable e) {
			Log.e(TAG, "PostDelay, Throwable: " + e.toString());
			// The delay is ignored here: the task runs immediately on the calling thread.
			if(runnable != null) {
				runnable.run();
			}
		}
	}
}
