package taldenex.eu.accelerometer;

import android.hardware.SensorManager;

import com.milanor.vibration.monitoring.R;

/**
 * Converts accelerations between m/sec^2 and the units picked in the menu (menu_sensor_units_*).
 * Any other units id leaves the value as it is.
 */
public class Recalculate {
	private static final float METERS_PER_FOOT = 0.3048f;

	public static float recalculateToMeters(float value, int sensorDstUnits) {
		if (sensorDstUnits == R.id.menu_sensor_units_gravity) {
			return value * SensorManager.STANDARD_GRAVITY;
		} else if (sensorDstUnits == R.id.menu_sensor_units_feet) {
			return value * METERS_PER_FOOT;
		}
		return value;
	}

	public static float recalculateFromMeters(float value, int sensorDstUnits) {
		if (sensorDstUnits == R.id.menu_sensor_units_gravity) {
			return value / SensorManager.STANDARD_GRAVITY;
		} else if (sensorDstUnits == R.id.menu_sensor_units_feet) {
			return value / METERS_PER_FOOT;
		}
		return value;
	}
}
