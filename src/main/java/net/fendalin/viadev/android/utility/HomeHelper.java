/*
 * Writes the home_needs_refresh flag to the default preferences; commit writes it before
 * returning.
 */
package net.fendalin.viadev.android.utility;

import android.content.Context;
import android.preference.PreferenceManager;

public class HomeHelper {

	public static void setHomeNeedsRefresh(Context context, boolean needsRefresh) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("home_needs_refresh", needsRefresh).commit();
	}
}
