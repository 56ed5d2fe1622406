package com.dalravel.upnpctrl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dalravel.util.Log;
import com.dalravel.util.Util;

/* receives screen and sleep timer broadcasts and keeps wifi on
 * while the app is running
 */
class WakeManager extends BroadcastReceiver {

	private static final String TAG = "WakeManager";
    private static final String PERIODIC_ALARM = "com.dalravel.upnpctrl.PERIODIC_ALARM";
    private static final String SETASLEEP_ALARM = "com.dalravel.upnpctrl.SETASLEEP_ALARM";

	// values of the "wakelock" preference (array wakelockvalues)
	private static final int WAKE_NONE = 0;
	private static final int WAKE_PARTIAL = 1;
	private static final int WAKE_DIM = 2;
	private static final int WAKE_BRIGHT = 3;
	private static final int WAKE_FULL = 4;
	private static final int WAKE_PERIODIC = 5;
	private static final int WAKE_AGGRESSIVE = 6;

	// periodic wake: every PERIOD (AGGRESSIVE_PERIOD) ms the cpu is kept awake for WAKE_TIME ms
	private static final int PERIOD = 5 * 60 * 1000;
	private static final int AGGRESSIVE_PERIOD = 60 * 1000;
	private static final int WAKE_TIME = 10 * 1000;

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager.MulticastLock mMultiLock;
	private Silanoid mApp;

	private AlarmManager mAlarmManager = null;
	private PendingIntent mPeriodicIntent = null;
	private PendingIntent mAsleepIntent = null;

	private int mPeriod = 0;

	WakeManager(Silanoid app) {
		mApp = app;
        mWakeLock = null;
        mWifiLock = null;
        mMultiLock = null;

        Log.v(TAG, "create WakeManager");
        mAlarmManager = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(PERIODIC_ALARM);
        // Request code 0 and flags 0, as for mAsleepIntent. Only the action tells the two apart,
        // and that is enough to keep them distinct PendingIntents.
        mPeriodicIntent = PendingIntent.getBroadcast(mApp, 0, intent, 0);

        IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(PERIODIC_ALARM);
		filter.addAction(SETASLEEP_ALARM);
		// Registered once here. release unregisters it only while mWifiLock is still set, so it is
		// never unregistered twice.
		app.registerReceiver(this, filter);
        // keep wifi on
		WifiManager wifiMgr = (WifiManager)mApp.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "silanoid wifi lock");
		// Held from here until release, whatever the wake setting is.
		mWifiLock.acquire();
		// receive the multicast SSDP packets of UPnP discovery
		mMultiLock = wifiMgr.createMulticastLock("silanoid multicast lock");
		mMultiLock.acquire();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v(TAG, "Received a broadcast: "+action);
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
		} else if (action.equals(PERIODIC_ALARM)) {
			// Set only after setWake. The acquire is timed, so the cpu lock drops by itself after
			// WAKE_TIME (10 s) with no release call.
			if (mWakeLock != null)
				mWakeLock.acquire(WAKE_TIME);
		} else if (action.equals(SETASLEEP_ALARM)) {
			// Cleared before quit, so isGoingAsleep is already false while the app shuts down.
			mAsleepIntent = null;
			mApp.quit();
		}
	}

	/* wake is one of the WAKE_ values: a wake lock held until the next setWake
	 * or release, or for the periodic kinds a repeating alarm that takes a
	 * partial wake lock for WAKE_TIME
	 */
	void setWake(int wake) {
		Log.v(TAG, "set wake: "+wake);
		// Drops the earlier lock and any repeating alarm first, so only one wake kind is ever
		// active.
		releaseWake();
		// The periodic kinds and any unknown value keep this partial level. An unknown value
		// acquires it at once, since mPeriod stays 0.
		int level = PowerManager.PARTIAL_WAKE_LOCK;
		switch (wake) {
		case WAKE_NONE:
			return;
		case WAKE_PARTIAL:
			break;
		case WAKE_DIM:
			level = PowerManager.SCREEN_DIM_WAKE_LOCK;
			break;
		case WAKE_BRIGHT:
			level = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
			break;
		case WAKE_FULL:
			level = PowerManager.FULL_WAKE_LOCK;
			break;
		case WAKE_PERIODIC:
			mPeriod = PERIOD;
			break;
		case WAKE_AGGRESSIVE:
			mPeriod = AGGRESSIVE_PERIOD;
			break;
		}
		PowerManager pm = (PowerManager)mApp.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(level, "silanoid wake lock");
		// Not reference counted: one release undoes any number of acquires, so the timed acquires
		// of each alarm never pile up.
		mWakeLock.setReferenceCounted(false);
		if (mPeriod > 0) {
			// Example: WAKE_PERIODIC first fires 300000 ms from now and then every 300000 ms.
			// ELAPSED_REALTIME_WAKEUP wakes a sleeping device for it.
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + mPeriod, mPeriod, mPeriodicIntent);
		} else {
			mWakeLock.acquire();
		}
	}

	private void releaseWake() {
		// mPeriod is above 0 only while the repeating alarm is set.
		if (mPeriod > 0) {
			mAlarmManager.cancel(mPeriodicIntent);
			mPeriod = 0;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/* idx is the index of the chosen entry of R.array.sleeptimes, in minutes */
	void activateSleep(int idx) {
		String[] times = mApp.getResources().getStringArray(R.array.sleeptimes);
		// Example: an entry "30" gives 30 * 60 * 1000 = 1800000 ms. idx must lie inside the array.
		long minutes = Util.toInt(times[idx]);
		Log.v(TAG, "going asleep in "+minutes+" min");
		Intent intent = new Intent();
		intent.setAction(SETASLEEP_ALARM);
		// The same action and request code each time give an equal PendingIntent, so a second call
		// replaces the pending alarm rather than adding one.
		mAsleepIntent = PendingIntent.getBroadcast(mApp, 0, intent, 0);
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + minutes * 60 * 1000, mAsleepIntent);
	}

	void cancelSleep() {
		if (mAsleepIntent != null) {
			mAlarmManager.cancel(mAsleepIntent);
			mAsleepIntent = null;
		}
	}

	boolean isGoingAsleep() {
		return mAsleepIntent != null;
	}

	void release() {
		// the wifi lock is held from creation to the first release
		if (mWifiLock != null) {
			cancelSleep();
			releaseWake();
			mMultiLock.release();
			mWifiLock.release();
			mWifiLock = null;
			// From here mWifiLock is null, so a later release, including the one from finalize,
			// does nothing.
			mApp.unregisterReceiver(this);
		}
	}

	/**
	 * Covers an instance that is collected without release having been called.
	 */
	public void finalize() {
		release();
    }
}
