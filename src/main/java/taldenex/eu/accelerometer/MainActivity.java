/*
 * Reads the default accelerometer, converts each axis from m/s^2 into the chosen units with
 * Recalculate, adds the vector length, and passes all four values to the chart and labels
 * fragments. The chart, alarm and labels fields are filled only through the public setters, and
 * setAccSensorUnits dereferences the chart and alarm ones, so those setters must have run before
 * onStart. The sensor listener is registered only between onResume and onPause, and the chosen
 * units survive re-creation through the saved instance state.
 */
package taldenex.eu.accelerometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.milanor.vibration.monitoring.R;

/**
 * Hosts AccChartFragment and LabelsFragment (layout activity_main) and the menu fragments
 * AlarmFragment and WriteFileMenuFragmentAccelerometer. Each accelerometer reading goes to the
 * chart and the labels in the units picked in the menu.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {
	private static final int ACC_SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;
	private static final String WRITE_FILE_FRAGMENT_TAG = "WriteFileMenuFragmentAccelerometer";

	private SensorManager sensorManager;
	private Sensor sensor;
	private AccChartFragment accChartFragment;
	private AlarmFragment alarmFragment;
	private LabelsFragment labelsFragment;
	private WriteFileMenuFragmentAccelerometer writeFileMenuFragment;
	/**
	 * Holds a menu item id rather than a numeric unit; Recalculate compares it with the
	 * menu_sensor_units_* ids, and the meters id leaves readings unchanged.
	 */
	private int accSensorUnits = R.id.menu_sensor_units_meters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// The menu fragments are retained, so after a restart they are found, not added again.
		writeFileMenuFragment = (WriteFileMenuFragmentAccelerometer) getSupportFragmentManager()
				.findFragmentByTag(WRITE_FILE_FRAGMENT_TAG);
		if (writeFileMenuFragment == null) {
			writeFileMenuFragment = new WriteFileMenuFragmentAccelerometer();
			getSupportFragmentManager().beginTransaction()
					.add(new AlarmFragment(), "AlarmFragment")
					.add(writeFileMenuFragment, WRITE_FILE_FRAGMENT_TAG)
					.commit();
		} else {
			// Reached only when the retained fragment was found, which means the activity is being
			// re-created, so savedInstanceState is expected to be non-null; a missing key keeps
			// the current value.
			accSensorUnits = savedInstanceState.getInt("accSensorUnits", accSensorUnits);
		}
		// Set on every creation, for a new fragment as well as a found one.
		writeFileMenuFragment.setAccSensorDelay(ACC_SENSOR_DELAY);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reapplies the stored units on each start, which also covers a value restored in
		// onCreate.
		setAccSensorUnits(accSensorUnits);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensor, ACC_SENSOR_DELAY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accSensorUnits", accSensorUnits);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_sensor_units_gravity || id == R.id.menu_sensor_units_meters
				|| id == R.id.menu_sensor_units_feet) {
			setAccSensorUnits(id);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setAccSensorUnits(int units) {
		accSensorUnits = units;
		accChartFragment.setAccSensorUnits(units);
		alarmFragment.setAccSensorUnits(units);
		writeFileMenuFragment.setAccSensorUnits(units);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Example in feet: 9.81 m/s^2 / 0.3048 gives about 32.19, while the gravity id turns 9.81
		// into roughly 1.
		float x = Recalculate.recalculateFromMeters(event.values[0], accSensorUnits);
		float y = Recalculate.recalculateFromMeters(event.values[1], accSensorUnits);
		float z = Recalculate.recalculateFromMeters(event.values[2], accSensorUnits);
		// The length is taken after conversion, so it is in the same units as the axes; for 3, 4
		// and 0 it is 5.
		float v = (float) Math.sqrt(x * x + y * y + z * z);
		accChartFragment.addSample(event.timestamp, x, y, z, v);
		labelsFragment.setValues(x, y, z, v);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void setAccChartFragment(AccChartFragment accChartFragment) {
		this.accChartFragment = accChartFragment;
	}

	public void setAlarmFragment(AlarmFragment alarmFragment) {
		this.alarmFragment = alarmFragment;
	}

	public void setLabelsFragment(LabelsFragment labelsFragment) {
		this.labelsFragment = labelsFragment;
	}

	public void lineVisibilityChanged(int lineMask) {
		accChartFragment.lineVisibilityChanged(lineMask);
	}
}
