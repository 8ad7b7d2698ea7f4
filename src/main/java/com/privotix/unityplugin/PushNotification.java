package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

/**
 * The push notification the app was launched from, and the launch intent's extras, kept for the
 * game to read; PushReporter reports a push being opened.
 */
public class PushNotification {
	private static final String TAG = "PushNotification";
	private static PushNotification mInstance = null;

	private Context mContext = null;
	private String mLaunchNotification = "";
	private String mLaunchExtras = "";

	public static synchronized PushNotification getInstance() {
		if (mInstance == null) {
			mInstance = new PushNotification();
		}
		return mInstance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
	}

	public Context getContext() {
		return mContext;
	}

	public void setLaunchNotification(String name) {
		mLaunchNotification = (name == null) ? "" : name;
	}

	public String getLaunchNotification() {
		return mLaunchNotification;
	}

	public void setLaunchExtras(String extras) {
		mLaunchExtras = (extras == null) ? "" : extras;
	}

	public String getLaunchExtras() {
		return mLaunchExtras;
	}

	public static class PushReporter {
		/**
		 * Sends a "push_click_log" record: the push name, its state fields, the test id, how it
		 * was opened, its end time and the user label.
		 */
		public static void report(Context context, String name, String state, String testId, String clickType, String endTime, String usrLabel) {
			String basicInfo = AppInfo.getAPKVersionCode() + "|" + AppInfo.getClientVersion() + "|0";
			String content = name + state + testId + "|" + clickType + "|" + endTime + "|" + usrLabel
					+ "|" + AppInfo.getChannel() + "&" + AppInfo.getInstallUUID();
			Log.d(TAG, "report, " + content);
			SDKCommonReport.SendReport(basicInfo, "push_click_log", content);
		}
	}
}
