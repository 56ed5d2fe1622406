/*
 * Controls a UPnP AV media renderer through the CyberGarage library by wrapping a discovered
 * Device and sending AVTransport and RenderingControl actions (SetAVTransportURI, Play, Pause,
 * Seek, Stop, GetVolume/SetVolume, GetPositionInfo) via the inherited postControlAction. Values
 * from events and polling pass through changeState into the shared mState map, and selected
 * transport and track changes are forwarded to the Silanoid app through onRendererEvent.
 * setDataSource picks a resource URI, posts it with retries on HTTP 408 and then starts playback.
 * For local /sdcard files it first matches against the sink protocol list that getSinkInfo fetches
 * lazily. Position polling runs on throwaway threads gated by a one-permit semaphore.
 */
package com.dalravel.upnpctrl;

import android.os.SystemClock;
import android.view.ContextMenu;

import com.dalravel.upnputil.CyberDevice;
import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnPStatus;

public class CyberRenderer extends CyberDevice implements UpnpDeviceIfc, RendererIfc{
	private static final boolean INHIBIT_SEEK = false;
	private static final String TAG = "CyberRenderer";
	/**
	 * setDataSource tests retryCount-- < 0, so 4 allows up to five SetAVTransportURI posts: the
	 * counter passes at 4, 3, 2, 1 and 0 and stops at -1.
	 */
	private static final int ACTION_RETRIES = 4;
	public static final String U_FLAG_1 = "com ";
	private static final int volumeInc = 5;

	private static final String[] SUPPORTED_SERVICES = {
		"urn:schemas-upnp-org:service:ConnectionManager",
		"urn:schemas-upnp-org:service:RenderingControl",
		"urn:schemas-upnp-org:service:AVTransport"
	};

	private static final String[] SUBSCRIBER_SERVICES = {
		"urn:schemas-upnp-org:service:AVTransport",
		"urn:schemas-upnp-org:service:RenderingControl"
	};


	private Silanoid mApp;

	private boolean mPlayingFlag = false;
	/**
	 * Sent as the InstanceID argument of every action this class posts.
	 */
	private String mConnectionID = "0";
	/**
	 * Stays null until the first getSinkInfo call, which fills it through getProtocolInfo.
	 */
	private String[] mSinkInfo = null;
	/**
	 * Holds one permit, and the pollers use tryAcquire. A poll started while another is running
	 * does nothing instead of queuing.
	 */
	private Semaphore mGetCurrentPosition;
	private int mSeekable = -1;
	private MediaObject mCurrentItem = null;
	/**
	 * Set after setDataSource's retry loop ends by success or by a non-408 failure; the
	 * exhausted-retry path returns before setting it.
	 */
	private boolean mBufferFlag = false;
	private boolean mNextDataSource = false;


	@Override
	public boolean contextItemSelected(int index, int sel) {
		// Only CTXT_PRESENT is handled, by opening the presentation URL; any other index returns
		// false.
		boolean ret = false;
		switch (index) {
			case Silanoid.CTXT_PRESENT:
				mApp.view(getPresentationURL());
				ret = true;
				break;
		}
		return ret;
	}

	@Override
	public void createContextMenu(int sel, ContextMenu cmenu) {
		String st = getPresentationURL();
		// The presentation menu entry is offered only when the device reports a non-empty
		// presentation URL.
		if (!st.equals("")) {
			cmenu.add(0,Silanoid.CTXT_PRESENT,0,R.string.presentation);
		}
	}

	@Override
	public int deviceType() {
		return DeviceIfc.RENDERER;
	}

	@Override
	public void release () {
	}

	CyberRenderer(Silanoid app,Device dev) {
		// The app's control point is cast to CyberCtrlPoint for the CyberDevice base.
		super(dev, (CyberCtrlPoint) app.getUpnpCtrl());
		mApp = app;
		mGetCurrentPosition = new Semaphore(1);
		pruneServices(SUPPORTED_SERVICES);
		mSeekable = -1;
	}

	public boolean isPlaying () {
		// True only when the last stored TransportState is exactly "PLAYING".
		return getStateValue("TransportState").equals("PLAYING");
	}

	public boolean isSeekable() {
		// Returns false, so the resume-position seeks in setDataSource never run.
		return false;
	}

	protected void changeState(String variable, String value) {
		// Stores a value only when it differs from the old one. AVTransportURI is reported only
		// when a previous value existed, so its first assignment is silent. The listed track and
		// transport variables are reported on every change, and any other variable is stored
		// without notifying the app.
		String oldval = getStateValue(variable);
		if (!value.equals(oldval)) {
			synchronized (mState) {
				mState.put(variable,value);
			}
			if (variable.equals("AVTransportURI") && oldval != null) {
				mApp.onRendererEvent(this,variable,value);
			} else if (variable.equals("CurrentTrack") ||
					variable.equals("CurrentTrackDuration") ||
					variable.equals("CurrentTrackMetaData") ||
					variable.equals("RelativeTimePosition") ||
					variable.equals("Track") ||
					variable.equals("TransportState") ||
					variable.equals("TransportStatus")) {
				mApp.onRendererEvent(this,variable,value);
			}
		}
	}

	//  getProtocolInfo ///////////////////////////////////////////////////////

	protected void getProtocolInfo() {
		// Wildcard default, so callers still get a usable pattern list if GetProtocolInfo fails.
		mSinkInfo = new String[1];
		mSinkInfo[0] = "http-get:.*:.*";
		Action act = getAction("GetProtocolInfo");
		if (postControlAction(act)) {
			// The leading comma makes index 0 an empty slot that the next line overwrites. The -1
			// limit keeps trailing empty entries. Example: Sink "a,b" becomes ["", "a", "b"].
			mSinkInfo = (","+getArgumentValue(act,"Sink")).split(",", -1);
			// A fixed PNG entry goes first, ahead of every entry the renderer reported.
			mSinkInfo[0] = "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
			//  Turn the remaining sink entries into regular expressions
			for (int i = 1; i < mSinkInfo.length; i++) {
				// Example: "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" becomes
				// "http-get:.*:audio/mpeg:dlna.org_pn=mp3", then the fourth field is cut at the
				// last ':' to give "http-get:.*:audio/mpeg:.*".
				mSinkInfo[i] = mSinkInfo[i].toLowerCase().replace("*", ".*");
				int pos_ = mSinkInfo[i].lastIndexOf(':');
				if (pos_ >= 0) {
					mSinkInfo[i] = mSinkInfo[i].substring(0,pos_) + ":.*";
				}
			}
		}
	}

	public String[] getSinkInfo() {
		if (mSinkInfo == null) {
			getProtocolInfo();
		}
		return mSinkInfo;
	}

	//  setDataSource /////////////////////////////////////////////////////////

	public void setDataSource (MediaObject item) {
		//  Retrieve an appropriate resource from the MediaObject
		String uri = "";
		String metadata = "";

		Set<String> unsupported = new TreeSet<String>();
		// Only resources whose path contains "/sdcard" are matched against the sink patterns, and
		// matchRes collects rejected formats into unsupported; any other resource URI is sent
		// unchanged.
		if(item.getRes().indexOf("/sdcard") >= 0) {
			uri = item.matchRes(getSinkInfo(), unsupported, true);
			System.out.println("---> 111 setDataSource res:" + uri);
		}else {
			uri = item.getRes();
			System.out.println("---> 222 setDataSource res:" + uri);
		}

		// An empty URI means no usable resource was found, which leads to the toast branch below.
		if (!uri.equals("")) {
			//  Create the metadata
			metadata = item.getMetaDataString(mDevice.getManufacture(), mDevice.getModelName(), mDevice.getModelNumber());

			mCurrentItem = item;
			int retryCount = ACTION_RETRIES;

			while (true) {
				//  Retries exhausted: give up without marking the buffer
				if (retryCount-- < 0) {
					return;
				}
				//  Create and post the SetAVTransportURI action
				Action act = getAction("SetAVTransportURI");
				setArgumentValue(act, "InstanceID", mConnectionID);
				setArgumentValue(act, "CurrentURI", uri);
				setArgumentValue(act, "CurrentURIMetaData",metadata);
				act.print();

				if (postControlAction(act)) {
					if(mApp.isSync()) {
						// Play is posted as soon as the renderer accepts the URI. Seeking to the
						// saved position also needs a positive offset and isSeekable.
						playCmd();
						if (item.hasLastPlaybackPosition() && isSeekable()) {
							long msOffset = UpnpUtil.upnp2ms(item.getLastPlaybackPosition());
							if (msOffset > 0){
								seekTo(msOffset);
							}
						}
					} else {
						playCmd();
						if (item.hasLastPlaybackPosition() && isSeekable()) {
							long msOffset = UpnpUtil.upnp2ms(item.getLastPlaybackPosition());
							if (msOffset > 0){
								seekTo(msOffset);
							}
						}
					}

					break;  //  Done!
				} else if (getStatusCode(act) == 408) {
					Log.v(TAG,"__ fail retry SetAVTransport " + retryCount);
				} else {
					break;
				}
			}

			mBufferFlag = true;
		} else {
			if (unsupported.size() != 0) {
				// Rejected formats are joined into one space-separated string for the toast; with
				// none recorded, a plain no-resource message is shown.
				String msg = "";
				for (String mime : unsupported) {
					msg += " " + mime;
				}
				mApp.toast (R.string.noformat_msg1,msg,true);
			} else {
				mApp.toast (R.string.noresource_msg);
			}
		}
	}

	public boolean setNextDataSource (MediaObject item) {
		// True only if the item is prefetchable, the device offers SetNextAVTransportURI, a URI is
		// found and the post succeeds.
		boolean ret = false;

		Set<String> unsupported = new TreeSet<String>();
		if (item != null && item.isPrefetchable()) {
			Action act = getAction("SetNextAVTransportURI");
			if (act != null) {
				String uri = "";
				// This generic metadata is only logged; before posting it is replaced by metadata
				// built for this device's manufacturer and model.
				String metadata = item.getMetaDataString();

				String localName = item.getTitle();

				if(item.getRes().indexOf("/sdcard") >= 0) {
					uri = item.matchRes(getSinkInfo(), unsupported, true);
				}else {
					uri = item.getRes();
				}
				
				if (uri.equals("")) {
					mApp.toast(R.string.noformat1,item.getTitle());
				} else {
					Log.v(TAG, "setNextDataSource " + localName);
					Log.v(TAG, "URI: " + uri);
					Log.v(TAG, "URImetaData: " + metadata);
					setArgumentValue(act, "InstanceID", mConnectionID);
					setArgumentValue(act, "NextURI", uri);
					if (item != null) {
						metadata = item.getMetaDataString(mDevice.getManufacture(), mDevice.getModelName(), mDevice.getModelNumber());
					}
					setArgumentValue(act, "NextURIMetaData", metadata);
					ret = postControlAction(act);
				}
			}
		}
		return ret;
	}


	/**
	 * Starts a new thread on each call. With full set it also fetches TransportState and
	 * TransportStatus before RelTime and Track. All results go through changeState, so only real
	 * changes reach the app.
	 */
	public void getCurrentPosition(final boolean full) {
		Log.v(TAG,"GetPositionInfo (trial)");

		Thread thr = new Thread (new Runnable () {
			public void run() {
				if(mGetCurrentPosition.tryAcquire()) {
					if (full) {
						Action actcp = getAction("GetTransportInfo");
						setArgumentValue(actcp,"InstanceID", mConnectionID);
						if (postControlAction(actcp)) {
							changeState("TransportState",getArgumentValue(actcp,"CurrentTransportState"));
							changeState("TransportStatus",getArgumentValue(actcp,"CurrentTransportStatus"));
						}
					}
					Action actpi = getAction("GetPositionInfo");
					setArgumentValue(actpi,"InstanceID", mConnectionID);
					if (postControlAction(actpi)) {
						changeState("RelativeTimePosition",getArgumentValue(actpi,"RelTime"));
						changeState("Track",getArgumentValue(actpi,"Track"));
					}

					mGetCurrentPosition.release();
				}
			}
		});
		thr.start();
	}

	/**
	 * The renderer argument is not used; otherwise this behaves like the one-argument overload.
	 */
	public void getCurrentPosition(final boolean full, final RendererIfc renderer) {
		Thread thr = new Thread (new Runnable () {
			public void run() {
				if(mGetCurrentPosition.tryAcquire()) {
					if (full) {
						Action actcp = getAction("GetTransportInfo");
						setArgumentValue(actcp,"InstanceID", mConnectionID);
						if (postControlAction(actcp)) {
							changeState("TransportState",getArgumentValue(actcp,"CurrentTransportState"));
							changeState("TransportStatus",getArgumentValue(actcp,"CurrentTransportStatus"));
						}
					}
					Action actpi = getAction("GetPositionInfo");
					setArgumentValue(actpi,"InstanceID", mConnectionID);
					if (postControlAction(actpi)) {
						changeState("RelativeTimePosition",getArgumentValue(actpi,"RelTime"));
						changeState("Track",getArgumentValue(actpi,"Track"));
					}
					// Released only inside the acquired branch, so a skipped poll never frees a
					// permit it does not hold.
					mGetCurrentPosition.release();
				}
			}
		});
		thr.start();
	}

	//  Playing ///////////////////////////////////////////////////////////////

	public void playCmd() {
		Action act = getAction("Play");
		setArgumentValue(act,"InstanceID",mConnectionID);
		setArgumentValue(act,"Speed","1");
		// The app is marked as playing before Play is posted, whatever the post result.
		mApp.setCyberRendererPlaying(this, true);
		System.out.println("--- cyberRenderer playCmd!!!");
		postControlAction(act);
	}

	public void pauseCmd () {
		Action act = getAction("Pause");
		setArgumentValue(act,"InstanceID",mConnectionID);
		postControlAction(act);
		// After a 100 ms pause the Volume state variable is read and, if positive, sent back to
		// the device with SetVolume.
		SystemClock.sleep(100);
		String remoteVolume = queryStateVariable("Volume");
		if(!remoteVolume.equals("")){
			int realVolume = Integer.valueOf(remoteVolume);
			if(realVolume > 0) {
				setRemoteVolume(realVolume);
			}
		}
	}

	public void seekTo (long msec) {
		Action act = getAction("Seek");
		setArgumentValue(act,"InstanceID",mConnectionID);
		setArgumentValue(act,"Unit","REL_TIME");
		// The target comes from UpnpUtil.ms2upnp, in relative time. A failed seek has no effect on
		// this object's state.
		setArgumentValue(act,"Target",UpnpUtil.ms2upnp(msec));
		
		if (!postControlAction(act,true)) {        	// Inhibit control point error display
			if (!INHIBIT_SEEK) {
			}
		} else {
		}
	}

	public void stopCmd() {
		Action act = getAction("Stop");
		setArgumentValue(act,"InstanceID",mConnectionID);
		mApp.setCyberRendererPlaying(this, false);
		postControlAction(act);
	}

	//  Evented state management ///////////////////////////////////////////////
	public void subscribe() {
		// Seeds a default so a TransportState exists before any event arrives. The method then
		// subscribes and runs one poll without transport info.
		mState.put("TransportState","STOPPED");   // Default
		subscribeServices(SUBSCRIBER_SERVICES);
		getCurrentPosition(false);
	}

	//  Internal state management /////////////////////////////////////////////
	public void unpauseCmd() {
		playCmd();
	}

	protected void waitForInitialEvent() {
		// With evptTimeout fixed at 10 the error branch is not reached. A missing TransportState
		// gets a single 200 ms sleep, with no recheck.
		int evptTimeout = 10;
		if (evptTimeout > 0) {
			if (getStateValue("TransportState") == null) {
				Log.v(TAG,"wait for event");
				try {
					SystemClock.sleep(200);
				} catch (Exception e) {}
			}
		} else {
			error(new UPnPStatus(500,"No Subscription"));
		}
	}

	protected void error(UPnPStatus err) {
		super.error(err);
	}

	protected void error(UPnPStatus err,UPnPStatus app) {
		super.error(err,app);
	}

	@Override
	public int getRemoteVolume() {
		// Combines two readings: the Volume state variable (0 if it can't be parsed) and the
		// GetVolume action (50 on failure). Example: state 30 and action 20 sends SetVolume 30 and
		// returns 30; state 0 and action 45 returns 45.
		int realVolume = 0;
		try {
			realVolume = Integer.valueOf(queryStateVariable("Volume"));
			System.out.println("----- volume :" + realVolume);
		}catch (Exception e){
			System.out.println("----- error volume :" + realVolume);
		}

		int temp = getCyberRemoteVolume();
		System.out.println("----- vol :" + temp);
		if(realVolume > temp) {
			setRemoteVolume(realVolume);
		}else if(realVolume == temp) {
		}else {
			realVolume = temp;
		}
		return realVolume;
	}
	
	public int getCyberRemoteVolume() {
		Action act = getAction("GetVolume");
		setArgumentValue(act,"InstanceID",mConnectionID);
		setArgumentValue(act,"Channel","Master");
		if (postControlAction(act)) {
			String val = getArgumentValue(act,"CurrentVolume");
			if (!val.equals("")) {
				return Integer.valueOf(val);
			}
		}

		// Fallback when GetVolume fails or returns an empty value.
		return 50;
	}
	
	public String getCyberRemoteStatus() {
		Action act = getAction("GetTransportInfo");
		setArgumentValue(act,"InstanceID",mConnectionID);
		setArgumentValue(act,"Channel","Master");
		if (postControlAction(act)) {
			return getArgumentValue(act,"CurrentTransportState");
		}

		return "";
	}
	
	public String getCyberCurrnetData() {
		Action act = getAction("GetPositionInfo");
		setArgumentValue(act,"InstanceID",mConnectionID);
		if (postControlAction(act)) {
			// Returns the renderer's TrackMetaData string, or "" when the action fails.
			return getArgumentValue(act,"TrackMetaData");
		}

		return "";
	}
	
	@Override
	public String getCyberRemotePositions() {
		Action act = getAction("GetPositionInfo");
		setArgumentValue(act,"InstanceID",mConnectionID);
		setArgumentValue(act,"Channel","Master");
		if (postControlAction(act)) {
			return getArgumentValue(act, "TrackMetaData");
		}

		return "";
	}
	
	private int getSpVolume(int i) {
		int spVolume;
		// Example: 1 to 89 gain 10 (89 gives 99), 90 to 99 round odd values down (95 gives 94),
		// and anything else is returned unchanged.
		if(i > 0 && i <= 89) {
			spVolume = i + 10;
		}else if(i >= 90 && i < 100 ) {
			spVolume = i % 2 == 1 ? i - 1 : i;
		}else {
			spVolume = i;
		}
		return spVolume;
		
	}
	
	@Override
	public void setRemoteVolume (int i) {
		System.out.println("--- CyberRenderer setRemoteVolume :" + i);
		// The requested level goes to SetVolume unchanged, and the post result is not checked.
		int spVolume = i;
		System.out.println("--- CyberRenderer spVolume :" + spVolume);
		Action act = getAction("SetVolume");
		setArgumentValue(act,"InstanceID",mConnectionID);
		setArgumentValue(act,"Channel","Master");
		setArgumentValue(act,"DesiredVolume","" + spVolume);
		postControlAction(act);
	}
	
	@Override
	public void setVolume(int i) {
		// Only logs; the local volume is not stored or sent.
		Log.v(TAG,"setVolume: is use i = " + i);
	}
	
	@Override
	public int getVolume() {
		Log.v(TAG,"getVolume: is use");
		// Always -1; real levels come from getRemoteVolume.
		return -1;
	}

	@Override
	public void setPlayingFlag(boolean flag) {
		// Changes only the local flag; nothing is sent to the renderer.
		if (mPlayingFlag != flag){
			mPlayingFlag = flag;
		}
	}

	@Override
	public boolean isPlayingFlag() {
		return mPlayingFlag;
	}

	public MediaObject getCurrentItem() {
		return mCurrentItem;
	}
	
	@Override
	public String getRendererModelName() {
		// Read directly from the wrapped device description.
		return mDevice.getModelName();
	}
	
	@Override
	public String getRendererModelURL() {
		return mDevice.getModelURL();
	}

}
