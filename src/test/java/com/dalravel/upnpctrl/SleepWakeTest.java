package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * The sleep timer and the wake policy of WakeManager, from the options menu (the join of issue 5
 * hands the menu item to onOptionsItemSelected, as done here) and from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepWakeTest {
	private static ShadowAlarmManager alarms(Silanoid app) {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowAlarmManager.ScheduledAlarm sleepAlarm(Silanoid app) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms(app).getScheduledAlarms())
			if (a.getIntervalMs() == 0) return a;
		return null;
	}

	private static int level(PowerManager.WakeLock wl) {
		// mFlags is read by reflection; the mask keeps the level and drops the extra flags.
		return (Integer) ReflectionHelpers.getField(wl, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK;
	}

	/** Settings changed: the app gets the result of the SharedPreference activity it started. */
	private static void settings(Silanoid app, String wakelock) {
		// commit writes at once, so the value is in place when the app gets the settings result.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wakelock", wakelock).commit();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		// Hands back the started settings activity's RESULT_OK, as when the user leaves that
		// screen.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
	}

	@Test public void sleepTimerQuitsTheAppAndCancels_wakeLockFollowsPref() {
		Silanoid app = AppHarness.start();

		// wake policy: default "2" holds a dim wake lock; "0" none; "5" a periodic alarm that
		// takes a partial wake lock for a while
		PowerManager.WakeLock dim = ShadowPowerManager.getLatestWakeLock();
		assertTrue(dim.isHeld());
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, level(dim));
		settings(app, "0");
		assertFalse(dim.isHeld());
		// "0" releases the same lock; no new lock is made.
		assertSame(dim, ShadowPowerManager.getLatestWakeLock());
		settings(app, "5");
		PowerManager.WakeLock periodic = ShadowPowerManager.getLatestWakeLock();
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, level(periodic));
		assertFalse(periodic.isHeld());
		ShadowAlarmManager.ScheduledAlarm tick = alarms(app).peekNextScheduledAlarm();
		// 5 * 60 * 1000 = 300000 ms for the value "5".
		assertEquals(5 * 60 * 1000, tick.getIntervalMs());
		alarms(app).fireAlarm(tick);
		AppHarness.idle(100);
		// Firing the periodic alarm takes the partial wake lock.
		assertTrue(periodic.isHeld());

		// menu sleep -> the second time of sleeptimes (10 min)
		app.onOptionsItemSelected(new RoboMenuItem(R.id.sleep));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 is 10 * 60 * 1000 = 600000 ms from now, within 60000 ms of slack.
		assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, sleepAlarm(app).getTriggerAtMs(), 60000);

		// menu sleep again -> cancel dialog -> OK
		app.onOptionsItemSelected(new RoboMenuItem(R.id.sleep));
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sleep_cancel_msg), shadowOf(cancel).getMessage());
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle(100);
		assertNull(sleepAlarm(app));
		// Exactly one alarm is left after the cancel.
		assertEquals(1, alarms(app).getScheduledAlarms().size()); // the periodic one stays

		// and once more: the time runs out and the app quits
		app.onOptionsItemSelected(new RoboMenuItem(R.id.sleep));
		// Item 0 this time; the alarm is fired at once rather than waited for.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		alarms(app).fireAlarm(sleepAlarm(app));
		AppHarness.idle(100);
		assertTrue(app.isFinishing());
		AppHarness.controller.pause().stop().destroy(); // released: no alarm, no wake lock left
		assertTrue(alarms(app).getScheduledAlarms().isEmpty());
		assertFalse(periodic.isHeld());
	}
}
