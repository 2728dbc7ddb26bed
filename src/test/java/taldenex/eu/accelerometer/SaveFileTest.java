/*
 * Drives file saving through MainActivity's menu under Robolectric. The start item sends a start
 * intent, which the test hands to a WriteFileService it built and bound to the activity itself.
 * Samples then go to a file under accelerometerDir on external storage. The stop item plus destroy
 * complete the file, toast its name and broadcast a media scan. Other tests cover a folder that
 * cannot be created, the prefix, zip and overwrite settings, and menu items that follow whether
 * the service runs.
 */
package taldenex.eu.accelerometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SubMenu;
import android.view.Window;

import com.milanor.vibration.monitoring.Accelerometer;
import com.milanor.vibration.monitoring.R;

import eu.taldenex.androidfragments.utils.WriteSettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Set by startSaving, or directly in the menu test; stopSaving destroys it, so it must follow
	 * startSaving.
	 */
	private ServiceController<WriteFileService> service;

	@Before
	public void start() {
		Accelerometer.install();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void idle() {
		// Runs everything queued on the main looper before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks start saving; the host starts the service and binds the menu fragment to it. */
	private Intent startSaving() {
		// The service is created and its binder registered before the menu click, so the bind the
		// click triggers connects to this instance; Robolectric only records startService.
		service = Robolectric.buildService(WriteFileService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WriteFileService.class),
				service.get().onBind(null));
		shadowOf(activity).clickMenuItem(R.id.menu_save_file_start);
		Intent intent = shadowOf(app).getNextStartedService();
		// The recorded intent is delivered by hand, so the service sees the activity's extras.
		service.get().onStartCommand(intent, 0, 1);
		idle();
		return intent;
	}

	private void stopSaving() {
		shadowOf(activity).clickMenuItem(R.id.menu_save_file_stop);
		assertEquals(WriteFileService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroying runs the service teardown that the recorded stop request alone does not run.
		service.destroy();
	}

	private File dataFile(String name) {
		// dataFile("") is the accelerometerDir path itself.
		return new File(Environment.getExternalStorageDirectory(), "accelerometerDir/" + name);
	}

	@Test
	public void startWritesSamplesAndStopCompletesTheFile() throws Exception {
		Intent intent = startSaving();
		// The start intent carries the sensor delay, GAME here, and the current unit, meters here.
		assertEquals(SensorManager.SENSOR_DELAY_GAME, intent.getIntExtra("accSensorDelay", -1));
		assertEquals(R.id.menu_sensor_units_meters, intent.getIntExtra("sensorDstUnits", -1));
		// Two samples, a unit switch, then one more: the file lists 1.0 2.0 3.0 three times with
		// diffs 0, 20 and 20, with 3.0005 written as 3.0. The switch adds only a units line while
		// the values stay as fed.
		Accelerometer.feed(2, 1f, 2f, 3.0005f);
		shadowOf(activity).clickMenuItem(R.id.menu_sensor_units_gravity);
		Accelerometer.feed(1, 1f, 2f, 3f);
		stopSaving();

		// The first file with the default prefix is numbered 1, and lines end in CRLF.
		String text = new String(Files.readAllBytes(dataFile("default__1.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("# Accelerometer Data File\r\n# Started @"));
		assertTrue(text.contains("\r\n# X Y Z diff(ms)\r\n\r\n# sensor speed set to:GAME\r\n# units set to: m/sec^2\r\n"
				+ "# gravity NOT filtered out\r\n1.0 2.0 3.0 0\r\n1.0 2.0 3.0 20\r\n# units set to: Gravity\r\n"
				+ "1.0 2.0 3.0 20\r\n\r\n# Completed @"));
		// On completion the file name is toasted and a media-scanner broadcast carries its
		// absolute path.
		assertEquals("default__1.txt", ShadowToast.getTextOfLatestToast());
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(dataFile("default__1.txt").getAbsolutePath(), scan.getData().getPath());
	}

	@Test
	public void folderThatCannotBeMadeSavesNothingAndStopsCleanly() throws Exception {
		// A plain file is placed where the folder should be, so the folder cannot be made.
		dataFile("").getParentFile().mkdirs();
		dataFile("").createNewFile();
		startSaving();
		// Start fails with a toast and the service stops itself; feeding and stopping must still
		// run, and the blocking file is left as it was.
		assertEquals("File saving failed", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		Accelerometer.feed(2, 1f, 2f, 3f);
		stopSaving();
		assertTrue(dataFile("").isFile());
	}

	@Test
	public void settingsChangePrefixZipAndOverwrite() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_save_file_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WriteSettingsActivity.class.getName(), intent.getComponent().getClassName());
		WriteSettingsActivity settings = Robolectric.buildActivity(WriteSettingsActivity.class, intent).setup().get();
		EditTextPreference prefix = (EditTextPreference) settings.findPreference("prefkey_default_file");
		assertEquals("default", prefix.getSummary());
		// setText does not call the change listener, so the test calls it first with the same
		// value, as an edit on the screen would.
		prefix.getOnPreferenceChangeListener().onPreferenceChange(prefix, "run");
		prefix.setText("run");
		assertEquals("run", prefix.getSummary());

		// Zip output is switched on in preferences before the service starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefkey_zip_file", true).commit();
		startSaving();
		Accelerometer.feed(1, 1f, 2f, 3f);
		// While writing, the archive carries a .stop.writing suffix; after stop it is run__1.zip.
		assertTrue(dataFile("run__1.zip.stop.writing").exists());
		stopSaving();
		assertEquals("run__1.zip", ShadowToast.getTextOfLatestToast());
		assertEquals(dataFile("run__1.zip").getAbsolutePath(), shadowOf(app).getBroadcastIntents().get(0).getData().getPath());
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(dataFile("run__1.zip")))) {
			// Its first entry is the text file run__1.txt, with the same sample lines.
			assertEquals("run__1.txt", zip.getNextEntry().getName());
			assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("\r\n1.0 2.0 3.0 0\r\n"));
		}

		// With zip off and overwrite on, the next save reuses number 1 and writes run__1.txt
		// instead of run__2.txt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefkey_zip_file", false)
				.putBoolean("prefkey_overwrite_last_file", true).commit();
		startSaving();
		stopSaving();
		assertTrue(dataFile("run__1.txt").exists());
		assertFalse(dataFile("run__2.txt").exists());
	}

	@Test
	public void menuFollowsTheServiceAndMoreFreeOptionsOpensTheStorePage() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Prepared with no running service, the menu shows start and hides stop.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.menu_save_file_start).isVisible());
		assertFalse(menu.findItem(R.id.menu_save_file_stop).isVisible());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, WriteFileService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		service = Robolectric.buildService(WriteFileService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(running.service, service.get().onBind(null));
		// Listing WriteFileService as running and registering its binder make the next prepare
		// show stop and hide start.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.menu_save_file_start).isVisible());
		assertTrue(menu.findItem(R.id.menu_save_file_stop).isVisible());
		SubMenu sub = menu.findItem(R.id.menu_save_file_master).getSubMenu();
		int more = 0;
		for (int i = 0; i < sub.size(); i++) {
			more += sub.getItem(i).getTitle().equals("More Free Options") ? 1 : 0;
		}
		// After two prepares exactly one submenu item has this title, so preparing again does not
		// add a duplicate.
		assertEquals(1, more);

		// The item with id 10 is clicked, and the activity is then recreated while its dialog is
		// open.
		shadowOf(activity).clickMenuItem(10);
		idle();
		// the phone turns while the dialog is open
		controller.recreate();
		activity = controller.get();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog found after recreation still works: its positive button starts an ACTION_VIEW
		// with the store link on the new activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.milanor.accelerometer", store.getDataString());
	}
}
