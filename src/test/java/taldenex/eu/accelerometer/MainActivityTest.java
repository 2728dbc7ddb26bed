/*
 * Checks the live accelerometer screen under Robolectric. Readings fed through Accelerometer reach
 * the per-axis checkbox labels and the XYPlot, with the sample rate in the title and a 2 s window
 * of history. Unchecked lines leave the plot and stay hidden across a restart, and touch gestures
 * zoom and scroll the Y range. Menu unit choices rescale the plot and are passed to the alarm
 * settings screen and the file-writing fragment.
 */
package taldenex.eu.accelerometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.milanor.vibration.monitoring.Accelerometer;
import com.milanor.vibration.monitoring.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so a test can run the activity through pause, stop and destroy and then build a new
	 * one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		Accelerometer.install();
		restart();
	}

	private void restart() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private XYPlot plot() {
		return activity.findViewById(R.id.mySimpleXYPlot);
	}

	private String label(int id) {
		return ((CheckBox) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void readingsReachLabelsAndChartWithFpsTitle() {
		// Sixty samples 20 ms apart, as the diff(ms) column written by SaveFileTest shows, give 59
		// gaps or 1.18 s, and 59 / 1.18 is 50.
		Accelerometer.feed(60, 1f, 2f, -2f);
		assertEquals("x:1.00", label(R.id.x_checkbox));
		assertEquals("z:-2.00", label(R.id.z_checkbox));
		// |V| is the vector length: √(1 + 4 + 4) = 3.00.
		assertEquals("|V|=3.00", label(R.id.v_checkbox));
		// 60 samples over 1.18 s
		assertEquals("50fps", plot().getTitle());
		// One series each for x, y, z and |V|.
		assertEquals(4, plot().getSeriesSet().size());

		// After 160 samples the newest 2 s hold 100 gaps of 20 ms, so 101 samples stay in each
		// series.
		Accelerometer.feed(100, 1f, 2f, -2f);
		for (Object series : plot().getSeriesSet()) {
			// samples more than 2 s older than the newest are dropped
			assertEquals(101, ((SimpleXYSeries) series).size());
		}
	}

	@Test
	public void uncheckedLineIsHiddenAndStaysHiddenAfterRestart() {
		// Unchecking y takes its series off the plot, leaving 3.
		activity.findViewById(R.id.y_checkbox).performClick();
		assertEquals(3, plot().getSeriesSet().size());
		// The activity is fully torn down before a new one is built, so the unchecked state must
		// be kept outside the activity instance.
		controller.pause().stop().destroy();
		restart();
		assertFalse(((CheckBox) activity.findViewById(R.id.y_checkbox)).isChecked());
		assertEquals(3, plot().getSeriesSet().size());
	}

	/**
	 * Builds a MotionEvent with one pointer per x, all at the same y, with pointer ids 0, 1 and so
	 * on, times of 0 and a precision of 1.
	 */
	private static MotionEvent touch(int action, float y, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsDragScrollsAndZoomButtonResets() {
		// Steady readings give the auto-fitted Y range whose min and max are the baseline for the
		// gesture checks.
		Accelerometer.feed(60, 0f, 0f, 9.81f);
		XYPlot plot = plot();
		// Recomputes the range so the getters reflect the latest gesture.
		plot.calculateMinMaxVals();
		float min = plot.getCalculatedMinY().floatValue();
		float max = plot.getCalculatedMaxY().floatValue();
		View zoomButton = activity.findViewById(R.id.zoomAutoButton);
		// The auto-zoom button stays hidden while the range is automatic.
		assertEquals(View.INVISIBLE, zoomButton.getVisibility());

		plot.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down at index 1, shifted into the pointer-index bits of
		// ACTION_POINTER_DOWN.
		plot.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200));
		// Only x differs between the fingers, yet the Y range changes; a range of 0 to 20 would
		// become 5 to 15.
		plot.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300));
		plot.calculateMinMaxVals();
		// fingers spread from 100 to 200 px apart: half the span around the same middle
		float zoomedMin = plot.getCalculatedMinY().floatValue();
		assertEquals((max - min) / 2, plot.getCalculatedMaxY().floatValue() - zoomedMin, 0.01);
		assertEquals((max + min) / 2, (plot.getCalculatedMaxY().floatValue() + zoomedMin) / 2, 0.01);
		// Any manual zoom shows the button that returns to the automatic range.
		assertEquals(View.VISIBLE, zoomButton.getVisibility());

		// one finger dragged down a quarter of the plot's height moves the range by a quarter of its span
		plot.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		plot.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + plot.getHeight() / 4f, 100));
		plot.calculateMinMaxVals();
		// A quarter of the zoomed span (max − min) / 2 is (max − min) / 8, and a downward drag
		// raises both ends by it, so 5 to 15 becomes 7.5 to 17.5.
		assertEquals(zoomedMin + (max - min) / 8, plot.getCalculatedMinY().floatValue(), 0.01);
		assertEquals((max - min) / 2, plot.getCalculatedMaxY().floatValue() - plot.getCalculatedMinY().floatValue(), 0.01);

		// The button restores the automatic range and hides itself.
		zoomButton.performClick();
		assertEquals(View.INVISIBLE, zoomButton.getVisibility());
		plot.calculateMinMaxVals();
		assertEquals(min, plot.getCalculatedMinY().floatValue(), 0.01);
		assertEquals(max, plot.getCalculatedMaxY().floatValue(), 0.01);
	}

	@Test
	public void rotateButtonFlipsTheOrientation() {
		View rotate = activity.findViewById(R.id.rotateButton);
		// Each click requests the other orientation: the first gives landscape, the second
		// portrait.
		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void unitsChangeLabelRangeAndValuesAndReachTheOtherFragments() {
		// Meters are the unit when none has been chosen.
		assertEquals("m/sec^2", plot().getRangeLabel());
		shadowOf(activity).clickMenuItem(R.id.menu_sensor_units_gravity);
		assertEquals("Gravity", plot().getRangeLabel());
		// In G the top of the Y range is kept at 1 or more and the bottom at −1 or less.
		assertEquals(1.0, plot().getRangeTopMin().doubleValue(), 0);
		assertEquals(-1.0, plot().getRangeBottomMax().doubleValue(), 0);
		// One G fed in m/s², 9.80665, shows as 1.00.
		Accelerometer.feed(1, 0f, 0f, SensorManager.STANDARD_GRAVITY);
		assertEquals("z:1.00", label(R.id.z_checkbox));

		shadowOf(activity).clickMenuItem(R.id.menu_sensor_units_feet);
		assertEquals("feet/sec^2", plot().getRangeLabel());
		assertEquals(35.0, plot().getRangeTopMin().doubleValue(), 0);
		// 3.048 m/s² divided by 0.3048 m per foot shows as 10.00.
		Accelerometer.feed(1, 0f, 0f, 3.048f);
		assertEquals("z:10.00", label(R.id.z_checkbox));

		shadowOf(activity).clickMenuItem(R.id.menu_alarm_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmSettingsPreference.class.getName(), settings.getComponent().getClassName());
		// The chosen unit reaches the settings screen as the sensorDstUnits extra and is also set
		// on the file-writing fragment, found by its tag.
		assertEquals(R.id.menu_sensor_units_feet, settings.getIntExtra("sensorDstUnits", 0));
		Object writeFileMenu = activity.getSupportFragmentManager().findFragmentByTag("WriteFileMenuFragmentAccelerometer");
		assertEquals(R.id.menu_sensor_units_feet, (int) ReflectionHelpers.getField(writeFileMenu, "sensorDstUnits"));
	}
}
