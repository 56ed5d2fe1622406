/*
 * Shows a horizontal progress dialog, scaled 0 to 100, as an on-screen volume control for the
 * app's player. While it is open, each volume key press steps the level by two and passes it to
 * the player's seekbar. Releasing the key sends the level to the remote volume and starts a thread
 * that closes the dialog 1.5 s later, unless another key press interrupts it. showVolume replaces
 * any open dialog, and the closing thread clears the field only for its own dialog, under the
 * VolumeControl lock.
 */
package com.dalravel.upnpctrl.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.dalravel.upnpctrl.R;
import com.dalravel.upnpctrl.Silanoid;
import com.dalravel.util.Log;

public class VolumeControl {
	private Silanoid mApp;
	private VolumeDialog mVolumeDialog;
	private static final String TAG = "VolumeDialog";

	public VolumeControl(Silanoid app) {
		mApp = app;
		mVolumeDialog = null;
	}
	
	public synchronized void showVolume(int volume) {
		if (mVolumeDialog!=null) {
			mVolumeDialog.dismiss();
		}	

		mVolumeDialog = new VolumeDialog(mApp);
		mVolumeDialog.setIcon(R.drawable.ic_volume);
		mVolumeDialog.setTitle(R.string.volume);
		mVolumeDialog.setMax(100);
		mVolumeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mVolumeDialog.show();
		mVolumeDialog.setProgress(volume);		
	}
	
	/**
	 * Stays true after the dialog is closed by other means, until the closing thread clears the
	 * field.
	 */
	public boolean isShowing() {
		return mVolumeDialog!=null;
	}
	
	class VolumeDialog extends ProgressDialog {
		private Thread mDelay;
		
		public VolumeDialog(Context ctxt) {
			super(ctxt);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = true;
			Log.v(TAG, "Vol onKeyDown: "+keyCode);
			switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (mDelay!=null) {
					// Interrupting the pending close wakes it from sleep into its catch, so
					// dismiss is skipped and the dialog stays open while keys keep coming.
					mDelay.interrupt();
					mDelay = null;
				}
				// ProgressBar keeps progress within 0 to max, so at 99 a step of +2 gives 100, and
				// at 1 a step of -2 gives 0.
				incrementProgressBy(-2);
				mApp.getPlayer().controlVolumeSeekbar(getProgress());			
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				Log.v(TAG, "onKeyDown: KEYCODE_VOLUME_UP: in 01");
				if (mDelay!=null) {
					mDelay.interrupt();
					mDelay = null;
				}
				incrementProgressBy(2);
				mApp.getPlayer().controlVolumeSeekbar(getProgress());			
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
			return handled;
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean handled = true;
			Log.v(TAG, "Vol onKeyUp: "+keyCode);
			switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:				
			case KeyEvent.KEYCODE_VOLUME_UP:
				Log.v(TAG, "onKeyDown: KEYCODE_VOLUME_UP: in 02");
				mApp.getPlayer().setRemoteVolume(getProgress());
				// close the dialog after a short delay without further key presses
				mDelay = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1500);
							dismiss();
							// a dialog that showVolume opened meanwhile stays
							synchronized (VolumeControl.this) {
								if (mVolumeDialog == VolumeDialog.this)
									mVolumeDialog = null;
							}
						} catch (Exception e) {}
					}
				});
				mDelay.start();
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
				break;
			}
			return handled;
		}
	}
}
