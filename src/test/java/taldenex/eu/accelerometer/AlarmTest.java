/*
 * Exercises the vibration alarm end to end under Robolectric. Preferences set the delay, threshold
 * and ringtone, and the main activity's menu starts AlarmService. Accelerometer readings then
 * drive the service's countdown, arming and tripping, and AlarmActivity's buttons stop or restart
 * the service. Service state is read by reflection on the private fields countDownNumber,
 * countDown and mediaPlayer, so renaming them breaks these tests.
 */
package taldenex.eu.accelerometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.milanor.vibration.monitoring.Accelerometer;
import com.milanor.vibration.monitoring.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * One second in nanoseconds, the unit of the timestamps given to Accelerometer.send; SECOND *
	 * 3 / 2 is 1.5 s.
	 */
	private static final long SECOND = 1000000000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	@Before
	public void start() {
		Accelerometer.install();
		// Robolectric's shadow MediaPlayer needs media info registered for a data source before it
		// can prepare from it; this URI is the default alarm sound the second test expects.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("content://settings/system/alarm_alert")),
				new ShadowMediaPlayer.MediaInfo());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String countDown(AlarmService service) {
		// Runs what the service posted to the main looper, so the label holds the latest countdown
		// text when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ReflectionHelpers.getField(service, "countDownNumber")).getText().toString();
	}

	private AlarmActivity alarmScreen() {
		// Consumes the next started activity and fails unless it is the alarm screen, which is
		// then built with that same intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
	}

	private void click(AlarmActivity screen, String text) {
		// The content view's first child is taken as the row of buttons; a child that is not a
		// TextView makes the cast fail.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Every child with matching text is clicked; no match clicks nothing and does not
			// fail.
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text)) {
				buttons.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void countsDownArmsTripsPastThresholdAndStopsOrSnoozes() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_delay", "2").commit();
		// The menu click only records the start intent, so the service is built from it by hand
		// and onStartCommand sees its extras, such as the red bell icon.
		shadowOf(activity).clickMenuItem(R.id.menu_alarm_activate);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(R.drawable.bell_red, intent.getIntExtra("iconNumber", 0));
		ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class, intent).create()
				.startCommand(0, 1);
		AlarmService service = controller.get();

		// Readings at 1 s, 1.5 s, 2.2 s and 3.1 s with a 2 s delay: the label reads 2sec..., then
		// 1sec..., and by 3.1 s the toast announces arming and the countdown field is null.
		Accelerometer.send(SECOND, 0f, 0f, 9.81f);
		Accelerometer.send(SECOND * 3 / 2, 0f, 0f, 9.81f);
		assertEquals("2sec...", countDown(service));
		Accelerometer.send(SECOND * 22 / 10, 0.1f, 0f, 9.81f);
		assertEquals("1sec...", countDown(service));
		Accelerometer.send(SECOND * 31 / 10, 0f, 0f, 9.81f);
		assertEquals("Activated! Vibrations will cause alarm.", ShadowToast.getTextOfLatestToast());
		assertNull(ReflectionHelpers.getField(service, "countDown"));

		// the reference is the last reading before arming: (0.1, 0, 9.81), threshold 1.35
		Accelerometer.send(SECOND * 32 / 10, 1.4f, -1.2f, 11f);
		// Against that reference each axis moves by 1.3, 1.2 and 1.19, all under 1.35, so nothing
		// starts even though the length of the difference is about 2.13; the comparison is per
		// axis.
		assertNull(shadowOf(app).peekNextStartedActivity());
		// Here X moves by 1.4, above 1.35, so the alarm trips: a looping player on the alarm
		// stream, and AlarmActivity started.
		Accelerometer.send(SECOND * 33 / 10, 1.5f, 0f, 9.81f);
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());

		AlarmActivity screen = alarmScreen();
		// Back is ignored on the alarm screen; only a button closes it.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		click(screen, "Stop");
		// Stop sends a stop request for AlarmService and finishes the screen.
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Destroys the service as the system would after the stop request.
		controller.destroy();

		// snooze starts the service over
		screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// Built without an intent, Snooze still stops AlarmService, starts it again and finishes
		// the screen.
		click(screen, "Snooze");
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void silentRingtoneSoundsTheDefaultAlarm() {
		// An empty alarm_ringtone still gives sound: the player's data source is the system
		// default alarm URI.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_delay", "0")
				.putString("alarm_ringtone", "").commit();
		shadowOf(activity).clickMenuItem(R.id.menu_alarm_activate);
		AlarmService service = Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1).get();
		// With zero delay, the readings at 1 s and 2 s set the reference and the 2 m/s² swing on X
		// at 3 s trips the alarm.
		Accelerometer.send(SECOND, 0f, 0f, 9.81f);
		Accelerometer.send(SECOND * 2, 0f, 0f, 9.81f);
		Accelerometer.send(SECOND * 3, 2f, 0f, 9.81f);
		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				shadowOf(player).getDataSource());
	}

	@Test
	public void menuFollowsTheServiceAndDeactivateStopsIt() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AlarmService.class);
		// Listing AlarmService as running makes the hand-built menu offer deactivate instead of
		// activate.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNull(menu.findItem(R.id.menu_alarm_activate));
		assertNotNull(menu.findItem(R.id.menu_alarm_deactivate));
		shadowOf(activity).clickMenuItem(R.id.menu_alarm_deactivate);
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void thresholdTypedInGravityIsStoredInMetersAndShownInGravity() {
		// Gravity units are chosen first, so the settings screen takes and shows the threshold in
		// G.
		shadowOf(activity).clickMenuItem(R.id.menu_sensor_units_gravity);
		shadowOf(activity).clickMenuItem(R.id.menu_alarm_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		AlarmSettingsPreference settings = Robolectric.buildActivity(AlarmSettingsPreference.class, intent).setup().get();
		// The delay summary shows the stored value, 5 when nothing was set.
		assertEquals("5", settings.findPreference("alarm_delay").getSummary());
		EditTextPreference threshold = (EditTextPreference) settings.findPreference("alarm_threshold_value_in_meters");
		threshold.setText("0.5");
		assertEquals("0.5 G", threshold.getSummary());
		// Typing 0.5 in G stores 0.5 × 9.80665 ≈ 4.903 m/s² under the meters key while the summary
		// stays in G.
		assertEquals(0.5f * SensorManager.STANDARD_GRAVITY, AlarmSettingsPreference.getAlarmThresholdInMeters(app), 0.0001);
		// a cleared field is not stored
		threshold.setText("");
		// The summary and the stored value keep the last accepted 0.5.
		assertEquals("0.5 G", threshold.getSummary());
		assertEquals(0.5f * SensorManager.STANDARD_GRAVITY, AlarmSettingsPreference.getAlarmThresholdInMeters(app), 0.0001);

		settings = Robolectric.buildActivity(AlarmSettingsPreference.class, intent).setup().get();
		// A fresh screen converts the stored 4.903 m/s² back to 0.5 for the field.
		assertEquals("0.5", ((EditTextPreference) settings.findPreference("alarm_threshold_value_in_meters")).getText());
	}
}
