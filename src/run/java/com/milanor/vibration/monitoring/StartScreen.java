/*
 * Registers an accelerometer with the shadow sensor manager, builds the chosen screen, replays the
 * readings file as sensor events, then lays the window out at 720 by 1280 pixels and writes it as
 * a PNG. The monitor screen opens with a dialog that is accepted by its positive button before any
 * reading is sent.
 */
package com.milanor.vibration.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import taldenex.eu.accelerometer.MainActivity;

/**
 * The README's start command, not a test: starts one screen under Robolectric as the launcher does
 * (-Dscreen=monitor for AccelerometerMonitorActivity, -Dscreen=main for MainActivity), feeds the
 * accelerometer the readings of -Dreadings (x y z per line, 20 ms apart) and saves the screen as
 * target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	private static final long STEP_NS = 20000000L;

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "monitor");
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Activity.SENSOR_SERVICE);
		// MainActivity looks up the default accelerometer in onCreate, so the sensor has to exist
		// before setup.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Activity activity;
		if (screen.equals("main")) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		} else {
			activity = Robolectric.buildActivity(AccelerometerMonitorActivity.class).setup().get();
			// Clicks the positive button of the most recent dialog; if no dialog was shown,
			// getLatestAlertDialog returns null and this line throws.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Timestamps start at one step rather than zero and grow by 20 ms for each used line, so
		// the third reading gets 60000000 ns.
		long timestamp = STEP_NS;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("readings")))) {
			String[] xyz = line.trim().split("\\s+");
			// Blank lines and lines with fewer than three fields are skipped without advancing the
			// timestamp; a non-numeric field makes parseFloat throw and ends the run.
			if (xyz.length < 3) {
				continue;
			}
			float[] values = { Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]) };
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setTimestamp(timestamp).setValues(values).build());
			timestamp += STEP_NS;
		}
		// Runs work that the listeners posted to the main looper before the view is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// There is no real display, so the decor view is measured and laid out at a fixed size
		// before draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, because FileOutputStream does not create parent
		// directories.
		File png = new File("target/screen-" + screen + ".png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + png);
	}
}
