package com.dalravel.upnpctrl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.dalravel.util.Log;

/* receives screen and sleep timer broadcasts and keeps wifi on
 * while the app is running
 */
class MusicBroadcastManager extends BroadcastReceiver {

	private static final String TAG = "MusicBroadcastManager";
    private static final String PERIODIC_ALARM = "com.dalravel.upnpctrl.PERIODIC_ALARM";
    private static final String SETASLEEP_ALARM = "com.dalravel.upnpctrl.SETASLEEP_ALARM";

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager.MulticastLock mMultiLock;
	private Silanoid mApp;

	private AlarmManager mAlarmManager = null;
	private PendingIntent mPeriodicIntent = null;
	private PendingIntent mAsleepIntent = null;

	private int mPeriod = 0;

	MusicBroadcastManager(Silanoid app) {
		mApp = app;
        mWakeLock = null;
        mWifiLock = null;
        mMultiLock = null;

        Log.v(TAG, "create MusicBroadcastManager");
        mAlarmManager = null;
        Intent intent = new Intent();
        intent.setAction(PERIODIC_ALARM);
        mPeriodicIntent = PendingIntent.getBroadcast(mApp, 0, intent, 0);

        IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		app.registerReceiver(this, filter);
        // keep wifi on
		WifiManager wifiMgr = (WifiManager)mApp.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "silanoid wifi lock");
		mWifiLock.acquire();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v(TAG, "Received a broadcast: "+action);
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
		} else if (action.equals(SETASLEEP_ALARM)) {
			mApp.quit();
		}
	}

	void release() {
	}

	public void finalize() {
		release();
    }
}
