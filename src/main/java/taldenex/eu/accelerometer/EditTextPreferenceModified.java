package taldenex.eu.accelerometer;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.milanor.vibration.monitoring.R;

/**
 * EditTextPreference that persists its value in meters and shows it in the selected sensor units.
 */
class EditTextPreferenceModified extends EditTextPreference {
    /**
     * Gravity is the unit only when a private constructor is used.
     */
    private int sensorDstUnits = R.id.menu_sensor_units_gravity;

    public EditTextPreferenceModified(Context context, int sensorDstUnits) {
        super(context);
        this.sensorDstUnits = sensorDstUnits;
    }

    private EditTextPreferenceModified(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private EditTextPreferenceModified(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The summary shows the value as typed, in display units. The stored value is converted to
     * meters. Unknown units get no suffix. Empty or non-numeric input is not stored.
     */
    @Override
    protected boolean persistString(String value) {
        Float f = null;
        try {
            f = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return false;
        }

        String val = String.valueOf(f);
        switch (sensorDstUnits) {
            case R.id.menu_sensor_units_gravity:
                val += " G";
                break;
            case R.id.menu_sensor_units_meters:
                val += " m/sec^2";
                break;
            case R.id.menu_sensor_units_feet:
                val += " feet/sec^2";
                break;
        }
        setSummary(val);
        return super.persistString(String.valueOf(Recalculate.recalculateToMeters(f, sensorDstUnits)));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        String origVal = super.getPersistedString(defaultReturnValue);
        if (origVal == null) {
            origVal = "0";
        }

        Float f = Float.parseFloat(origVal);

        return String.valueOf(Recalculate.recalculateFromMeters(f, sensorDstUnits));
    }
}
