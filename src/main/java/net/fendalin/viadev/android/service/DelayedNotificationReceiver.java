/*
 * Turns the broadcast's message extra into a status-bar notification with no click target. Using
 * id 2, each new alert replaces the previous alert but never the message-count notification, which
 * uses id 1.
 */
package net.fendalin.viadev.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.fendalin.viadev.cordova.plugins.UnwiredCordovaPlugin;

/**
 * Receives the alert that the plug-in's DisplayAlert schedules and shows its message.
 */
public class DelayedNotificationReceiver extends BroadcastReceiver {

	private static final int ALERT_NOTIFICATION_ID = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		KinitaMessengerService.showNotification(context, ALERT_NOTIFICATION_ID,
				intent.getStringExtra(UnwiredCordovaPlugin.DELAYED_NOTIFICATION_MESSAGE), null);
	}
}
