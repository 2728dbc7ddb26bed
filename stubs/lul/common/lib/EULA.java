/*
 * Replacement for the maker's own library (lul.common.lib), which can't be had: written from its
 * caller, AccelerometerMonitorActivity.
 */
package lul.common.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shows the licence and the updates in a dialog until the user accepts it; the acceptance is
 * remembered. Refusing closes the activity.
 */
public class EULA {
	private static final String PREF_ACCEPTED = "eula.accepted";
	private final Activity activity;

	public EULA(Activity activity) {
		this.activity = activity;
	}

	public void show(String title, String eula, String updates) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(PREF_ACCEPTED, false)) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(eula + "\n\n" + updates).setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_ACCEPTED, true).apply();
					}
				}).setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}
}
