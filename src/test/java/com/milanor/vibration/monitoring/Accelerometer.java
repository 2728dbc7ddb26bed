/*
 * Wraps Robolectric's shadow sensor manager: install registers an accelerometer and resets the
 * shared clock, send delivers one event to the registered listeners, and feed and skip move the
 * static time forward so timestamps keep increasing across calls. Because time is static, install
 * has to run before each test's screen starts.
 */
package com.milanor.vibration.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device's accelerometer under Robolectric: added before a screen starts, then fed readings
 * (feed: one every STEP_NS after the last).
 */
public class Accelerometer {
	public static final long STEP_NS = 20000000L;
	private static long time;

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	public static void install() {
		time = 0;
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	public static void send(long timestampNs, float x, float y, float z) {
		SensorManager sensorManager = sensorManager();
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setTimestamp(timestampNs).setValues(new float[] { x, y, z }).build());
	}

	public static void feed(int count, float x, float y, float z) {
		for (int i = 0; i < count; i++) {
			// The clock moves before each send, so after install feed(2, ...) sends at 20 ms and
			// 40 ms.
			time += STEP_NS;
			send(time, x, y, z);
		}
	}

	public static void skip(long ns) {
		time += ns;
	}
}
