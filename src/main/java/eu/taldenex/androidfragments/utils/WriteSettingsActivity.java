/*
 * Shows the file-saving preference screen and reads its three values statically for writers such
 * as TextFileToWrite: the file name prefix, whether to zip, and whether to overwrite the last
 * numbered file.
 */
package eu.taldenex.androidfragments.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.taldenex.androidfragments.R;

/**
 * Settings of the file written with sensor data.
 */
public class WriteSettingsActivity extends PreferenceUtil {

	/**
	 * Preference keys.
	 */
	private static String prefkey_default_file = "prefkey_default_file";
	private static String prefkey_zip_file = "prefkey_zip_file";
	private static String prefkey_overwrite_last_file = "prefkey_overwrite_last_file";

	/**
	 * Loads the file preferences and binds the file prefix summary to its value.
	 */
	@Override
	protected void setupSimplePreferencesScreen() {

		addPreferencesFromResource(R.xml.save_file_preferences);
			
		// Only the prefix preference has its summary bound to its value.
		bindPreferenceSummaryToValue(findPreference(prefkey_default_file));

	}


	public static String getFilePrefix(Context ctx){
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The prefix falls back to "default", and both flags to false, when the user has never set
		// them.
		return myPrefs.getString(prefkey_default_file, "default");
	}
	
	public static boolean isZipFile(Context ctx) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return myPrefs.getBoolean(prefkey_zip_file, false);
	}
	
	public static boolean overwriteFile(Context ctx) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return myPrefs.getBoolean(prefkey_overwrite_last_file, false);
	}

}
