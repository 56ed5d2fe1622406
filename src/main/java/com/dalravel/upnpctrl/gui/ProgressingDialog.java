package com.dalravel.upnpctrl.gui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Avoids flicker by showing a progress dialog only after PROGRESS_DELAY ms, and then keeping it up
 * for at least PROGRESS_STAY ms.
 */
public class ProgressingDialog {
	public static long PROGRESS_DELAY = 300;
	public static long PROGRESS_STAY = 500;
	
	private ProgressDialog mProgressDialog;
	private Activity mApp;
	private long mStartTime;
	private boolean dismissed;
	private int mShows;

	public ProgressingDialog(Activity app) {
		mProgressDialog = null;
		mApp = app;
		dismissed = false;
	}

	public void show(final String title, final String msg) {
		dismissed = false;
		final int show = ++mShows;
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs on the UI thread after the delay, so the UI is not blocked meanwhile.
				synchronized (ProgressingDialog.this) {
					// A dismiss() or a later show() that arrives during the delay stops this
					// dialog from ever appearing.
					if (!dismissed && show == mShows) {
						mProgressDialog = new ProgressDialog(mApp);
						mProgressDialog.setTitle(title);
						mProgressDialog.setMessage(msg);
						mProgressDialog.show();
						mStartTime = System.currentTimeMillis();						
					}
				}
			}
		}, PROGRESS_DELAY);			
	}

	public void dismiss() {
		synchronized (this) {
			dismissed = true;
			if (mProgressDialog!=null && mProgressDialog.isShowing()) {
				// This is the remaining minimum display time. Shown at t=1000 and dismissed at
				// t=1200 gives 300 ms of waiting; waits of 50 ms or less are skipped.
				long diff = PROGRESS_STAY - System.currentTimeMillis() + mStartTime;
				if (diff>50)
					android.os.SystemClock.sleep(diff);
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}					
		}
	}
}
