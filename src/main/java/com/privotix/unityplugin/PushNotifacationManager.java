/*
 * Schedules a local notification from a string map: AddPush parses the values and posts show on
 * the main looper after the delay, and show builds a channel, a pending intent to
 * MobaGameMainActivityWithExtractor carrying the push name, and the notification. The numeric name
 * serves as both notification id and pending-intent request code.
 */
package com.privotix.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Local notifications. A tap opens the launcher with the push in "NotificationClickReceiver-bundle".
 */
public class PushNotifacationManager {
	private static final String TAG = "PushNotifacationManager";
	private static final String CHANNEL_ID = "local_push";

	/**
	 * Shows the notification "name" with "title" and "body" after "delay" seconds; "priority" and
	 * "badge" are the notification's priority and number.
	 */
	public static void AddPush(Map<String, String> push) {
		// Needs PushNotification set up with a context first; otherwise the push is dropped.
		final Context context = PushNotification.getInstance().getContext();
		if (context == null) {
			Log.e(TAG, "AddPush, PushNotification is not initialized");
			return;
		}
		// A missing or empty value takes the default, so an unnamed push becomes 0.
		final String name = valueOf(push, "name", "0");
		final String title = valueOf(push, "title", "");
		final String body = valueOf(push, "body", "");
		final int priority = parseInt(valueOf(push, "priority", "0"));
		final int badge = parseInt(valueOf(push, "badge", "0"));
		long delay = parseInt(valueOf(push, "delay", "0"));

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				show(context, name, title, body, priority, badge);
			}
		}, Math.max(delay, 0) * 1000);
	}

	private static void show(Context context, String name, String title, String body, int priority, int badge) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			}
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			Intent intent = new Intent(context, MobaGameMainActivityWithExtractor.class);
			intent.putExtra("NotificationClickReceiver-bundle", bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A non-numeric name gives id 0, so such pushes share one id; a later push with the
			// same id replaces the shown notification and, through FLAG_UPDATE_CURRENT, the
			// intent's extras.
			int id = parseInt(name);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
			builder.setContentTitle(title)
					.setContentText(body)
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setPriority(priority)
					.setNumber(badge)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);
			manager.notify(id, builder.build());
		} catch (Throwable e) {
			Log.e(TAG, "show, name: " + name + ", Throwable: " + e.toString());
		}
	}

	private static String valueOf(Map<String, String> map, String key, String defValue) {
		String value = map.get(key);
		return (value == null || value.isEmpty()) ? defValue : value;
	}

	/**
	 * Also returns 0 for null, since Integer.parseInt(null) throws NumberFormatException.
	 */
	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
