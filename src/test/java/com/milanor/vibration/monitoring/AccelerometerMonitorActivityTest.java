/*
 * Drives AccelerometerMonitorActivity under Robolectric with the Accelerometer helper. Each test
 * sets preferences, starts the screen through start, feeds readings, and then checks the value
 * labels, the chart's private series and renderer read by reflection, toasts, files under accData
 * on external storage, the wake lock and the alarm flow. As the assertions show, menu item 1
 * toggles saving and item 3 toggles the alarm.
 */
package com.milanor.vibration.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerMonitorActivityTest {
	private SharedPreferences prefs;
	private ActivityController<AccelerometerMonitorActivity> controller;
	private AccelerometerMonitorActivity activity;

	@Before
	public void setUp() {
		// Gives each test a fresh accelerometer and a clock reset to zero before the activity is
		// built.
		Accelerometer.install();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void start() {
		controller = Robolectric.buildActivity(AccelerometerMonitorActivity.class).setup();
		activity = controller.get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// The first-run dialog is accepted only when it is showing. reset then clears the
		// latest-dialog record, so later assertNull checks see only dialogs that the test itself
		// opened.
		if (eula != null && eula.isShowing()) {
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
		ShadowAlertDialog.reset();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Object chartField(String name) {
		// Reaches a private field of the activity's signalChart field by reflection, so renaming
		// either field breaks these tests at run time rather than at compile time.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "signalChart"), name);
	}

	private File dataFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "accData/" + name);
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void eulaMustBeAcceptedOnceAndRefusingCloses() {
		start();
		assertFalse(activity.isFinishing());
		// A second start finds the stored acceptance and shows no dialog.
		Robolectric.buildActivity(AccelerometerMonitorActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the preferences forgets the acceptance, so the next start shows the dialog
		// again, and its negative button is expected to finish the activity.
		prefs.edit().clear().commit();
		AccelerometerMonitorActivity refused = Robolectric.buildActivity(AccelerometerMonitorActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(refused.isFinishing());
	}

	@Test
	public void liveValuesChartAndFpsTitle() {
		start();
		Accelerometer.feed(52, 1.2345f, -2f, 9.81f);
		// The float 1.2345f is slightly above 1.2345 yet shows as 1.234, so the label drops the
		// digits past the third instead of rounding up.
		assertEquals("x: 1.234", text(R.id.xSI));
		assertEquals("y: -2.0", text(R.id.ySI));
		assertEquals("z: 9.81", text(R.id.zSI));
		// sqrt(1.2345^2 + 2^2 + 9.81^2) = sqrt(101.760), about 10.0876, which shows as 10.087.
		assertEquals("|V| = 10.087", text(R.id.totalSI));
		// the first event opens a one-second window; the 52nd, 1.04 s on, closes it with 51 events
		assertEquals("51fps", ((XYMultipleSeriesRenderer) chartField("renderer")).getChartTitle());
		// All 52 readings are in the X series at this point.
		assertEquals(52, ((TimeSeries) chartField("seriesX")).getItemCount());

		Accelerometer.feed(100, 0f, 0f, 25f);
		TimeSeries total = (TimeSeries) chartField("seriesTotal");
		// The series is expected to keep at most 101 points: after 152 readings 101 remain, and
		// the newest, at index 100, is 25.
		assertEquals(101, total.getItemCount());
		assertEquals(25.0, total.getY(100), 0.001);
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chartField("renderer");
		// The y-axis is expected to keep its lower bound at -10 and to raise its upper bound to
		// the largest value shown.
		assertEquals(-10.0, renderer.getYAxisMin(), 0);
		assertEquals(25.0, renderer.getYAxisMax(), 0.001);
	}

	@Test
	public void wakeLockIsLetGoInTheBackgroundUnlessSaving() {
		start();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock is expected to be released on pause and taken again on resume, but once
		// saving is started with item 1 it stays held through a pause.
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
		shadowOf(activity).clickMenuItem(1);
		controller.pause();
		assertTrue(lock.isHeld());
	}

	@Test
	public void gravityRemovalStartsAtZeroAndLeavesTheChange() {
		prefs.edit().putBoolean("removeEarthPref", true).commit();
		start();
		// The first reading seeds the gravity estimate with itself, so 8 - 8 leaves 0.
		Accelerometer.feed(1, 0f, 0f, 8f);
		assertEquals("z: 0.0", text(R.id.zSI));
		Accelerometer.feed(1, 0f, 0f, 18f);
		// estimate 8 * 0.9 + 18 * 0.1 = 9, so 18 - 9 is left
		assertEquals(9.0, Double.parseDouble(text(R.id.zSI).substring(3)), 0.002);
	}

	@Test
	public void savingWritesTxtWithNextFreeNameOrOverwrites() throws Exception {
		start();
		ShadowActivity shadow = shadowOf(activity);
		// The first click starts saving and the second stops it, which is when the file is written
		// and the completion toast appears.
		shadow.clickMenuItem(1);
		Accelerometer.feed(2, 1f, 2f, 3f);
		shadow.clickMenuItem(1);
		String first = read(dataFile("default.txt"));
		assertTrue(first.startsWith("# Accelerometer Values\n# filename:  default.txt\n# Saving start time: "));
		// Each line holds x, y, z and the milliseconds since the previous reading: 0 for the
		// first, then 20 for the 20 ms feed step.
		assertTrue(first.contains("\n\n# X value, Y value, Z value, time diff in ms\n1.0 2.0 3.0 0\n1.0 2.0 3.0 20\n# end\n#"));
		assertEquals("file: accData/default.txt completed", ShadowToast.getTextOfLatestToast());

		// Because default.txt already exists, this run is expected to take default__1.txt, the
		// first free numbered name.
		shadow.clickMenuItem(1);
		shadow.clickMenuItem(1);
		assertTrue(dataFile("default__1.txt").exists());

		// After the preference change and a pause and resume, the next run overwrites the most
		// recent name, default__1.txt, instead of creating default__2.txt.
		prefs.edit().putBoolean("OverwriteFileCB", true).commit();
		controller.pause().resume();
		shadow.clickMenuItem(1);
		Accelerometer.feed(1, 4f, 5f, 6f);
		shadow.clickMenuItem(1);
		assertTrue(read(dataFile("default__1.txt")).contains("\n4.0 5.0 6.0 "));
		assertFalse(dataFile("default__2.txt").exists());
	}

	@Test
	public void savingThatCannotOpenItsFileStaysOff() {
		prefs.edit().putBoolean("OverwriteFileCB", true).commit();
		// A directory at the file's own path makes opening the file fail.
		dataFile("default.txt").mkdirs();
		start();
		shadowOf(activity).clickMenuItem(1);
		assertEquals("cannot write file: accData/default.txt", ShadowToast.getTextOfLatestToast());
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		// The chart title carries no saving mark, so the failed start left saving off.
		assertFalse(title().contains("saving"));
	}

	@Test
	public void savingToZipRenamesTheFinishedArchive() throws Exception {
		// The spaces around the name are expected to be trimmed, and with ZipFileCB the .txt name
		// becomes run.zip holding a run.txt entry.
		prefs.edit().putBoolean("ZipFileCB", true).putString("FilenamePref", " run.txt ").commit();
		start();
		shadowOf(activity).clickMenuItem(1);
		Accelerometer.feed(1, 1f, 2f, 3f);
		// While writing, the archive carries a .stop.writing suffix and is renamed to run.zip only
		// when saving stops.
		assertTrue(dataFile("run.zip.stop.writing").exists());
		shadowOf(activity).clickMenuItem(1);
		assertFalse(dataFile("run.zip.stop.writing").exists());
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(dataFile("run.zip")))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("run.txt", entry.getName());
			// A single saved reading has a time diff of 0.
			assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("\n1.0 2.0 3.0 0\n# end\n#"));
		}
	}

	@Test
	public void gapOverOneAndAHalfSecondsWhileSavingWarns() {
		start();
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		// A 2 s gap without saving shows no dialog. While saving, a 1.6 s gap, which is over 1.5
		// s, is expected to bring up the warning dialog.
		Accelerometer.skip(2000000000L);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(activity).clickMenuItem(1);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		Accelerometer.skip(1600000000L);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertEquals("Android problem :(", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private String title() {
		return ((XYMultipleSeriesRenderer) chartField("renderer")).getChartTitle();
	}

	@Test
	public void alarmArmsAfterDelayTriggersPastThresholdAndSnoozesOrDeactivates() throws Exception {
		// Sets a 1 s arming delay and a threshold of 2 m/s^2, and the extra alarm screen flag
		// makes a trigger start AlarmDialogActivity for a result.
		prefs.edit().putString("DelayPref", "1").putString("ThresholdPref", "2").putBoolean("ExtraAlarmScreenCB", true)
				.commit();
		// Registers media info for the default alarm sound, so Robolectric's media player can take
		// that data source when the alarm plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("content://settings/system/alarm_alert")), new ShadowMediaPlayer.MediaInfo());
		start();
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(3);
		assertEquals("Activating alarm, please wait 1 seconds", ShadowToast.getTextOfLatestToast());
		// Readings during the delay only show arming, so a 5 m/s^2 jump in x does not trigger.
		Accelerometer.feed(1, 5f, 0f, 9.81f);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertTrue(title().endsWith(" alarm arming..."));
		// Real time has to pass: the fed timestamps are only 20 ms apart, so the arming delay is
		// expected to be measured on the wall clock.
		Thread.sleep(1100);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertEquals("Alarm armed", ShadowToast.getTextOfLatestToast());
		// each axis stays within the threshold of the last reading before arming
		Accelerometer.feed(1, -1.9f, 1.9f, 11.7f);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertTrue(title().endsWith(" alarm on"));
		assertNull(shadow.peekNextStartedActivityForResult());

		long before = System.currentTimeMillis();
		// z = 11.9 is 2.09 above the 9.81 reference, past the threshold of 2, so the alarm
		// triggers.
		Accelerometer.feed(1, 0f, 0f, 11.9f);
		assertEquals("Alarm! Vibration detected", ShadowToast.getTextOfLatestToast());
		// The ringtone is expected to play on the alarm stream.
		assertEquals(AudioManager.STREAM_ALARM, ((Ringtone) ReflectionHelpers.getField(activity, "ringtone")).getStreamType());
		ShadowActivity.IntentForResult alarmScreen = shadow.getNextStartedActivityForResult();
		assertEquals(AlarmDialogActivity.class.getName(), alarmScreen.intent.getComponent().getClassName());
		// The trigger time handed to the alarm screen is a wall-clock millisecond value taken at
		// the moment of triggering.
		assertTrue(alarmScreen.intent.getLongExtra("AlarmTriggerTime", 0) >= before);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertTrue(title().endsWith(" alarm triggered !"));

		// Snooze goes back to arming, so even a 20 m/s^2 reading does not trigger again yet.
		shadow.receiveResult(alarmScreen.intent, AlarmDialogActivity.RESULT_SNOOZE, null);
		assertEquals("Activating alarm, please wait", ShadowToast.getTextOfLatestToast());
		Accelerometer.feed(1, 0f, 0f, 20f);
		assertTrue(title().endsWith(" alarm arming..."));
		// Exit deactivates the alarm, drops the ringtone, and the title returns to the plain fps
		// text.
		shadow.receiveResult(alarmScreen.intent, AlarmDialogActivity.RESULT_EXIT, null);
		assertEquals("Alarm deactivated", ShadowToast.getTextOfLatestToast());
		assertNull(ReflectionHelpers.getField(activity, "ringtone"));
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		assertTrue(title().endsWith("fps"));

		// Two clicks on item 3 arm the alarm and then deactivate it.
		shadow.clickMenuItem(3);
		shadow.clickMenuItem(3);
		assertEquals("Alarm deactivated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningThePhoneKeepsSavingAndTheArmedAlarm() throws Exception {
		prefs.edit().putString("DelayPref", "1").putString("ThresholdPref", "2").commit();
		start();
		shadowOf(activity).clickMenuItem(1);
		shadowOf(activity).clickMenuItem(3);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		Thread.sleep(1100);
		Accelerometer.feed(1, 0f, 0f, 9.81f);
		// Builds a landscape configuration with swapped screen sizes. The configuration change
		// re-creates the activity, so controller.get is read again for the new instance, and
		// saving and the armed alarm are expected to carry over.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = turned.smallestScreenWidthDp;
		controller.configurationChange(turned);
		activity = controller.get();

		Accelerometer.feed(1, 1f, 2f, 9.81f);
		assertTrue(title().endsWith(" saving alarm on"));
		Accelerometer.feed(1, 0f, 0f, 12f);
		assertEquals("Alarm! Vibration detected", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(1);
		String saved = read(dataFile("default.txt"));
		// Both readings after the rotation are in the same file with 20 ms gaps, so the rotation
		// left no break in the time diffs.
		assertTrue(saved.contains("\n1.0 2.0 9.81 20\n0.0 0.0 12.0 20\n# end\n#"));
		// Exactly one end marker shows that the rotation did not close and reopen the file.
		assertEquals(1, saved.split("# end").length - 1);
	}
}
