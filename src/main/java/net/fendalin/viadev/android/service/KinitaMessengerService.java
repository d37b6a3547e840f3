/*
 * Each start reads messenging_enabled; when it is on, the fetch runs on a new thread, since
 * Android refuses network calls on the main thread, and that start is then stopped by its id.
 * getUnreadAndNotify and showNotification are static, so other code can post notifications without
 * a running service, as DelayedNotificationReceiver does.
 */
package net.fendalin.viadev.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import net.fendalin.viadev.R;
import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.activity.NotificationList;

/**
 * Started by the polling alarm: fetches the unread messages while messaging is enabled.
 */
public class KinitaMessengerService extends Service {

	/**
	 * A fixed id makes each new count replace the previous message notification instead of adding
	 * another.
	 */
	private static final int MESSAGES_NOTIFICATION_ID = 1;

	/**
	 * Fetches and stores the unread messages; when any arrived, one notification says how many
	 * and opens the message list.
	 */
	public static void getUnreadAndNotify(Context context) {
		int count = ((UwnNotifierApplication) context.getApplicationContext()).getWebService()
				.getUnreadMessages();
		// When the fetch returns 0, nothing is posted and any earlier notification stays.
		if (count > 0) {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and tapping it
			// opens NotificationList.
			PendingIntent listIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, NotificationList.class), PendingIntent.FLAG_UPDATE_CURRENT);
			showNotification(context, MESSAGES_NOTIFICATION_ID,
					context.getString(R.string.new_messages, count), listIntent);
		}
	}

	/**
	 * Posts a status-bar notification with the given text.
	 */
	public static void showNotification(Context context, int id, String text, PendingIntent contentIntent) {
		// setAutoCancel removes the notification when tapped; with a null contentIntent, tapping
		// only dismisses it.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id,
				notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("messenging_enabled", false)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			public void run() {
				getUnreadAndNotify(KinitaMessengerService.this);
				// stopSelf(startId) stops the service only if no later start has arrived, so an
				// overlapping poll is not cut short.
				stopSelf(startId);
			}
		}).start();
		// START_NOT_STICKY means a killed service is not restarted; the next alarm starts it
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
