/*
 * Replacement for the maker's own library (lul.common.lib), which can't be had: written from its
 * caller, AccelerometerMonitorActivity.
 */
package lul.common.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Asks the user to rate the application, from the third start on, until the user rates it or says
 * never. Rating opens the given link.
 */
public class RateAskPopup {
	private static final String PREF_STARTS = "rate.starts";
	private static final String PREF_DONE = "rate.done";
	private static final int FIRST_ASK = 3;
	private final Activity activity;

	public RateAskPopup(Activity activity) {
		this.activity = activity;
	}

	public void show(String title, final String link) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int starts = prefs.getInt(PREF_STARTS, 0) + 1;
		prefs.edit().putInt(PREF_STARTS, starts).apply();
		if (starts < FIRST_ASK || prefs.getBoolean(PREF_DONE, false)) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage("Do you like this application? Please rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DONE, true).apply();
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				}).setNeutralButton("Later", null)
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DONE, true).apply();
					}
				}).show();
	}
}
