/*
 * Plays audio on the Android device with MediaPlayer and also publishes that player as a UPnP
 * media renderer through the org.cybergarage stack. Local calls (setDataSource, playCmd, pauseCmd,
 * stopCmd, seekTo) and remote UPnP actions (the action* handlers) drive the same two players: a
 * current one, and a next one prepared ahead so that onCompletion can swap them and start the next
 * track at once. Each state change goes through notifyEvent. It forwards transport variables to
 * the app and, only while UPnP runs, writes the service state variables, which flushEvents then
 * sends out. subscribe must run before playback calls because it creates both players; release
 * drops them and stops UPnP.
 */
package com.dalravel.upnpctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.event.SubscriptionRequest;

/**
 * One object serves as device, action and query listener, and MediaPlayer listener for both of its
 * players. Callbacks tell the players apart by reference identity against mCurrentMP and mNextMP.
 */
public class AndroidRenderer extends CyberLCDevice implements
	RendererIfc,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener
{
	private final static String TAG = "AndroidRenderer";

	/**
	 * Comma-separated list announced as SinkProtocolInfo; the constructor also turns each entry
	 * into a regex used to pick a playable resource.
	 */
	private final static String sinkProtocolInfo = "http-get:*:audio/amr*:*,"
												+ "http-get:*:audio/midi*:*,"
												+ "http-get:*:audio/mpeg*:*,"
												+ "http-get:*:audio/ogg*:*,"
												+ "http-get:*:audio/x-ogg*:*,"
												+ "http-get:*:application/ogg*:*,"
												+ "http-get:*:audio/x-aac*:*,"
												+ "http-get:*:audio/mp4*:*,"
												+ "http-get:*:audio/aacp:*,"
												+ "http-get:*:audio/x-ms-wma:*,"
												+ "http-get:*:audio/l16*:*,"
												+ "http-get:*:audio/x-wav*:*,"
												+ "http-get:*:audio/wav*:*";

	/**
	 * Fixed port handed to setHTTPPort when the device is first initialised in startUpnp.
	 */
	private static final int HTTP_PORT = 45890;
	
	private static final String ICON = "icon.png";
	/**
	 * Order matters: index 0 is the device description, and the rest are loaded as SCPDs in the
	 * order getAllServiceList returns the services.
	 */
	private static final String[] DESCRIPTION = {
		"MediaRenderer1.xml",
		"ConnectionManager1.xml",
		"RenderingControl1.xml",
		"AVTransport1.xml"
	};
	
	private static final String LAST_CHANGE = "LastChange";
	private static final String METADATA = "<DIDL-Lite></DIDL-Lite>";
	
    /**
     * Names whose changes notifyEvent also reports to the app through onRendererEvent; other
     * variables only update UPnP state.
     */
    private static Set<String> playerVariables = new TreeSet<String>() {{
        add("TransportState");
        add("CurrentTrackDuration");
        add("CurrentTrackMetaData");
        add("AVTransportURI");
    }};

	/**
	 * Flat name/value pairs: even index is a state variable name, the following odd index its
	 * start value; initUpnpState walks them two at a time.
	 */
	private static String[] rendererVariables = {
		"Volume", "80",
		"PresetNameList", "Default",
	};
	
	/**
	 * The SinkProtocolInfo default here is overwritten by initUpnpState with the full
	 * mSinkProtocolInfo list.
	 */
	private static String[] connectionVariables = {
		"SourceProtocolInfo", "",
		"SinkProtocolInfo", "http-get:*:audio/mpeg:*",
		"CurrentConnectionIDs", "0",
	};
	
	/**
	 * Transport defaults rewritten on every startUpnp, so a restarted device reports STOPPED with
	 * empty metadata rather than stale values.
	 */
	private static String[] transportVariables = {
		"TransportState", "STOPPED",
		"TransportStatus", "OK",
		"PlaybackStorageMedium", "NETWORK",
		"RecordStorageMedium", "NOT_IMPLEMENTED",
		"PossiblePlaybackStorageMedia", "HDD,NETWORK",
		"PossibleRecordStorageMedia", "NOT_IMPLEMENTED",
		"CurrentPlayMode", "NORMAL",
		"TransportPlaySpeed", "1",
		"RecordMediumWriteStatus", "NOT_IMPLEMENTED",
		"CurrentRecordQualityMode", "NOT_IMPLEMENTED",
		"PossibleRecordQualityModes", "NOT_IMPLEMENTED",
		"NumberOfTracks", "0",
		"CurrentTrack", "0",
		"CurrentTrackDuration", "00:00:00",
		"CurrentMediaDuration", "00:00:00",
		"CurrentTrackMetaData", METADATA,
		"CurrentTrackURI", "unknown track uri",
		"AVTransportURI", "unknown transport uri",
		"AVTransportURIMetaData", METADATA,
		"NextAVTransportURI", "",
		"NextAVTransportURIMetaData", "unknown next transport uri",
		"RelativeTimePosition", "",
		"AbsoluteTimePosition", "",
		"RelativeCounterPosition","9999999",
		"AbsoluteCounterPosition", "9999999",
		LAST_CHANGE, ""
	};

	private Silanoid mApp;
	private SharedPreferences mPrefs;
	
	private MediaPlayer mCurrentMP;
	/**
	 * Resume point in milliseconds, taken from the item in setDataSource and applied by onPrepared
	 * once the current player has started.
	 */
	private long mLastPlaybackPosition = 0;

	private MediaPlayer mNextMP;
	private MediaObject mCurrentItem;
	private MediaObject mNextItem;
	/**
	 * Set by onPrepared only for mNextMP and read by onCompletion; while false, completion ends
	 * playback instead of chaining to the next item.
	 */
	private boolean mNextPrepared;
	private String mCurrentMetaData;
	private String mCurrentURI;
	private String mNextMetaData;
	private String mNextURI;
	
	private String mSinkProtocolInfo;
	/**
	 * Regex forms of the sink list, as built in the constructor, passed to matchRes.
	 */
	private String[] mSinkInfo;
	/**
	 * Regex forms of the download_protocol_info setting; empty when that setting is empty, which
	 * disables caching.
	 */
	private String[] mCacheInfo;
    /**
     * Guards the one-time loading of descriptions, listeners, UDN and port, so a later startUpnp
     * only restarts the device.
     */
    private boolean mUpnpInitialized;
	private boolean mUpnpRunning;
	private String mFriendlyName;
	/**
	 * Kept in preferences so the device announces the same UDN across app restarts.
	 */
	private String mUUID;
	
	private AudioManager mAudioManager;

	AndroidRenderer(Silanoid app) {
		super();
		mApp = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mNextPrepared = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		mSinkProtocolInfo = prefs.getString("protocol_info", "");
		// the stored preference is overridden by the built-in sink list
		mSinkProtocolInfo = sinkProtocolInfo;
		// Each entry is lowercased and a trailing ":*" becomes "*:*"; then every "*" becomes ".*".
		// Example: "http-get:*:audio/aacp:*" turns into "http-get:*:audio/aacp*:*" and then
		// "http-get:.*:audio/aacp.*:.*".
		String[] psinks = mSinkProtocolInfo.split(",");
		mSinkInfo = new String[psinks.length];
		for (int i = 0; i < psinks.length; i++) {
			psinks[i] = psinks[i].toLowerCase().replaceAll(":\\*$", "*:*");
			mSinkInfo[i] = psinks[i].replace("*", ".*");
		}

		// an empty setting gives no pattern: TextUtils.split answers no entry for ""
		String[] csinks = TextUtils.split(prefs.getString("download_protocol_info", ""), ",");
		mCacheInfo = new String[csinks.length];
		for (int i = 0; i < csinks.length; i++) {
			mCacheInfo[i] = csinks[i].toLowerCase().replace("*", ".*");
		}

		mUpnpInitialized = false;
		mUpnpRunning = false;
		mFriendlyName = mPrefs.getString("android_renderer_name", "Android Player");
    	mUUID = mPrefs.getString("android_renderer_uuid", "");
    	// Generated only once, on the first run with no stored value, and committed at once so
    	// getUDN stays stable.
    	if (mUUID.equals("")) {
        	mUUID = UPnP.createUUID();
            Editor editor = mPrefs.edit();
            editor.putString("android_renderer_uuid", mUUID);
            editor.commit();
    	}

		mAudioManager = (AudioManager)mApp.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Wraps a new renderer in a list entry; the album art is the drawable id prefixed with "@".
	 */
	public static MediaObject create(Silanoid app) {
		MediaObject mo = new MediaObject();
		AndroidRenderer renderer = new AndroidRenderer(app);
		mo.setDevice(renderer);
		mo.setTitle(renderer.getFriendlyName());
		mo.setAlbumArt("@" + R.drawable.icon_s);
		mo.setUpnpClass("object.device.mediaRenderer");
		return mo;
	}

	@Override
	public String getFriendlyName() {
		return mFriendlyName;
	}
	@Override
	public String getUDN() {
    	return "uuid:" + mUUID;
    }

	/**
	 * The callback runs with the user's value, updating both the in-memory name and the stored
	 * preference; a running UPnP device picks up the new name on its next startUpnp.
	 */
	void edit() {
		mApp.edit(R.string.friendly_name, R.string.friendly_name_enter, getFriendlyName(), new Silanoid.EditCallback() {
			@Override
			public void run() {
				mFriendlyName = mEditValue;
	            Editor editor = mPrefs.edit();
	            editor.putString("android_renderer_name", mEditValue);
	            editor.commit();
			}
		});
	}

	public String prepareUrl(MediaObject item) {
		String res;
		// first, is this a file URI?
		if (!item.getRes().startsWith("file://")) {
			// or else can be downloaded?
			res = item.matchCache(mCacheInfo, false);
		} else {
			res = "";
		}
		if (item.getMetaData("upnp:type").equals("TuneInRiado") ||
			item.getMetaData("upnp:type").equals("AUPEO")) {
			// streaming services are played from their resource directly
			res = item.getRes();
		} else if (!res.equals("")) {
			res = (new Download(mApp, item)).cacheUrl();
			if (!res.equals("")) {
				res = "file://" + res;
				item.setRes(res);
				item.setTemporary(true);
			}
		} else {
			Set<String> unsupported = new TreeSet<String>();
			// match the resource for the target device
			res = item.matchRes(mSinkInfo, unsupported, false);
			if (res.equals("")) {
				// Formats that matched nothing are joined with leading spaces, e.g.
				// {"audio/flac","video/mp4"} gives " audio/flac video/mp4" in the toast.
				if (unsupported.size() != 0) {
					String msg = "";
					for (String f : unsupported) {
						msg += " " + f;
					}
					mApp.toast(R.string.noformat_msg1, msg);
				} else if (item.getMetaData("upnp:type").equals("TuneInRiado")) {
					res = item.getRes();
				} else {
					mApp.toast(R.string.noresource_msg);
					res = "";
				}
			}
		}
		return res;
	}
	public String cacheUrl(MediaObject item) {
		String res;
		if (mCacheInfo.length == 0) {
			return "";
		}
		res = item.matchRes(mCacheInfo, true);
		if (res.equals("")) {
			// not caching
			return "";
		}
		res = (new Download(mApp, item)).cacheUrl();
		if (!res.equals("")) item.setRes(res);
		return res;
	}

	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		// While running, Start stays on the menu under the announce label, because startUpnp on a
		// running device only re-announces it.
		if (mUpnpRunning) {
			menu.add(Menu.NONE, Silanoid.CTXT_UPNP_STOP, 0, R.string.stop_upnp);
			menu.add(Menu.NONE, Silanoid.CTXT_UPNP_START, 0, R.string.announce);
		} else if (!mUpnpRunning) {
			menu.add(Menu.NONE, Silanoid.CTXT_UPNP_START, 0, R.string.start_upnp);
		}
		menu.add(Menu.NONE, Silanoid.CTXT_EDIT, 0, R.string.edit);
	}
    @Override
    public boolean contextItemSelected(int menuItemId, int position) {
        switch (menuItemId) {
        case Silanoid.CTXT_EDIT:
            edit();
            return true;
        case Silanoid.CTXT_UPNP_START:
    		mApp.enableUpnpRenderer(true);
    		// announces it again when it is already running
    		startUpnp();
    		return true;
        case Silanoid.CTXT_UPNP_STOP:
    		mApp.enableUpnpRenderer(false);
    		return true;
        }
        return false;
    }

	@Override
	public int deviceType() {
		return DeviceIfc.RENDERER;
	}

	@Override
	public void release() {
		mCurrentItem = null;
		mCurrentMetaData = null;
		mNextItem = null;
		mNextMetaData = null;
		mNextPrepared = false;
		if (mCurrentMP != null) {
			mCurrentMP.release();
			mCurrentMP = null;
		}
		if (mNextMP != null) {
			mNextMP.release();
			mNextMP = null;
		}
		System.gc();
		stopUpnp();
	}

	@Override
	public void getCurrentPosition(boolean full)
	{
		int pos = mCurrentMP.getCurrentPosition();
		mApp.onRendererEvent(this, "RelativeTimePosition", UpnpUtil.ms2upnp(pos));
	}

	@Override
	public void getCurrentPosition(boolean full, RendererIfc renderer) {
		int pos = mCurrentMP.getCurrentPosition();
		mApp.onRendererEvent(this, "RelativeTimePosition", UpnpUtil.ms2upnp(pos));
	}

	@Override
	public void eventReceived(String uuid, String rosc) {
	}
	
	@Override
	public boolean isPlaying() {
		return mCurrentMP.isPlaying();
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public void pauseCmd() {
		Log.v(TAG, "--------- AndroidRenderer pause");
		mCurrentMP.pause();
		notifyEvent("TransportState", "PAUSED_PLAYBACK");
		flushEvents();
	}
	
	public void playCmd() {
		Log.v(TAG, "--------- AndroidRenderer play");
		mCurrentMP.start();
		notifyEvent("TransportState", "PLAYING");
		flushEvents();
	}

	@Override
	public void seekTo(long pos) {
		Log.v(TAG, "seekTo " + pos);
		try {
			mCurrentMP.seekTo((int)pos);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void setDataSource(MediaObject item) {
		Log.v(TAG, "setDataSource " + item.getTitle());
		// released when the player went over to another renderer: set up again
		if (mCurrentMP == null) subscribe();
		// Returns the player to idle so that a new data source can be set whatever state the
		// previous track left it in.
		mCurrentMP.reset();

		// check item type
		if (item.isVideo()) {
			// transfer to a viewer
			showVideo(item);
		} else if (item.isImage()) {
			// transfer to a viewer
			showImage(item);
		} else {
			String res = prepareUrl(item);
			if (res.equals("")) {
				return;
			}
			mCurrentItem = item;
			if (res.startsWith("file://")) {
				res = res.substring(7);
			}
			notifyEvent("TransportState", "TRANSITIONING");
			flushEvents();
			mLastPlaybackPosition = UpnpUtil.upnp2ms(item.getLastPlaybackPosition());
			try {
				mCurrentMP.setDataSource(res);
				// Preparation is asynchronous; playback starts in onPrepared, which also publishes
				// duration, metadata and URI.
				mCurrentMP.prepareAsync();
				mCurrentMetaData = item.getMetaDataString();
				mCurrentURI = res;
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalState: ", e);
				mApp.toast(R.string.illegal_state2, e.getMessage(), res);
				mCurrentMP.reset();
				// A full stop event reaches the app as FORCED_STOP even when UPnP is off, so the
				// app can react to the failed start.
				sendStopEvents(true);
			} catch (java.io.IOException e) {
				Log.e(TAG, "IOException: '" + res + "'", e);
				mApp.toast(R.string.ioexception_stream2, e.getMessage(), res);
				mCurrentMP.reset();
				sendStopEvents(true);
			} catch (Exception e) {
				Log.e(TAG, "Exception: '" + res + "'", e);
				mApp.toast(R.string.exception_stream2, e.getMessage(), res);
				sendStopEvents(true);
			}
		}
	}
	@Override
	public boolean setNextDataSource(MediaObject item) {
		// While a UPnP controller is driving the renderer, local prefetching is refused; the
		// remote path calls setNextDataSourceI directly.
		if (mUpnpRunning) return false;
		return setNextDataSourceI(item);
	}
	/**
	 * Returns true only when the next player has started preparing. mNextMP is reset first, so a
	 * previously prefetched track is discarded even when the new item is null or not prefetchable.
	 */
	boolean setNextDataSourceI(MediaObject item) {
		mNextMP.reset();
		mNextPrepared = false;
		if (item == null || !item.isPrefetchable()) {
			return false;
		}
		Log.v(TAG, "setNextDataSource " + item.getTitle());

		if (item.isAudio()) {
			String res = prepareUrl(item);
			if (res.equals("")) {
				return false;
			}
			mNextItem = item;
			if (res.startsWith("file://")) {
				res = res.substring(7);
			}
			try {
				mNextMP.setDataSource(res);
				mNextMP.prepareAsync();
				mNextMetaData = item.getMetaDataString();
				mNextURI = res;
				return true;
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalState: ", e);
				mApp.toast(R.string.illegal_state2, e.getMessage(), res);
				mNextMP.reset();
			} catch (java.io.IOException e) {
				Log.e(TAG, "IO: ", e);
				mApp.toast(R.string.ioexception_stream2, e.getMessage(), res);
				mNextMP.reset();
			} catch (Exception e) {
				Log.e(TAG, "Exception: '" + res + "'", e);
				mApp.toast(R.string.exception_stream2, e.getMessage(), res);
			}
		}
		return false;
	}
	/**
	 * stop then reset puts the player back in idle. Clearing mNextPrepared stops a later
	 * completion from chaining to a stale prefetch.
	 */
	@Override
	public void stopCmd() {
		Log.v(TAG, "stop");
		mCurrentMP.stop();
		mCurrentMP.reset();
		sendStopEvents(false);
		mCurrentMetaData = null;
		mNextPrepared = false;
	}
	@Override
	public void subscribe() {
		mApp.onRendererEvent(this, "TransportState", "STOPPED");
		mCurrentItem = null;
		mCurrentMP = new MediaPlayer();
		mCurrentMP.setWakeMode(mApp, PowerManager.PARTIAL_WAKE_LOCK);
		mCurrentMP.setOnBufferingUpdateListener(this);
		mCurrentMP.setOnCompletionListener(this);
		mCurrentMP.setOnErrorListener(this);
		mCurrentMP.setOnInfoListener(this);
		mCurrentMP.setOnPreparedListener(this);
		mCurrentMP.reset();

		mNextItem = null;
		mNextMP = new MediaPlayer();
		mNextMP.setWakeMode(mApp, PowerManager.PARTIAL_WAKE_LOCK);
		mNextMP.setOnBufferingUpdateListener(this);
		mNextMP.setOnCompletionListener(this);
		mNextMP.setOnErrorListener(this);
		mNextMP.setOnInfoListener(this);
		mNextMP.setOnPreparedListener(this);
		mNextMP.reset();
	}
	@Override
	public void unsubscribe() {
		release();
	}
	public void unpauseCmd() {
		Log.v(TAG, "unpause");
		mCurrentMP.start();
		notifyEvent("TransportState", "PLAYING");
		flushEvents();
	}
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.v(TAG, "buffering: " + percent);
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "completed");
		if (mNextPrepared) {
			mCurrentItem = mNextItem;
			mCurrentMetaData = mNextMetaData;
			mCurrentURI = mNextURI;
			MediaPlayer temp = mNextMP;
			mNextItem = null;
			mNextMP = mCurrentMP;
			mCurrentMP = temp;
			mNextPrepared = false;
			try {
				int duration = temp.getDuration();
				temp.start();
				notifyEvent("CurrentTrackDuration", UpnpUtil.ms2upnp(duration));
				notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
				notifyEvent("AVTransportURI", mCurrentURI);
				flushEvents();
				Log.v(TAG, "started playing");
			} catch (Exception e) {
				mApp.toast(R.string.exception1, e.getMessage());
			}
		} else {
			sendStopEvents(false);
		}
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "mp error - what: " + what + " - extra: " + extra);
		// A full stop is sent on any player error. Returning false lets MediaPlayer also call
		// onCompletion, which sends the stop events again unless a next track was prepared.
		sendStopEvents(true);
		return false;
	}
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "mp info - what: " + what + " - extra: " + extra);
		return false;
	}

    @Override
    public void onPrepared(MediaPlayer mp) {
		Log.v(TAG, "prepared");
		// A prepared next player only raises the flag; it starts later in onCompletion.
		if (mp == mNextMP) {
			mNextPrepared = true;
		} else if (mp == mCurrentMP) {
			try {
				int duration = mp.getDuration();
				mp.start();
				Log.v(TAG, "seeking to " + mLastPlaybackPosition);
				// Seeking happens after start, and only for a positive resume point, so new tracks
				// play from the beginning.
				if (mLastPlaybackPosition > 0) {
					mp.seekTo((int)mLastPlaybackPosition);
				}
				notifyEvent("TransportState", "PLAYING");
				notifyEvent("CurrentTrackMetaData", mCurrentMetaData);
				notifyEvent("AVTransportURI", mCurrentURI);
				notifyEvent("CurrentTrackDuration", UpnpUtil.ms2upnp(duration));
				notifyEvent("NumberOfTracks", "1");
				notifyEvent("CurrentTrack", "1");
				flushEvents();
				Log.v(TAG, "started playing");
			} catch (Exception e) {
				mApp.toast(R.string.exception1, e.getMessage());
			}
		}
	}
	
	protected void showVideo(final MediaObject item) {
		final String mime = mPrefs.getBoolean("viewer_filter", true) ? item.getMime() : "video/*";
		// The item's URI is resolved and the viewer chosen on the UI thread.
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = item.getResUri();
				if (uri == null) {
					mApp.toast(R.string.invalid_resource1, item.getRes());
				} else {
					Log.v(TAG, "show video " + uri.toString());
					mApp.pickViewer(mime, uri);
				}
			}
		});
	}
	/**
	 * The full flag, or a running UPnP device, adds a FORCED_STOP sent only to the app. Then the
	 * transport variables are reset to their idle values and flushed.
	 */
	void sendStopEvents(boolean full) {
		if (full || mUpnpRunning) {
			mApp.onRendererEvent(this, "TransportState", "FORCED_STOP");
		}
		notifyEvent("TransportState", "STOPPED");
		notifyEvent("CurrentTrackMetaData", METADATA);
		notifyEvent("AVTransportURI", "");
		notifyEvent("CurrentTrackDuration", "00:00:00");
		notifyEvent("NumberOfTracks", "0");
		notifyEvent("CurrentTrack", "0");
		flushEvents();
	}
	protected void showImage(final MediaObject item) {
		final String mime = mPrefs.getBoolean("viewer_filter", true) ? item.getMime() : "image/*";
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = item.getResUri();
				if (uri == null) {
					mApp.toast(R.string.invalid_resource1, item.getRes());
				} else {
					Log.v(TAG, "show image " + uri.toString());
					mApp.pickViewer(mime, uri);
	            }
			}
		});
	}
	@Override
	public int getRemoteVolume() {
		return -1;
	}
	@Override
	public void setRemoteVolume(int vol) {
		notifyEvent("Volume", String.valueOf(getVolume()));
		flushEvents();
	}
	@Override
	public int getVolume() {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.v(TAG, "Audio max: " + max);
		int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Scales the music stream to 0–100 with integer division, e.g. 12 of a maximum 15 gives
		// 1200 / 15 = 80.
		return (vol * 100) / max;
	}
	@Override
	public void setVolume(int vol) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Reverse scaling truncates, e.g. 50% with a maximum of 15 gives 750 / 100 = 7, so a
		// read-back can differ from the value set.
		vol = vol * max / 100;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);		
	}

	@Override
	public void finalize() {
		release();
	}
	

	/**
	 * On a running device this only re-announces. Otherwise the descriptions, icon, listeners, UDN
	 * and port are set once, and each start refreshes the name and initial state before start().
	 * The app is then told UPnP is up, and this renderer is selected.
	 */
	public void startUpnp() {
		if (mUpnpRunning) {
			announce();
			return;
		}
	
        if (!mUpnpInitialized) {
			AssetManager assets = mApp.getAssets();
	
			try {
				int ind = 0;
				// Any failure to load (a missing asset, or more services than description files)
				// is logged and leaves UPnP stopped and uninitialised, so a later call retries.
				loadDescription(assets.open(DESCRIPTION[ind++]));
				ServiceList services = getAllServiceList();
				for (Service serv : services) {
					serv.loadSCPD(assets.open(DESCRIPTION[ind++]));
				}
				loadRawData("/" + ICON, assets.open(ICON));
			} catch (Exception e) {
				Log.e(TAG, "create device ", e);
				return;
			}
	        setActionListener(this);
	        setQueryListener(this);
	
	        setUDN(getUDN());
	        setHTTPPort(HTTP_PORT);
	        setNMPRMode(true);
	        mUpnpInitialized = true;
        }

        // the name may have been edited since the last start
        setFriendlyName(mFriendlyName);
        // Runs before start() and mUpnpRunning is set, which is why initUpnpState writes variables
        // directly rather than through setStateVariableValue.
        initUpnpState();
        start();
        mUpnpRunning = true;
        mApp.notifyUpnp(true);
        mApp.setRenderer(this, false, false);
    }

	public void stopUpnp() {
		if (mUpnpRunning) {
	    	stop();
	    	mUpnpRunning = false;
	        mApp.notifyUpnp(false);
		}
	}

	/**
	 * Applies the three default tables and then overrides Volume with the real device volume and
	 * SinkProtocolInfo with the full sink list.
	 */
	void initUpnpState() {
		int ind = 0;
        for ( ; ind < rendererVariables.length; ind += 2) {
        	StateVariable var = getStateVariable(rendererVariables[ind]);
        	var.setValue(rendererVariables[ind + 1]);
        }
        for (ind = 0; ind < connectionVariables.length; ind += 2) {
        	StateVariable var = getStateVariable(connectionVariables[ind]);
        	var.setValue(connectionVariables[ind + 1]);
        }
        for (ind = 0; ind < transportVariables.length; ind += 2) {
        	StateVariable var = getStateVariable(transportVariables[ind]);
        	var.setValue(transportVariables[ind + 1]);        
        }
        
        StateVariable var = getStateVariable("Volume");
        var.setValue(String.valueOf(getVolume()));

        var = getStateVariable("SinkProtocolInfo");
        var.setValue(mSinkProtocolInfo);        
    }

    @Override
    public void setStateVariableValue(String name, String value) {
    	if (mUpnpRunning) {
    		super.setStateVariableValue(name, value);
        }
    }

    /**
     * The app receives player variables even when UPnP is stopped; the UPnP state is written only
     * while running.
     */
    public void notifyEvent(String name, String value) {
    	if (playerVariables.contains(name)) {
    		mApp.onRendererEvent(this, name, value);
        }
    	setStateVariableValue(name, value);
    }
    
	// remote control functions

	public boolean actionGetCurrentConnectionIDs(Action action) {
		Argument argument = action.getArgument("ConnectionIDs");
		argument.setValue(getStateVariable("CurrentConnectionIDs").getValue());
		return true;
	}
	
	public boolean actionGetCurrentConnectionInfo(Action action) {
		setArgumentValue(action, "RcsID", "0");
		setArgumentValue(action, "AVTransportID", "0");
		setArgumentValue(action, "ProtocolInfo", "");
		setArgumentValue(action, "PeerConnectionManager", "");
		setArgumentValue(action, "PeerConnectionID", "0");
		setArgumentValue(action, "Direction", "Output");
		setArgumentValue(action, "Status", "OK");
		return true;
	}
	
	public boolean actionGetCurrentTransportActions(Action action) {
		return false;
	}
	
	public boolean actionGetDeviceCapabilities(Action action) {		
		setRelatedArgument(action, "PlayMedia", "PossiblePlaybackStorageMedia");
		setRelatedArgument(action, "RecMedia", "PossibleRecordStorageMedia");
		setRelatedArgument(action, "RecQualityModes", "PossibleRecordQualityModes");
		return true;
	}
	
	public boolean actionGetMediaInfo(Action action) {
		setRelatedArgument(action, "NrTracks", "NumberOfTracks");
		setRelatedArgument(action, "MediaDuration", "CurrentMediaDuration");
		setRelatedArgument(action, "CurrentURI", "AVTransportURI");
		setRelatedArgument(action, "CurrentURIMetaData", "AVTransportURIMetaData");
		setRelatedArgument(action, "NextURI", "NextAVTransportURI");
		setRelatedArgument(action, "NextURIMetaData", "NextAVTransportURIMetaData");
		setRelatedArgument(action, "PlayMedium", "PlaybackStorageMedium");
		setRelatedArgument(action, "RecordMedium", "RecordStorageMedium");
		setRelatedArgument(action, "WriteStatus", "RecordMediumWriteStatus");
		return true;
	}
	
	/**
	 * RelTime comes from the live player position; the other fields are whatever the state
	 * variables currently hold.
	 */
	public boolean actionGetPositionInfo(Action action) {
		int pos = mCurrentMP.getCurrentPosition();
		setArgumentValue(action, "InstanceID", "0");
		setRelatedArgument(action, "Track", "CurrentTrack");
		setRelatedArgument(action, "TrackDuration", "CurrentTrackDuration");
		setRelatedArgument(action, "TrackMetaData", "CurrentTrackMetaData");
		setRelatedArgument(action, "TrackURI", "CurrentTrackURI");
		setArgumentValue(action, "RelTime", UpnpUtil.ms2upnp(pos));
		setRelatedArgument(action, "AbsTime", "AbsoluteTimePosition");
		setRelatedArgument(action, "RelCount", "RelativeCounterPosition");
		setRelatedArgument(action, "AbsCount", "AbsoluteCounterPosition");
		return true;
	}
	
	public boolean actionGetProtocolInfo(Action action) {
		setRelatedArgument(action, "Source", "SourceProtocolInfo");
		setRelatedArgument(action, "Sink", "SinkProtocolInfo");
		return true;
	}
	
	public boolean actionGetTransportInfo(Action action) {
		setRelatedArgument(action, "CurrentTransportState", "TransportState");
		setRelatedArgument(action, "CurrentTransportStatus", "TransportStatus");
		setRelatedArgument(action, "CurrentSpeed", "TransportPlaySpeed");
		return true;
	}

	public boolean actionGetTransportSettings(Action action) {
		setRelatedArgument(action, "PlayMode", "CurrentPlayMode");
		setRelatedArgument(action, "RecQualityMode", "CurrentRecordQualityMode");
		return true;
	}
	
	public boolean actionGetVolume(Action action) {
		setRelatedArgument(action, "CurrentVolume", "Volume");
		return true;
	}
	
	public boolean actionListPresets(Action action) {
		setRelatedArgument(action, "CurrentPresetNameList", "PresetNameList");
		return true;
	}
	
	public boolean actionSelectPreset(Action action) {
		return true;
	}

	public boolean actionNext(Action action) {
		Log.v(TAG, "Next called");
		return true;
	}

	public boolean actionPlay(Action action) {
		// Only a paused transport is resumed here; from other states playback begins when
		// SetAVTransportURI prepares a track.
		if (getStateVariable("TransportState").getValue().equals("PAUSED_PLAYBACK")) {
			playCmd();
		}
		return true;
	}

	public boolean actionPause(Action action) {
		pauseCmd();
		return true;
	}

	public boolean actionPrevious(Action action) {
		Log.v(TAG, "Next called");
		return true;
	}

	public boolean actionSeek(Action action) {
		// The Target argument is converted from a UPnP time string to milliseconds for seekTo.
		String pos = action.getArgument("Target").getValue();
		seekTo(UpnpUtil.upnp2ms(pos));
		return true;
	}

	public boolean actionSetAVTransportURI(Action action) {
		Log.v(TAG, "SetAVTransportURI called");
		String metaData = action.getArgument("CurrentURIMetaData").getValue();
		Log.v(TAG, "metaData: " + metaData);
		// The DIDL metadata is parsed into an item. Resources are then chosen by prepareUrl inside
		// setDataSource, like a local request.
		MediaObject item = new MediaObject(metaData);
		// metadata without a resource plays the URI argument
		if (item.emptyRes()) item.setRes(action.getArgument("CurrentURI").getValue());
		setDataSource(item);
		return true;
	}

	public boolean actionSetNextAVTransportURI(Action action) {
		Log.v(TAG, "SetNextAVTransportURI called");
		String metaData = action.getArgument("NextURIMetaData").getValue();
		Log.v(TAG, "metaData: " + metaData);
		MediaObject item = new MediaObject(metaData);
		// Bypasses the mUpnpRunning check in setNextDataSource, since this path is the remote
		// controller's own prefetch request. The result is ignored, so the action reports success
		// even when nothing was prefetched.
		setNextDataSourceI(item);
		return true;
	}
	
	public boolean actionSetPlayMode(Action action) {
		return false;
	}

	public boolean actionSetVolume(Action action) {
		String volume = action.getArgument("DesiredVolume").getValue();
		Log.v(TAG, "SetVolume to " + volume);
		// The player volume uses the parsed number with 50 as the fallback given to toInt, while
		// the state variable is set to the raw argument string.
		setVolume(Util.toInt(volume, 50));
		notifyEvent("Volume", volume);
		flushEvents();
		return true;
	}

	public boolean actionStop(Action action) {
		stopCmd();
		Log.v(TAG, "Stop called");
		return true;
	}
	@Override
	public void deviceEventNewSubscriptionRecieved(Service service, SubscriptionRequest subReq) {
		// toggle eventing on LastChange before handing the new subscription to the base class
		StateVariable lastChange = service.getStateVariable(LAST_CHANGE);
		// Services without a LastChange variable go straight to the base-class handling.
		if (lastChange != null) {
			lastChange.setSendEvents(false);
			lastChange.setSendEvents(true);
		}
		super.deviceEventNewSubscriptionRecieved(service, subReq);
	}

	@Override
	public void setPlayingFlag(boolean flag) {
		if (mPlayingFlag != flag)
			mPlayingFlag = flag;
	}

	@Override
	public boolean isPlayingFlag() {
		return mPlayingFlag;
	}
	@Override
	public String getRendererModelName() {
		return "Sample Renderer";
	}
	@Override
	public String getRendererModelURL() {
		return "http://www.renderer-vendor.example";
	}

    /**
     * Kept and returned by setPlayingFlag and isPlayingFlag only; no player callback here changes
     * it.
     */
    private boolean mPlayingFlag = false;

	@Override
	public String getCyberRemoteStatus() {
		return "";
	}

	@Override
	public String getCyberRemotePositions() {
		return "";
	}

	@Override
	public String getCyberCurrnetData() {
		return "";
	}

}
