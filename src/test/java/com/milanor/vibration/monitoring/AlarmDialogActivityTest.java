/*
 * Starts AlarmDialogActivity with an AlarmTriggerTime extra a given number of seconds in the past
 * and waits for its elapsed-time label to fill. The tests then check the hours:minutes:seconds
 * text, that back is refused, and that the snooze and exit buttons each set their result code and
 * finish.
 */
package com.milanor.vibration.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmDialogActivityTest {

	private AlarmDialogActivity startAfter(long secondsSinceTrigger) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDialogActivity.class)
				.putExtra("AlarmTriggerTime", System.currentTimeMillis() - 1000 * secondsSinceTrigger);
		AlarmDialogActivity activity = Robolectric.buildActivity(AlarmDialogActivity.class, intent).setup().get();
		TextView timeDiff = activity.findViewById(R.id.tvTimeDiff);
		// the timer ticks on its own thread and posts to the main looper
		for (int i = 0; i < 200 && timeDiff.length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private String timeDiff(AlarmDialogActivity activity) {
		return ((TextView) activity.findViewById(R.id.tvTimeDiff)).getText().toString();
	}

	@Test
	public void showsElapsedTimeRefusesBackAndSnoozes() throws Exception {
		AlarmDialogActivity activity = startAfter(3725);
		// Only hours and minutes are checked exactly, because seconds may advance before the label
		// is read; the minutes field is not zero-padded.
		assertTrue(timeDiff(activity), timeDiff(activity).matches("1:2:\\d+"));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.snoozeButon).performClick();
		assertEquals(AlarmDialogActivity.RESULT_SNOOZE, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keepsZeroMinutesAfterHoursAndExits() throws Exception {
		AlarmDialogActivity activity = startAfter(3605);
		// 3605 seconds back gives 1 h 0 min 5 s, so a zero minutes field is still shown between
		// hours and seconds.
		assertTrue(timeDiff(activity), timeDiff(activity).matches("1:0:\\d+"));
		activity.findViewById(R.id.exitButton).performClick();
		assertEquals(AlarmDialogActivity.RESULT_EXIT, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
