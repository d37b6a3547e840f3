/*
 * Ties the messaging checkbox to the server: each change runs RefreshDeviceTask with the new
 * value, and the task's callbacks either start polling or undo the change. On first open, when no
 * device_id is stored, it runs RegisterDeviceTask and reports the outcome in a toast. The activity
 * is the delegate of both tasks and hands itself to them through getActivity.
 */
package net.fendalin.viadev.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.fendalin.viadev.R;
import net.fendalin.viadev.android.utility.PushNotificationUtils;
import net.fendalin.viadev.android.webservice.task.RefreshDeviceTask;
import net.fendalin.viadev.android.webservice.task.RegisterDeviceTask;

/**
 * Whether this device receives messages. Registers the device first when it has no device id.
 */
public class Settings extends PreferenceActivity implements RegisterDeviceTask.Delegate,
		RefreshDeviceTask.Delegate, Preference.OnPreferenceChangeListener {

	private CheckBoxPreference messagingPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		messagingPreference = (CheckBoxPreference) findPreference("messenging_enabled");
		messagingPreference.setOnPreferenceChangeListener(this);

		// An unset device_id reads as "" here, so registration runs only until one has been
		// stored.
		if ("".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("device_id", ""))) {
			new RegisterDeviceTask(this).execute();
		}
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		new RefreshDeviceTask(this, this).execute(newValue);
		// Returning true lets the box change at once; refreshDeviceFailed flips it back if the
		// server refuses.
		return true;
	}

	public Activity getActivity() {
		return this;
	}

	public void onRegisterDeviceSuccess() {
		Toast.makeText(this, R.string.register_succeeded, Toast.LENGTH_SHORT).show();
	}

	public void onRegisterDeviceFailure() {
		Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT).show();
	}

	public void refreshDeviceSucceeded() {
		// A successful disable leaves any existing alarm in place; each start of
		// KinitaMessengerService rereads messenging_enabled and stops at once when it is false.
		if (messagingPreference.isChecked()) {
			PushNotificationUtils.startPolling(this);
		}
	}

	public void refreshDeviceFailed() {
		// onPreferenceChange already let the new value through, so inverting restores the previous
		// one; for example, a refused enable goes from true back to false.
		messagingPreference.setChecked(!messagingPreference.isChecked());
		Toast.makeText(this, R.string.refresh_failed, Toast.LENGTH_SHORT).show();
	}
}
