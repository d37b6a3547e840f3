package net.fendalin.viadev.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class SettingsHelper {

	/**
	 * Stores the application's settings in the default preferences, each under its own key.
	 */
	public static void updateSettings(Context context, Map<String, String> settings) {
		// Keys are stored as given, e.g. "theme.color" from JSONFlattener; existing keys are
		// overwritten, others are kept, and everything goes in one commit.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			edit.putString(setting.getKey(), setting.getValue());
		}
		edit.commit();
	}
}
