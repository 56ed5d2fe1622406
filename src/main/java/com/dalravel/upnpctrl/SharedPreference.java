/*
 * Shows the app's settings screen, built from R.xml.sharedprefs, and keeps a handle on the default
 * shared preferences.
 */
package com.dalravel.upnpctrl;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SharedPreference extends PreferenceActivity {

	private static final String TAG = "SharedPreference";
	private SharedPreferences mPrefs;

 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.sharedprefs);
 }

	/**
	 * getPackageInfo throws when the named package is not installed, so any exception means false.
	 */
	private boolean isLastFmInstalled(){
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo("fm.last.android", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e)
		{}
		return false;
	}


}
