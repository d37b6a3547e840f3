package net.fendalin.viadev.android.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.service.KinitaMessengerService;
import net.fendalin.viadev.android.webservice.task.RefreshDeviceTask;

public class PushNotificationUtils {

	private static final String REGISTRATION_ID = "registration_id";
	/**
	 * Fifteen minutes of elapsed real time between polls.
	 */
	private static final long POLLING_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/**
	 * The stored push registration id, "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REGISTRATION_ID, "");
	}

	public static void clearRegistrationId(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(REGISTRATION_ID).commit();
	}

	/**
	 * Tells the server that the device is enabled and starts polling. Push needs Google's push
	 * service, which this build does not have, so polling is what runs.
	 */
	public static void enablePushOrStartPolling(UwnNotifierApplication application) {
		// execute(true) reports the device as enabled.
		new RefreshDeviceTask(application).execute(true);
		startPolling(application);
	}

	/**
	 * A repeating alarm that starts KinitaMessengerService.
	 */
	public static void startPolling(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same intent each time give the same PendingIntent, so a repeat
		// call replaces the alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				new Intent(context, KinitaMessengerService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// The first poll fires at once, then one every interval; the alarm wakes the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				POLLING_INTERVAL, pendingIntent);
	}
}
