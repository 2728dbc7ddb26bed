package eu.taldenex.androidfragments.utils;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Base of the settings screens. setupSimplePreferencesScreen runs once the screen is created, after
 * the subclass's onCreate has added its preferences.
 */
public abstract class PreferenceUtil extends PreferenceActivity {

	protected abstract void setupSimplePreferencesScreen();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the new value as the summary.
	 */
	private static final Preference.OnPreferenceChangeListener summaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			preference.setSummary(value.toString());
			return true;
		}
	};

	/**
	 * Shows the preference's current value as its summary and keeps it current.
	 */
	protected static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryToValueListener);
		summaryToValueListener.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}
}
