/*
 * Settings screen for the alarm, plus static readers that AlarmService calls. onCreate loads the
 * XML preferences and, when an intent is present, appends a threshold field that shows the value
 * in the chosen sensor unit but stores it in meters under the key the reader uses. Each reader
 * parses a string preference on every call, falling back to its default when nothing is saved.
 */
package taldenex.eu.accelerometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milanor.vibration.monitoring.R;

import eu.taldenex.androidfragments.utils.PreferenceUtil;

public class AlarmSettingsPreference extends PreferenceUtil {
    /**
     * Unit id taken from the starting intent, meters by default.
     */
    private int sensorDstUnits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.alarm_preferences);

        Intent intent = getIntent();
        if (intent != null) {
            sensorDstUnits = intent.getIntExtra("sensorDstUnits", R.id.menu_sensor_units_meters);

            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("master_preference_screen");
            EditTextPreferenceModified modifiedPreference = new EditTextPreferenceModified(this, sensorDstUnits);
            modifiedPreference.setKey("alarm_threshold_value_in_meters");
            // Same default as getAlarmThresholdInMeters, so the field and the service agree before
            // the user saves anything.
            modifiedPreference.setDefaultValue("1.35");
            modifiedPreference.setTitle(getString(R.string.alarm_threshold));
            preferenceScreen.addPreference(modifiedPreference);
        }
    }

    @Override
    protected void setupSimplePreferencesScreen() {
        bindPreferenceSummaryToValue(findPreference("alarm_delay"));
        bindPreferenceSummaryToValue(findPreference("alarm_ringtone"));
    }

    /**
     * Read as seconds by AlarmService; a stored value that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public static Integer getAlarmDelay(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        String pref = prefs.getString("alarm_delay", "5");
        return Integer.parseInt(pref);
    }

    /**
     * The stored value is already in meters, since the threshold field converts it on save.
     */
    public static Float getAlarmThresholdInMeters(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        String pref = prefs.getString("alarm_threshold_value_in_meters", "1.35");
        return Float.parseFloat(pref);
    }

    /**
     * Used only when nothing is saved; a stored empty string passes through and AlarmService then
     * falls back to the system default sounds.
     */
    public static String getAlarmRingtone(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return prefs.getString("alarm_ringtone", "content://settings/system/alarm_alert");
    }
}
