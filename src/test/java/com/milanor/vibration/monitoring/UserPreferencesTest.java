/*
 * Opens UserPreferences the way a user would, through menu item 2 of the monitor screen after
 * accepting its first-run dialog, and then builds the started intent as an activity. The tests
 * read the preference summaries, call the change listeners directly to see a summary follow a new
 * value, type into the threshold field to check its digit limit, and check the intents behind the
 * rate, mail and link preferences.
 */
package com.milanor.vibration.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {
	private UserPreferences settings;

	@Before
	public void startFromTheMonitorMenu() {
		Accelerometer.install();
		AccelerometerMonitorActivity monitor = Robolectric.buildActivity(AccelerometerMonitorActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(monitor).clickMenuItem(2);
		Intent intent = shadowOf(monitor).getNextStartedActivity();
		// Fails here if item 2 stops opening UserPreferences.
		assertEquals(UserPreferences.class.getName(), intent.getComponent().getClassName());
		settings = Robolectric.buildActivity(UserPreferences.class, intent).setup().get();
	}

	private String summary(String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	private void change(String key, String value) {
		Preference preference = settings.findPreference(key);
		// Calling the listener directly, without saving anything, checks both that it accepts the
		// value and what summary it sets.
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}

	@Test
	public void summariesFollowTheValues() {
		// The file name summary is expected to carry the accData folder prefix.
		assertEquals("accData/default.txt", summary("FilenamePref"));
		assertEquals("Game", summary("listPref"));
		assertEquals("5 seconds", summary("DelayPref"));
		assertEquals("1.35 m/s^2", summary("ThresholdPref"));
		assertNotNull(settings.findPreference("ZipFileCB"));
		assertNotNull(settings.findPreference("ExtraAlarmScreenCB"));

		change("FilenamePref", "run.txt");
		assertEquals("accData/run.txt", summary("FilenamePref"));
		// List values are stored as strings and shown by their entry labels, so 3 is expected to
		// show as Normal.
		change("listPref", "3");
		assertEquals("Normal", summary("listPref"));
		// An empty threshold is expected to show a placeholder rather than an empty summary.
		change("ThresholdPref", "");
		assertEquals("not set yet", summary("ThresholdPref"));
	}

	@Test
	public void thresholdIsCappedAtFourDigits() {
		EditText editText = ((EditTextPreference) settings.findPreference("ThresholdPref")).getEditText();
		// The limit counts digits rather than characters: after a key release, 12345 loses its
		// fifth digit and gets an error, 12.34 keeps its four digits and point, and 12.345 loses
		// its fifth digit.
		editText.setText("12345");
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		assertEquals("1234", editText.getText().toString());
		assertEquals("4 digits max", editText.getError());
		editText.setText("12.34");
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
		assertEquals("12.34", editText.getText().toString());
		editText.setText("12.345");
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		assertEquals("12.34", editText.getText().toString());
	}

	@Test
	public void rateEmailAndFacebookLinks() {
		Intent rate = settings.findPreference("RateUsPref").getIntent();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate link is expected to end with the application's own package.
		assertEquals("market://details?id=com.milanor.vibration.monitoring", rate.getDataString());
		Intent mail = settings.findPreference("EmailPref").getIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The first mail recipient is a fixed support address, and the subject has a fixed prefix.
		assertEquals("support@vibration-monitor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Vibration Monitoring:"));
		Preference facebook = settings.findPreference("FacebookPref");
		assertEquals(Intent.ACTION_VIEW, facebook.getIntent().getAction());
		// The link preference's data is the same facebookLinkString resource that
		// FbLikeActivity.getFacebookIntent parses.
		assertEquals(settings.getString(R.string.facebookLinkString), facebook.getIntent().getDataString());
	}
}
