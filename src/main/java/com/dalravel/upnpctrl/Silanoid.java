/*
 * Runs the main screen of a UPnP media controller: it builds the player, browser and playlist
 * views, registers the built-in local renderer, opens a control point on a random port and applies
 * the stored preferences. Devices found or lost on other threads arrive through addUpnpDevice and
 * removeDevice. Their changes are moved onto the UI thread and kept in mDeviceMap, keyed by UDN,
 * from which the server and renderer lists are rebuilt and handed to MediaBrowser and PlayList.
 * Clicks, keys, menus and context menus are routed to Player, MediaBrowser or PlayList. Other
 * classes reach the running instance through the static field app.
 */
package com.dalravel.upnpctrl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalravel.upnpctrl.gui.ProgressingDialog;
import com.dalravel.upnpctrl.gui.VolumeControl;
import com.dalravel.upnputil.CyberDevice;
import com.dalravel.util.Apply;
import com.dalravel.util.BitmapCache;
import com.dalravel.util.Log;
import com.dalravel.util.ShakeListener;
import com.dalravel.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The activity is its own click and long-click listener, so setupGui can register it on every
 * toolbar ImageButton, and onClick and onLongClick then tell the buttons apart by view id.
 */
public class Silanoid extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Created in onCreate and used by the sleep menu, the sleep dialogs and onPreferencesChanged.
	 * onDestroy releases it and sets it to null, so the null check there stops a second release.
	 */
	private WakeManager mWakeManager;

	private static final String TAG = "Silanoid";

	/**
	 * Build switches read once when the class loads; the feature flags below are computed from
	 * PRIVATE_MODE and DEXATEK_MODE at that moment.
	 */
	public static boolean PRIVATE_MODE = false;

	public static boolean TEST_MODE = false;

	public static boolean CYBER_MODE = true;
	public static boolean DEXATEK_MODE = true;
	public static boolean FREE_MODE = false;

	public static boolean HOME_STOP = false;

	public static boolean VERSON_11 = false;

	/**
	 * Each flag is a constant expression fixed at class load, so assigning PRIVATE_MODE later at
	 * run time does not change it. onCreate writes these flags into the preferences on every
	 * start, so whatever value a settings screen stored for those keys is overwritten.
	 */
	public static boolean ROKU_RADIO = true && PRIVATE_MODE;//Disabled
	public static boolean LAST_FM = true && PRIVATE_MODE;
	public static boolean LIBRE_FM = false;
	/**
	 * Java binds && tighter than ||, so this reads as (true && PRIVATE_MODE) || DEXATEK_MODE; with
	 * PRIVATE_MODE false and DEXATEK_MODE true the result is true.
	 */
	public static boolean SHOUT_CAST = true && PRIVATE_MODE || DEXATEK_MODE;
	public static boolean RADIO_TIME = true && PRIVATE_MODE;//Disabled
	public static boolean TUNEIN_RADIO = true && PRIVATE_MODE || DEXATEK_MODE;
	public static boolean AUPEO = true && PRIVATE_MODE || DEXATEK_MODE;
	public static boolean CLING_MODE =  false;
	
	private static GregorianCalendar mExpirationDate = new GregorianCalendar(
			2011, 7, 16);

	private Notification mNotification = null;
	private NotificationManager mNotificationManager;

	/**
	 * Set as the very first step of onCreate, so code that runs later, such as getSerial, editItem
	 * and the TuneIn helpers, can use it in place of this.
	 */
	public static Silanoid app = null;

	/**
	 * Stays null when the upnp_server_enabled preference is off, when the Cling branch is taken,
	 * or when all five port attempts in onCreate fail. addCyberDevice, the search menu item and
	 * onDestroy all check it for null first.
	 */
	public UpnpCtrlPointIfc mCtrlPoint;
	private RendererIfc mRenderer = null; // local media renderer
	private boolean mRendererEnabled = false;
	/**
	 * Holds UDNs that discovery should skip; onCreate adds the built-in renderer's UDN so that it
	 * is not also picked up as a network renderer. Other classes read it through getUpnpBlacklist.
	 */
	private List<String> mUpnpBlacklist = new LinkedList<String>();

	/**
	 * All known devices, servers and renderers alike, keyed by UDN. Because it is a TreeMap, a
	 * device that reports again under the same UDN replaces its old entry instead of appearing
	 * twice. The local media server, when present, is stored under the key UDN_LOCAL_MEDIA_SERVER.
	 */
	private Map<String, MediaObject> mDeviceMap = new TreeMap<String, MediaObject>();

	/**
	 * Set from the bwindow preference in onPreferencesChanged, with 100 as the default when the
	 * preference is unset.
	 */
	public static int requestedCount = 0; // browser window size
	private static int reactionTime = 750; // reaction application needs between
											// consecutive messages to
											// media-renderer

	public static final int CTXT_RAW = 0;
	/**
	 * Menu item ids for context menus. onContextItemSelected handles CTXT_RAW and CTXT_INFO itself
	 * and passes every other id to the browser or to the device of the selected item.
	 */
	public static final int CTXT_INFO = 1;
	public static final int CTXT_DELETE = 2;
	public static final int CTXT_PLAY = 3;
	public static final int CTXT_ADD = 4;
	public static final int CTXT_DOWNLD = 5;
	public static final int CTXT_PRESENT = 6;
	public static final int CTXT_CLONE = 7;
	public static final int CTXT_EDIT = 8;
	public static final int CTXT_REFRESH = 9;
	public static final int CTXT_PLAY_ALL = 10;
	public static final int CTXT_ADD_ALL = 11;
	public static final int CTXT_TOS = 12;
	public static final int CTXT_UPNP_START = 13;
	public static final int CTXT_UPNP_STOP = 14;
	public static final int CTXT_EXPORT = 15;
	public static final int CTXT_IMPORT = 16;
	public static final int CTXT_WEBINFO = 17;
	public static final int CTXT_SALBUM = 18;
	public static final int CTXT_SARTIST = 19;
	public static final int CTXT_ADD_BOOKMARKS_AUPEO = 20;
	public static final int CTXT_ADD_BOOKMARKS_TUNEIN = 21;
	public static final int CTXT_DELETE_BOOKMARKS_TUNEIN = 22;
	public static final int CTXT_REPORT_STREAM = 23;

	private MediaObject mReportObject;
	private MediaObject mAddListObject;
	private MediaQueue mAddRenderers; // the renderers that the renderer dialog lists

	public String mAupeoUserId;
	public static int mTabWidgetHeight = 32;
	public static int mTabWidgetWidth = 100;

	// ----------------------------------------------------
	static final int MAIN_RENDERER_LIST_SCREEN = 1;
	/**
	 * Screen numbers are compared with ViewFlipper.getDisplayedChild in onPrepareOptionsMenu and
	 * fed to showScreen; showScreen handles PLAY_LIST_SCREEN, which is 3, the same way as
	 * BROWSER_SCREEN, which is 0.
	 */
	static final int PLAY_LIST_SCREEN = 3;
	static final int PLAYER_SCREEN = 2;
	static final int BROWSER_SCREEN = 0;
	// ----------------------------------------------------
	private static final int NOTIFY_ID = 1;
	/**
	 * Two separate ids, so the app notification and the UPnP-active notification can be shown and
	 * cancelled on their own.
	 */
	private static final int UPNP_ACTIVE_ID = 2;

	/**
	 * Ids for showDialog. The platform calls onCreateDialog only the first time each id is shown
	 * and then reuses the dialog, so each dialog is built once.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int EXPIRED_DIALOG = 1;
	private static final int FATAL_DIALOG = 2;
	private static final int QUIT_DIALOG = 3;
	private static final int SENDLOG_DIALOG = 4;
	private static final int SLEEPA_DIALOG = 5;
	private static final int SLEEPC_DIALOG = 6;
	private static final int WIFI_DIALOG = 7;

	// ----------------------------------------------------------
	private static final String ANNOUNCE_ACTION = "com.dalravel.upnpctrl.ANNOUNCE";
	/**
	 * Intent extra holding a saved playlist name; onCreate and onNewIntent both load the named
	 * playlist through PlayList.readPlaylist.
	 */
	public static final String EXTRA_PLAYLIST = "com.dalravel.upnpctrl.EXTRA_PLAYLIST";
	// ----------------------------------------------------------
	private static final int PREFERENCES_REQUEST = 1;
	/**
	 * Request codes for startActivityForResult. onActivityResult re-applies the preferences on
	 * PREFERENCES_REQUEST and only logs VIEW_REQUEST.
	 */
	private static final int VIEW_REQUEST = 2;

	public TabHost mTabHost;

	private SharedPreferences mPrefs;

	private Player mPlayer;
	private MediaBrowser mBrowser;
	private PlayList mPlayList;

	private ViewFlipper mViewFlipper;

	private Animation mSlideLeftIn;
	private Animation mSlideLeftOut;
	private Animation mSlideRightIn;
	private Animation mSlideRightOut;

	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;

	private LinearLayout mLastFmLayout;

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private ProgressingDialog mProgressingDialog;

	/**
	 * onFling returns false, so a fling is never consumed here; dispatchTouchEvent therefore
	 * passes such touches on to the views.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	private int mRendererDialogCode;

	private VolumeControl mVolumeControl;

	private ShakeListener mShaker;

	private boolean mScrobbling = false;
	/**
	 * Maps a MIME type to a two-element {package name, activity class name} pair picked in
	 * pickViewer. It is stored in the preferences only while remember_viewers is on.
	 */
	private Map<String, String[]> mViewerCache = new TreeMap<String, String[]>();

	private int mOrientation = 0;

	private boolean SYNC_PLAY = false;

	/**
	 * Allocated in buttonClick with one slot per UPnP renderer, leaving out the built-in
	 * AndroidRenderer.
	 */
	public boolean[] mSelected;

	// ----------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before anything else so that code called later in onCreate, for example
		// getSerial, can already reach the instance through app.
		app = this;

		// In test mode the log level is forced to 10 and the SD log is opened here;
		// onPreferencesChanged keeps level 10 for as long as TEST_MODE is set.
		if (TEST_MODE) {
			Log.level = 10;
			Log.openSDLog("upnplay_log.txt");
		}
	
		// The memory figures are only logged, except lowMemory, which later shows a warning dialog
		// once the GUI exists.
		ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);
		Log.i(
				TAG,
				"availMem: "+
				memInfo.availMem);
		Log.i(
				TAG,
				"lowMemory: "+
				memInfo.lowMemory);
		Log.i(
				TAG,
				"threshold: "+
				memInfo.threshold);


		// The preferences must be loaded first, because the Wi-Fi check, the feature flag writes,
		// addWanServers and onPreferencesChanged all read them.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		mWakeManager = new WakeManager(this);
		
		mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mSlideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		mSlideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		// The detector sees every touch through dispatchTouchEvent, and also through
		// mGestureListener for any view that takes that listener.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};

		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				toast(R.string.shaken);
				mPlayer.randomNext();
			}
		});

		// UPnP is on unless the upnp_server_enabled preference has been turned off.
		boolean upnp_enabled = mPrefs.getBoolean("upnp_server_enabled", true);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// The Wi-Fi warning appears only when not in private mode, UPnP is on, WAN servers are
		// off, and there is either no active network or the active one is not Wi-Fi. Its Cancel
		// button leaves the app running.
		if (!PRIVATE_MODE && upnp_enabled
				&& !mPrefs.getBoolean("wan", false)
				&& (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
			showDialog(WIFI_DIALOG);
		}

		String release = Build.VERSION.RELEASE;
		// Build.VERSION.SDK is the API level as a string; any level above 11 (HONEYCOMB) sets
		// VERSON_11 and installs a StrictMode thread policy that detects disk reads, disk writes
		// and network use on this thread.
		int version = Integer.valueOf(Build.VERSION.SDK);
		if (version > Build.VERSION_CODES.HONEYCOMB) {
			VERSON_11 = true;
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork() // or .detectAll() for all detectable problems
					.build());
		}

		mProgressingDialog = new ProgressingDialog(this);

		mVolumeControl = new VolumeControl(this);

		// The three screen controllers are created before setupGui, because setupGui calls
		// setupGui on each of them.
		mPlayer = new Player(this);
		mBrowser = new MediaBrowser(this);
		mPlayList = new PlayList(this);

		mOrientation = getResources().getConfiguration().orientation;

		setupGui();

		// The build-time flags are written over the stored values on every start, so these
		// preferences always follow the flags.
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putBoolean("lastfm_server_enabled", LAST_FM);
		editor.putBoolean("radiotime_server_enabled", RADIO_TIME);
		editor.putBoolean("rokuradio_server_enabled", ROKU_RADIO);
		editor.putBoolean("shoutcast_server_enabled", SHOUT_CAST);
		editor.putBoolean("tunein_radio_enabled", TUNEIN_RADIO);
		editor.putBoolean("AUPEO_enabled", AUPEO);
		editor.commit();

		// WAN servers go into mDeviceMap first, so the server list built on the next line already
		// includes them.
		addWanServers();

		mBrowser.setServerList(getServerList());

		// Outside FREE_MODE the built-in renderer is registered like any found renderer, and its
		// UDN is blacklisted for discovery. In FREE_MODE mRenderer stays null.
		if (!FREE_MODE) {
			MediaObject mo = AndroidRenderer.create(this);
			mRenderer = (RendererIfc) mo.getDevice();
			mUpnpBlacklist.add(mRenderer.getUDN());
			addRenderer(mo);
		}
		mPlayList.setRendererList(getRendererList());

		if (memInfo.lowMemory) {
			warning(getString(R.string.low_memory_msg));
		}

		// UPNP_FLAG is set before the control point is built and stays true even if every attempt
		// fails.
		if (upnp_enabled) {
			boolean success = false;
			UPNP_FLAG = true;
			String upnplib = mPrefs.getString("upnplib", "Cyber");
									
			// With CLING_MODE false, as initialized, this branch is never taken and a
			// CyberCtrlPoint is always tried.
			if ( CLING_MODE && upnplib.equals("Cling")) {
				success = true;
			} else { // Create CyberLink						
				// Up to five tries, each on a random port from 8100 to 8599 (nextInt(500) gives 0
				// to 499). Any exception moves on to the next try; after five failures mCtrlPoint
				// stays null and the fatal dialog is shown.
				for (int i = 0; i < 5 && !success; i++) {
					int port = new Random().nextInt(500) + 8100;
					try {
						mCtrlPoint = new CyberCtrlPoint(this, port);
						success = true;
					} catch (Exception e) {
					}
				}
			}
			if (!success)
				showDialog(FATAL_DIALOG);
		}

		// Must be set before onPreferencesChanged, because that method may call notify, which
		// posts through this manager.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Applies log level, timeouts, renderer start, notification, cache sizes, wake mode and
		// viewer cache for the first time; onActivityResult calls it again after the settings
		// screen closes.
		onPreferencesChanged();
		if (mPrefs.getBoolean("shaking", false))
			mShaker.resume();
		
		// Runs after app is set at the top of onCreate, since getSerial reads the content resolver
		// through app.
		getSerial();
		
		Bundle bd = getIntent().getExtras();
		// A launcher shortcut (LauncherShortcuts) names a saved playlist to open.
		if (bd != null && bd.getString(EXTRA_PLAYLIST) != null)
			mPlayList.readPlaylist(bd.getString(EXTRA_PLAYLIST));
		
		// When the activity is opened on a file URI, its name is turned into a title to search for
		// on the local media server.
		String stringUri = getIntent().getDataString();
		if (getIntent().getData() != null) {
			String fileName = new File(stringUri).getName();
			try {
				fileName = URLDecoder.decode(fileName, "UTF-8");
				// Example: a URI ending in 01.%20Song.mp3 decodes to "01. Song.mp3", loses its
				// extension at the last dot to give "01. Song", and the cut at the first ". "
				// leaves "Song". A name without a dot keeps its whole text.
				int lastIndex = fileName.lastIndexOf(".");
				CharSequence temp = lastIndex >= 0 ? fileName.subSequence(0, lastIndex) : fileName;
				// getLocalServer returns null if no device is registered under
				// "UDN_LOCAL_MEDIA_SERVER" (pref local_server_enabled off); then nothing is searched.
				LocalMediaServer localServer = getLocalServer();
				
				fileName = temp.toString();
				// strip a leading track number like "01. "
				int index = fileName.indexOf(". ");
				// The cut happens at the first ". " anywhere in the name, not only after a leading
				// number.
				if (index>=0){
					temp = fileName.subSequence(index + 2, fileName.length());
				}
				fileName = temp.toString();
				
				if (localServer != null)
					localServer.searchTitle(fileName);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			
		}
	}

	/**
	 * Logs every installed package with its activities, receivers and services at verbose level.
	 * Each activity is looked up again with GET_META_DATA to log its metadata.
	 */
	public void getSystemCapabilities(){
		PackageManager pm = getPackageManager();
		List<PackageInfo> pkgInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES
					  | PackageManager.GET_RECEIVERS
					  | PackageManager.GET_SERVICES
					 );

		// Log installed packages with their components
		for(int i=0;i<pkgInfos.size();i++){

			PackageInfo pkg = pkgInfos.get(i);
			Log.v(TAG,pkg.toString());
			
			ActivityInfo[] acts = pkg.activities;
			for(int j=0;acts!=null&&j<acts.length;j++){
				Log.v(TAG,acts[j].toString());
				// The try sits inside the loop, so a failed metadata lookup is logged and the loop
				// goes on to the next activity.
				try {
					ActivityInfo act = pm.getActivityInfo(new ComponentName(
							pkg.packageName, acts[j].name),
							PackageManager.GET_META_DATA);
					if (act != null && act.metaData != null) {
						Log.v(TAG, act.metaData.toString());
					}
				}
				catch(Exception e){
					Log.e(TAG,"act",e);
				}

			}
			
			Log.v(TAG,"receivers:");
			ActivityInfo[] recs = pkg.receivers;
			for(int j=0;recs!=null&&j<recs.length;j++){
				Log.v(TAG,recs[j].toString());
			}
			
			Log.v(TAG,"services:");
			ServiceInfo[] srvs = pkg.services;
			for(int j=0;srvs!=null&&j<srvs.length;j++){
				Log.v(TAG,srvs[j].toString());	
			}	
		}
		
	}
	
	// ----------------------------------------------------------
	LocalMediaServer getLocalServer() {
		// Returns null when nothing is registered under UDN_LOCAL_MEDIA_SERVER, so callers such as
		// getRemoteUri and onDestroy must check the result.
		MediaObject obj = mDeviceMap
				.get("UDN_LOCAL_MEDIA_SERVER");
		if (obj == null)
			return null;
		return (LocalMediaServer) obj.getDevice();
	}

	// ----------------------------------------------------------
	protected RendererIfc getRenderer() {
		return mPlayer.getRenderer();
	}

	// ----------------------------------------------------------
	public void addCyberDevice(String location, String udn) {
		// Builds an SSDP search response from the given location and UDN and hands it to the
		// control point as if the device had been found. Without a control point the call does
		// nothing.
		if (mCtrlPoint != null)
			mCtrlPoint.addDevice(CyberDevice.ssdpSearchResponse(location, udn));
	}

	// ----------------------------------------------------------
	public void addRenderer(MediaObject item) {
		// Re-adding the same UDN replaces the map entry. The detected toast is skipped for the
		// built-in AndroidRenderer, since it is added during onCreate and is not a discovery.
		mDeviceMap.put(item.getDevice().getUDN(), item);
		if (item.getDevice().getClass() != AndroidRenderer.class)
			toast(getString(R.string.detected,
					item.getDevice().getFriendlyName()), false);
		// The player loads this renderer's stored playlist and adds it to its renderer map before
		// the playlist screen gets the rebuilt renderer list.
		mPlayer.readPlaylist((RendererIfc) item.getDevice());
		mPlayer.setCreateRendererMap((RendererIfc) item.getDevice());
		mPlayList.setRendererList(getRendererList());
	}

	// ----------------------------------------------------------
	public void addServer(MediaObject item) {
		// The server becomes visible only after the full server list is rebuilt and given to the
		// browser on the next lines.
		mDeviceMap.put(item.getDevice().getUDN(), item);
		Log.v(TAG, "server added: " + item.getDevice().getUDN());

		mBrowser.setServerList(getServerList());
	}

	// ----------------------------------------------------------
	public void addServerItem(MediaObject obj) {
		// The toast formats R.string.added_item1 with the item title; the Object array is passed
		// on as the varargs of toast(int, Object...).
		mPlayList.addItem(obj);
		toast(R.string.added_item1, new Object[] { obj.getTitle() });
	}

	// ----------------------------------------------------------
	public MediaQueue getPlaylistSp(RendererIfc renderer) {
		return mPlayList.getPlaylist(renderer);
	}

	// ----------------------------------------------------------
	public void addServerItems() {
		// Takes the items selected in the browser; an empty selection shows R.string.noitems and
		// leaves the playlist as it is.
		MediaQueue playlist = mBrowser.getPlaylist();
		if (playlist.size() == 0)
			toast(R.string.noitems);
		else {
			mPlayList.addPlaylist(playlist);
			toast(R.string.itemsadded);
		}
	}

	// ----------------------------------------------------------
	public void addAllServerItems() {
		// Same as addServerItems but uses the browser's full list and PlayList.addAllPlaylist.
		MediaQueue playlist = mBrowser.getAllPlaylist();
		if (playlist.size() == 0)
			toast(R.string.noitems);
		else {
			mPlayList.addAllPlaylist(playlist);
			toast(R.string.itemsadded);
		}
	}

	// ----------------------------------------------------------
	public synchronized boolean addUpnpDevice(UpnpDeviceIfc device) {
		// Synchronized, since discovery can report devices from several threads. Only MediaServer
		// and MediaRenderer device types of any version are taken, so true means the type was
		// recognized. The map insert itself happens later on the UI thread.
		boolean added = true;
		String deviceType = device.getDeviceType();
		Log.i(TAG, "adding device type: " + deviceType);

		// Both branches wrap the device in a root MediaObject with id "0", its friendly name and
		// its icon, and give the device that object's metadata before posting.
		if (deviceType.startsWith("urn:schemas-upnp-org:device:MediaServer:")) {
			final MediaObject mo = new MediaObject();
			mo.setDevice(device);
			mo.setTitle(device.getFriendlyName());
			mo.setId("0");
			mo.setAlbumArt(device.getIconURL());
			mo.setUpnpClass("object.device.mediaServer");
			device.setDeviceInfo(mo.getMetaData());

			// addServer touches mDeviceMap and the browser views, so it is posted to the UI thread
			// instead of running on the calling thread.
			runOnUiThread(new Runnable() {
				public void run() {
					addServer(mo);
				}
			});
		} else if (deviceType
				.startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) {
			final MediaObject mo = new MediaObject();
			mo.setDevice(device);
			mo.setTitle(device.getFriendlyName());
			mo.setId("0");
			mo.setAlbumArt(device.getIconURL());
			mo.setUpnpClass("object.device.mediaRenderer");
			device.setDeviceInfo(mo.getMetaData());

			runOnUiThread(new Runnable() {
				public void run() {
					addRenderer(mo);
				}
			});
		} else {
			// Any other device type is not stored, and false tells the caller it was ignored.
			added = false;
		}
		return added;
	}

	// ----------------------------------------------------------
	protected void addWanServers() {
		// Only when the wan preference is on: the stored wans string is split into UDNs and each
		// one becomes a CyberWanServer entry through addServer.
		if (mPrefs.getBoolean("wan", false)) {
			Vector<String> udns = Util.splitString(mPrefs.getString("wans", ""));
			Log.v(TAG, "wan udns: " + mPrefs.getString("wans", ""));
			for (String udn : udns) {
				Log.v(TAG, "add wan: " + udn);
				addServer(CyberWanServer.mediaObject(this, udn));
			}
		}
	}

	// ----------------------------------------------------------
	protected int changeCurrent(int oldIdx, int newIdx) {
		return mPlayList.changeCurrent(oldIdx, newIdx);
	}

	// ----------------------------------------------------------
	public void createCurrentBookmark() {
		mPlayer.createCurrentBookmark();
	};

	// ----------------------------------------------------------
	public void dismissProgress() {
		mProgressingDialog.dismiss();
	}

	// ----------------------------------------------------------
	public void download(MediaObject obj) {
		new Download(this, obj).downloadUrl();
	}

	// ----------------------------------------------------------
	public void edit(int title, int text, String value, EditCallback cb) {
		edit(getString(title), getString(text), value, cb);
	}

	// ----------------------------------------------------------
	public void edit(String title, String text, String value,
			final EditCallback cb) {

		// Shows a dialog with one text field prefilled with value. On OK the text and the dialog
		// are stored in the callback before its run is called; Cancel calls nothing.
		View editView = LayoutInflater.from(this).inflate(R.layout.text_edit,
				null);

		TextView editTitle = (TextView) editView
				.findViewById(R.id.textEditTitle);
		final EditText editText = (EditText) editView
				.findViewById(R.id.textEditEdit);

		editTitle.setText(text);
		editText.setText(value);
		// The whole initial value is selected, so typing replaces it; value must not be null, as
		// its length is read here.
		editText.setSelection(0, value.length());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon_s);
		builder.setView(editView);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int button) {
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						cb.mDialog = dialog;
						cb.mEditValue = editText.getText().toString();
						cb.run();
					}
				});

		final AlertDialog alert = builder.create();
		// When the field gains focus, the soft keyboard is forced visible for this dialog's
		// window.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					alert.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		alert.show();
	}

	// ----------------------------------------------------------
	public void tuneInRegisterEdit(final AuthCallback cb) {
		tuneInRegisterEdit1(cb);
	}

	// ----------------------------------------------------------
	public static String mCountryId;

	/**
	 * Builds a registration form with a country spinner filled from TuneInRadio.getCountryData. On
	 * OK it copies the user name, password, email, city and the chosen country id into the
	 * callback and calls run.
	 */
	public void tuneInRegisterEdit1(final AuthCallback cb) {
		View editView = LayoutInflater.from(this).inflate(
				R.layout.tunein_login, null);

		final EditText idEdit = (EditText) editView.findViewById(R.id.idEdit);
		final EditText pwEdit = (EditText) editView.findViewById(R.id.pwEdit);
		final EditText emailEdit = (EditText) editView
				.findViewById(R.id.emailEdit);
		final EditText cityEdit = (EditText) editView.findViewById(R.id.cityEdit);

		final Spinner countryEdit = (Spinner) editView
				.findViewById(R.id.countryEdit);


		TuneInRadio radio = new TuneInRadio(app);
		MediaQueue queue = radio.getCountryData();
		CharSequence[] nameSeq = new CharSequence[queue.size()];
		CharSequence[] idSeq = new CharSequence[queue.size()];

		// Names and guide ids are kept in two parallel arrays, so spinner position i shows
		// nameSeq[i] and maps to idSeq[i].
		for (int i = 0; i < queue.size(); i++) {
			MediaObject obj = queue.get(i);
			String text = obj.getMetaData("CountryName");
			String guideId = obj.getMetaData("guide_id");

			nameSeq[i] = text;
			idSeq[i] = guideId;

		}
		final CharSequence[] CountryId = idSeq;
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, nameSeq);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryEdit.setAdapter(adapter);
		// The selection is written to the static mCountryId, which the OK handler copies into the
		// callback; it stays at its last value until the spinner reports a selection.
		countryEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mCountryId = CountryId[position].toString();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(" ");
		builder.setIcon(R.drawable.tunein_logo);
		builder.setView(editView);

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int button) {
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						cb.mDialog = dialog;
						cb.mUserName = idEdit.getText().toString();
						cb.mPassword = pwEdit.getText().toString();
						cb.mEmail = emailEdit.getText().toString();
						cb.mCity = cityEdit.getText().toString();
						cb.mCountryId = mCountryId;

						cb.run();
					}
				});

		builder.show();
		// builder.show does not wait for the dialog to close, so the radio is released while the
		// form is still open; the dialog only uses the arrays captured above.
		radio.release();
	}

	// ----------------------------------------------------------
	public void tuneInLoginEdit(int title, int idTitle, String idValue,
			int pwTitle, String pwValue, final AuthCallback cb) {
		tuneInLoginEdit(getString(title), getString(idTitle), idValue,
				getString(pwTitle), pwValue, cb);
	}

	/**
	 * Same two-field form as authEdit, but shown with the TuneIn logo and a blank title instead of
	 * the given title and the app icon.
	 */
	public void tuneInLoginEdit(String title, String idTitle, String idValue,
			String pwTitle, String pwValue, final AuthCallback cb) {

		View editView = LayoutInflater.from(this).inflate(R.layout.auth_edit,
				null);

		TextView idEditTitle = (TextView) editView
				.findViewById(R.id.idEditTitle);
		final EditText idEditEdit = (EditText) editView
				.findViewById(R.id.idEditEdit);
		TextView pwEditTitle = (TextView) editView
				.findViewById(R.id.pwEditTitle);
		final EditText pwEditEdit = (EditText) editView
				.findViewById(R.id.pwEditEdit);

		idEditTitle.setText(idTitle);
		idEditEdit.setText(idValue);
		pwEditTitle.setText(pwTitle);
		pwEditEdit.setText(pwValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(" ");
		builder.setIcon(R.drawable.tunein_logo);
		builder.setView(editView);

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int button) {
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						cb.mDialog = dialog;
						cb.mIdValue = idEditEdit.getText().toString();
						cb.mPwValue = pwEditEdit.getText().toString();
						cb.run();
					}
				});

		builder.show();
	}

	// ----------------------------------------------------------
	public void authEdit(int title, int idTitle, String idValue, int pwTitle,
			String pwValue, final AuthCallback cb) {
		authEdit(getString(title), getString(idTitle), idValue,
				getString(pwTitle), pwValue, cb);
	}

	// ----------------------------------------------------------
	public void authEdit(String title, String idTitle, String idValue,
			String pwTitle, String pwValue, final AuthCallback cb) {

		// Two labelled fields prefilled with the given id and password; OK copies both texts and
		// the dialog into the callback and calls run.
		View editView = LayoutInflater.from(this).inflate(R.layout.auth_edit,
				null);

		TextView idEditTitle = (TextView) editView
				.findViewById(R.id.idEditTitle);
		final EditText idEditEdit = (EditText) editView
				.findViewById(R.id.idEditEdit);
		TextView pwEditTitle = (TextView) editView
				.findViewById(R.id.pwEditTitle);
		final EditText pwEditEdit = (EditText) editView
				.findViewById(R.id.pwEditEdit);

		idEditTitle.setText(idTitle);
		idEditEdit.setText(idValue);
		pwEditTitle.setText(pwTitle);
		pwEditEdit.setText(pwValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon_s);
		builder.setView(editView);

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int button) {
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						cb.mDialog = dialog;
						cb.mIdValue = idEditEdit.getText().toString();
						cb.mPwValue = pwEditEdit.getText().toString();
						cb.run();
					}
				});

		builder.show();
	}

	// ----------------------------------------------------------
	protected void setupGui() {
		// Ids of the toolbar buttons that get this activity as click and long-click listener; ids
		// missing from the layout are skipped by the null check below.
		int viewIds[] = new int[] { R.id.sub1, R.id.shuffle2,

		R.id.add2, R.id.replace2, R.id.love, R.id.ban, R.id.add_all,
				R.id.renderer_btn
				};

		// Portrait is requested here, and onPreferencesChanged requests portrait again each time
		// it runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);

		mViewFlipper = (ViewFlipper) findViewById(R.id.fixed_flipper);

		for (int viewId : viewIds) {
			View view = findViewById(viewId);
			if (view != null) {
				// A view with one of these ids that is not an ImageButton causes a
				// ClassCastException, which is caught; only its class is printed and it gets no
				// listeners.
				try {
					ImageButton btn = (ImageButton) view;
					btn.setOnClickListener(this);
					btn.setOnLongClickListener(this);
				} catch (Exception e) {
					System.out.println("---- view class:"
							+ view.getClass());
				}
			}
		}

		// The content view must be set first, since each controller looks up its own views in the
		// layout inflated above.
		mPlayer.setupGui();
		mBrowser.setupGui();
		mPlayList.setupGui();
	}

	// ----------------------------------------------------------
	public void enableUpnpRenderer(boolean enable) {
		// Acts only when the requested state differs from the current one, so calling it again
		// with the same value does nothing. startUpnp or stopUpnp is named by string through
		// Apply.apply on the local renderer.
		if (enable != mRendererEnabled) {
			if (enable)
				Apply.apply(mRenderer, "startUpnp");
			else
				Apply.apply(mRenderer, "stopUpnp");

			// start_renderer is written only when it differs, so it stays in step with the state
			// chosen here.
			boolean enabled = mPrefs.getBoolean("start_renderer", false);
			if (enable != enabled) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean("start_renderer", enable);
				editor.commit();
			}
			mRendererEnabled = enable;
		}
	}

	public String getAupeoUserId() {
		return mPrefs.getString("aupeo_user_id", "");
	}

	public void aupeoUserIdSave(String userId){
		
		// The new id is written only when the stored value equals the literal "1111"; any other
		// stored id, including the default empty string, is left unchanged.
		if(mPrefs.getString("aupeo_user_id", "").equals("1111")){
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("aupeo_user_id", userId);
			editor.commit();	
		}
	}

	// ----------------------------------------------------------
	public static void execute(Object obj, String method) {
		// Runs the named method and then pads the time to reactionTime before the next command.
		// Example: a call taking 200 ms gives 750 - 200 = 550, so the thread sleeps 550 ms; a call
		// taking 700 ms gives 50, which is under 100, so there is no sleep.
		long millis = System.currentTimeMillis();
		Apply.apply(obj, method);
		// The sleep runs on the caller's thread, which is the UI thread when called from onClick.
		// Because the method is named by string, renaming addServerItems, replaceServerItems,
		// removePlayerItems or shuffle breaks those buttons.
		millis += reactionTime - System.currentTimeMillis();
		if (millis > 100)
			SystemClock.sleep(millis);
	}

	// ----------------------------------------------------------
	public int getCurrentIdx(MediaObject obj) {
		return mPlayList.getCurrentIdx(obj);
	}

	// --------------------------------------------------------
	public int getPlayingIdx() {
		return mPlayer.getPlayingIdx();
	}

	// ----------------------------------------------------------
	public MediaObject getPlaylistItem(int idx) {
		return mPlayer.getPlaylistItem(idx);
	}

	// ----------------------------------------------------------
	public int getPlaylistSize() {
		return mPlayer.getPlaylistSize();
	}

	public int getNewPlaylistSize() {
		return mPlayer.getPlaylistSize();
	}

	// ----------------------------------------------------------
	public int getPlaylistSize(RendererIfc renderer) {
		return mPlayer.getPlaylistSize(renderer);
	}

	public String getRemoteUri(String uri) {
		LocalMediaServer server = getLocalServer();
		// Without a local server the URI is returned unchanged.
		return server != null ? server.getRemoteUri(uri) : uri;
	}

	// ----------------------------------------------------------
	public MediaQueue getRendererList() {
		// Collects every map entry whose device reports RENDERER, the built-in AndroidRenderer
		// included, and sorts the result with MediaQueue.sort.
		MediaQueue list = new MediaQueue();
		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
			MediaObject obj = entry.getValue();
			if (obj.getDevice().deviceType() == DeviceIfc.RENDERER)
				list.add(entry.getValue());
			MediaQueue.sort(list);
		}
		return list;
	}

	// ----------------------------------------------------------
	private MediaQueue getUpnpRendererList() {
		MediaQueue list = new MediaQueue();
		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
			MediaObject obj = entry.getValue();
			// Like getRendererList, but leaves out the built-in AndroidRenderer, so only network
			// renderers are listed.
			if (obj.getDevice().deviceType() == DeviceIfc.RENDERER
					&& obj.getDevice().getClass() != AndroidRenderer.class)
				list.add(entry.getValue());
			MediaQueue.sort(list);
		}
		return list;
	}

	// ----------------------------------------------------------
	public ServerIfc getServer(MediaObject item) {

		// An item without a device is matched to a server by its sil:serverUDN metadata. The found
		// server is stored on the item, so later calls take the fast path; when nothing matches,
		// null is returned.
		ServerIfc server = (ServerIfc) item.getDevice();

		if (server == null) {
			MediaObject it = mDeviceMap.get(item.getMetaData("sil:serverUDN"));

			if (it != null) {
				server = (ServerIfc) it.getDevice();
				item.setDevice(server);
			}
		}
		return server;
	}

	// ----------------------------------------------------------
	private MediaQueue getServerList() {
		// Filters the device map to SERVER devices and sorts them once after the loop.
		MediaQueue list = new MediaQueue();
		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet()) {
			MediaObject obj = entry.getValue();
			if (obj.getDevice().deviceType() == DeviceIfc.SERVER)
				list.add(entry.getValue());
		}
		MediaQueue.sort(list);
		return list;
	}

	// ----------------------------------------------------------
	public MediaObject getServerItem(int position) {
		return mBrowser.getItem(position);
	}

	// ----------------------------------------------------------
	public UpnpCtrlPointIfc getUpnpCtrl() {
		return mCtrlPoint;
	}

	public List<String> getUpnpBlacklist() {
		return mUpnpBlacklist;
	}

	// ----------------------------------------------------------
	protected void infoDialog(MediaObject mo, boolean raw) {

		// A null object shows nothing. The dialog cannot be cancelled with Back; only its OK
		// button closes it.
		if (mo != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View content = LayoutInflater.from(this).inflate(R.layout.info,
					null);
			TextView infoText = (TextView) content.findViewById(R.id.info_text);

			builder.setIcon(R.drawable.icon_s).setTitle(R.string.obj_info)
					.setView(content).setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			// Raw mode shows toRawInfo as plain text; otherwise toInfo is rendered as HTML.
			if (raw)
				infoText.setText(mo.toRawInfo());
			else
				infoText.setText(Html.fromHtml(mo.toInfo(this)));

			builder.show();
		}
	}

	// ----------------------------------------------------------
	public boolean isCreatedDevice(String udn) {
		return mDeviceMap.containsKey(udn);
	}

	// -----------------------------------------------------------
	public boolean isVisible(int screen) {
		// Returns true for any screen number.
		return true;
	}

	// ----------------------------------------------------------
	public void notify(String ticker, String title, String text) {
		// Nothing is posted while the notification preference is off. Each call builds a new
		// notification under NOTIFY_ID, which replaces the one shown before.
		if (mPrefs.getBoolean("notification", true)) {

			int icon = R.drawable.notify;
			long when = System.currentTimeMillis();

			// mNotification records that a notification is up; onPreferencesChanged checks it to
			// decide whether to post or cancel.
			mNotification = new Notification(icon, ticker, when);
			Context context = getApplicationContext();

			Intent nIntent = new Intent(this, Silanoid.class);

			PendingIntent intent = PendingIntent.getActivity(this, 0, nIntent,
					0);
			mNotification.setLatestEventInfo(context, title, text, intent);
			// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user; it goes
			// away through cancel or cancelAll in onDestroy.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		}
	}

	// ----------------------------------------------------------
	public void notifyUpnp(boolean on) {
		// Shows or removes the UPnP-active notification under its own id, apart from the app
		// notification.
		if (on) {
			Notification notification = new Notification(
					R.drawable.upnp_active, "", System.currentTimeMillis());

			Intent intent = new Intent(this, Silanoid.class);
			// Tapping it brings this activity back with ANNOUNCE_ACTION, which onNewIntent answers
			// by calling startUpnp on the local renderer again.
			intent.setAction(ANNOUNCE_ACTION);

			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
					0);
			notification.setLatestEventInfo(this,
					mRenderer == null ? "" : mRenderer.getFriendlyName(),
					getString(R.string.announce), pIntent);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			mNotificationManager.notify(UPNP_ACTIVE_ID, notification);
		} else
			mNotificationManager.cancel(UPNP_ACTIVE_ID);
	}

	// ----------------------------------------------------------
	public void onBackPressed() {
		// With the quitting preference on, which is the default, Back asks for confirmation first;
		// otherwise the activity finishes at once.
		if (mPrefs.getBoolean("quitting", true)) {
			showDialog(QUIT_DIALOG);
		} else {
			finish();
		}
	}

	// ----------------------------------------------------------
	public void onClick(View view) {
		
		System.out.println("--- onClick view.getId : " + view.getId());
		
		// Ids not listed here only log a warning. Add, replace, remove and shuffle go through
		// execute, which also paces messages to the renderer.
		switch (view.getId()) {
		case R.id.add2:
			execute(this, "addServerItems");
			break;
		case R.id.add_all:
			addAllServerItems();
			break;
		case R.id.ban:
			// The ban and love buttons only send a broadcast with a fixed action; whatever listens
			// for it handles the rest.
			Intent i2 = new Intent("fm.last.android.BAN");
			sendBroadcast(i2);
			break;
		case R.id.replace2:
			execute(this, "replaceServerItems");
			break;
		case R.id.media_back:
			mBrowser.cd(-1);
			break;

		// Both home buttons first move the playlist screen to its renderer overview and then slide
		// the flipper, to the next child from the browser and to the previous child from the
		// player.
		case R.id.browser_home_back:
			System.out.println("--- R.id.home_back");
			
			mPlayList.showRendererTop();
			ScreenTo(true);		
			break;
		case R.id.player_home_back:
			System.out.println("--- R.id.player_home_back");
			
			mPlayList.showRendererTop();
			ScreenTo(false);		
			break;
			
		case R.id.player_playlist_btn:
			System.out.println("--- R.id.player_playlist_btn");
			switchPlaylist();			
			break;
		case R.id.love:
			Intent i = new Intent("fm.last.android.LOVE");
			sendBroadcast(i);

			break;
		case R.id.player_edit_btn:
			System.out.println("--- R.id.player_edit_btn");
			
			mPlayer.switchEditMode();
			
			break;
		case R.id.sub1:
			execute(this, "removePlayerItems");
			break;
		case R.id.shuffle2:
			execute(this, "shuffle");
			break;
		default:
			Log.w(TAG, "unknown click");
		}
	}

	private void switchPlaylist(){
		mPlayer.switchPlaylist();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	// ----------------------------------------------------------
	public boolean onContextItemSelected(MenuItem it) {
		// info.targetView is the ListView itself, because onCreateContextMenu puts the clicked
		// view there, so its adapter gives the selected MediaObject.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) it
				.getMenuInfo();
		Adapter adapter = ((ListView) info.targetView)
				.getAdapter();
		MediaObject mo = (MediaObject) adapter.getItem(info.position);

		boolean handled;

		// The raw and info entries work for any list. Other ids on the server list go to the
		// browser first; when the browser declines, or for other lists, the item's device decides,
		// and an item without a device falls back to the platform handler.
		switch (it.getItemId()) {
		case CTXT_RAW:
			infoDialog(mo, true);
			handled = true;
			break;
		case CTXT_INFO:
			infoDialog(mo, false);
			handled = true;
			break;
		default:
			// A true result from the browser returns at once; a false one falls through to the
			// device handling below.
			switch (info.targetView.getId()) {
			case R.id.serverlist: {
				handled = true;
				if (mBrowser.contextItemSelected(it.getItemId(), info.position))
					return handled;
				break;
			}
			}

			DeviceIfc device = mo.getDevice();
			handled = device != null ? device.contextItemSelected(
					it.getItemId(), info.position)
					: super.onContextItemSelected(it);
		}
		return handled;
	}

	// ----------------------------------------------------------
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);

		AdapterView.AdapterContextMenuInfo ainfo = (AdapterView.AdapterContextMenuInfo) info;
		// targetView is replaced by the list view, which onContextItemSelected relies on when it
		// casts targetView to ListView.
		ainfo.targetView = v;

		if (v.getId() == R.id.serverlist)
			mBrowser.createContextMenu(ainfo.position, menu);
		if (v.getId() == R.id.playlist)
			mPlayList.createContextMenu(ainfo.position, menu);

		// Every context menu ends with an info entry; the raw entry is added only in PRIVATE_MODE.
		switch (v.getId()) {
		default:
			menu.add(0, CTXT_INFO, 0, R.string.info);
			if (PRIVATE_MODE == true) {
				menu.add(0, CTXT_RAW, 0, R.string.raw);
			}
			break;
		}
	}

	// ----------------------------------------------------------

	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Returns null for an id not handled below, which the platform treats as no dialog.
		AlertDialog dialog = null;

		switch (id) {
		case ABOUT_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View view = LayoutInflater.from(this).inflate(R.layout.about, null);
			TextView text = (TextView) view.findViewById(R.id.about_text);

			String about = getString(R.string.about_msg);

			text.setText(about);

			builder.setIcon(R.drawable.icon_s).setTitle(R.string.about)
					.setView(view).setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			dialog = builder.create();

			break;

			
		// Any key pressed while this dialog is showing finishes the activity, and so does its quit
		// button; it cannot be cancelled.
		case EXPIRED_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.expired_msg)
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							finish();
							return true;
						}
					}).setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

			dialog = builder.create();
			break;

		case FATAL_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.fatal_msg).setCancelable(false)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

			dialog = builder.create();
			break;

		// The quit dialog can be cancelled; only its quit button finishes the activity.
		case QUIT_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.quit_msg).setCancelable(true)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, null);

			dialog = builder.create();
			break;

		case SENDLOG_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Send Log File to logs@example.com")
					.setCancelable(true)
					.setNeutralButton("Send", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Looks up a launcher intent for the log-sending package; when none is
							// installed, a toast asks the user to install it.
							Intent intent = getPackageManager()
									.getLaunchIntentForPackage(
											"org.l6n.sendlog");

							if (intent == null)
								toast("Install 'SendLog' from the market", true);
							else {
								// The sendlog preference is passed as the intent type and the
								// logfilter preference as the filter extra, with *:S as the
								// default filter.
								intent.setType(mPrefs.getString("sendlog", ""));
								intent.putExtra("filter", mPrefs.getString(
										"logfilter", "*:S"));
								startActivity(intent);
							}
						}
					});

			dialog = builder.create();
			break;
		// The sleep time strings are read once, since the dialog is built once; the index of the
		// tapped entry goes to WakeManager.activateSleep.
		case SLEEPA_DIALOG:
			CharSequence[] items = getResources().getStringArray(
					R.array.sleeptimes);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sleep_activate_msg).setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mWakeManager.activateSleep(id);
						}
					});
			dialog = builder.create();
			break;
		case SLEEPC_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sleep_cancel_msg).setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mWakeManager.cancelSleep();
						}
					});
			dialog = builder.create();
			break;
		case WIFI_DIALOG:

			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.wifi_msg).setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

			dialog = builder.create();
			break;

		}

		return dialog;
	}

	// ----------------------------------------------------------
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	// ----------------------------------------------------------
	public void onDestroy() {
		
		System.out.println("---================== onDestroy !!");
		
		// Shutdown order: wake manager, control point, player, notifications, local server, then
		// every device in the map, the bitmap cache, and last the log file.
		if(mWakeManager!=null){
			mWakeManager.release();
			mWakeManager = null;
		}
		if (mCtrlPoint != null)
			mCtrlPoint.release();
		if (mPlayer != null)
			mPlayer.release();

		// The notification manager is set during onCreate; cancelAll removes both the app
		// notification and the UPnP-active notification.
		mNotificationManager.cancelAll();

		LocalMediaServer server = getLocalServer();
		if (server != null)
			server.release();

		// Every remaining device, servers and renderers alike, is released.
		for (Map.Entry<String, MediaObject> entry : mDeviceMap.entrySet())
			entry.getValue().getDevice().release();

		BitmapCache.clear();

		if (mScrobbling) {
			Intent i = new Intent("fm.last.android.playbackcomplete");
			sendBroadcast(i);
		}

		Log.closeSDLog();
		super.onDestroy();

		Log.i(TAG, "silanoid is destroyed");
	}

	// ----------------------------------------------------------
	protected void onActivityResult(int request, int result, Intent data) {
		// After the settings screen the preferences are applied again. The shake listener is
		// paused here when the shaking preference is off, whereas onCreate only resumes it when
		// the preference is on.
		switch (request) {
		case PREFERENCES_REQUEST:
			onPreferencesChanged();
			// The shake listener follows the "shaking" preference, as onCreate does.
			if (mPrefs.getBoolean("shaking", false))
				mShaker.resume();
			else
				mShaker.pause();
			break;
		case VIEW_REQUEST:
			Log.v(TAG, "onActivitResult: VIEW_REQUEST: " + result
					+ " - " + data);
			break;
		}
	}

	// ----------------------------------------------------------
	public void onEventReceived(String uuid, String sid, long seq,
			String name, String value) {
		// Events for a UDN that is not in the map are dropped.
		if (isCreatedDevice(uuid))
			mDeviceMap.get(uuid).getDevice().eventReceived(name, value);
	}

	// ----------------------------------------------------------
	public boolean onLongClick(View view) {
		boolean handled = true;

		// Long-pressing add or replace toggles the browser's check marks, and long-pressing remove
		// toggles the playlist's; other ids return false so the platform can handle them.
		switch (view.getId()) {
		case R.id.add2:
		case R.id.replace2:
			mBrowser.flipCheck();
			break;
		case R.id.sub1:
			mPlayList.flipCheck();
			break;
		default:
			Log.w(TAG, "unknown long click");
			handled = false;
		}
		return handled;
	}

	// ----------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		 System.out.println("---- onKeyDown keycode:" +
		 keyCode);
   
		// Cases that set nothing return true, so the key is consumed; the others defer to the
		// platform.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;

		// Left and right on the D-pad are consumed and do nothing.
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// consumed
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// A non-negative local volume moves the player's volume seek bar. While the volume
			// overlay is already showing nothing else happens; otherwise a remote volume of 0 or
			// more is shown in the overlay, and -1 lets the platform change the system volume.
			if (mPlayer.getVolume() >= 0)
				mPlayer.controlVolumeSeekbar(mPlayer.getVolume()); // for real
																	// android
																	// device
			if (mVolumeControl.isShowing())
				;
			else {
				int vol = mPlayer.getRemoteVolume(); // -1 otherwise
				if (vol >= 0)
					mVolumeControl.showVolume(vol); // for real android device
				else
					handled = super.onKeyDown(keyCode, event);
			}
			break;

		// With search_is_next on, the press starts tracking, which lets the platform deliver
		// onKeyLongPress for this key.
		case KeyEvent.KEYCODE_SEARCH:
			if (mPrefs.getBoolean("search_is_next", false))
				Apply.apply(event, "startTracking");
			else
				handled = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			mPlayer.play_pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			mPlayer.stop();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			mPlayer.next();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			mPlayer.previous();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// ----------------------------------------------------------
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on search skips to the next track when search_is_next is on. Always
		// returning true marks any long press as handled.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			if (mPrefs.getBoolean("search_is_next", false))
				mPlayer.next();
			break;
		default:
			break;
		}
		return true;
	}

	// ----------------------------------------------------------
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		// Releasing either volume key sets the remote volume back to -1, the value onKeyDown reads
		// as no remote volume.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.v(TAG, "onKeyDown: KEYCODE_VOLUME_UP: in 04");
			mPlayer.setRemoteVolume(-1);
			Log.v(TAG, "onKeyUp: 'mPlayer.setRemoteVolume(-1)' => keyCode="
					+ keyCode + ", event=" + event);
			break;

		default:

			// isTracking and isCanceled are called by name through Apply.apply. Once a long press
			// has been handled the platform marks the up event canceled, so it goes to the
			// platform here instead of also starting speech; a null result from either call skips
			// this check.
			if (mPrefs.getBoolean("search_is_next", false)) {
				Object ist = Apply.apply(event, "isTracking");
				Object isc = Apply.apply(event, "isCanceled");
				if (ist != null && isc != null && ((Boolean) ist == false || (Boolean) isc == true)) {
					handled = super.onKeyUp(keyCode, event);
					break;
				}
			}

			// A short, tracked press of search starts speech when search_is_next is on; all other
			// keys go to the platform.
			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				if (mPrefs.getBoolean("search_is_next", false))
					mPlayer.speak();
				else
					handled = super.onKeyUp(keyCode, event);
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
			}

		}
		return handled;
	}

	// ----------------------------------------------------------
	public void onNewIntent(Intent intent) {
		try {
			String action = intent.getAction();
			// The UPnP-active notification returns with ANNOUNCE_ACTION and restarts UPnP on the
			// local renderer; other intents may name a playlist to load. Any exception here is
			// swallowed.
			if (action != null && action.equals(ANNOUNCE_ACTION)) {
				Apply.apply(mRenderer, "startUpnp");
			} else {
				String playlist = intent.getStringExtra(EXTRA_PLAYLIST);
				if (playlist != null)
					mPlayList.readPlaylist(playlist);
			}
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------------------
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.playlistSaveAs:
			mPlayList.saveAs();
			break;
		case R.id.search_devs:
			if (mCtrlPoint != null)
				mCtrlPoint.search();
			break;
		// The settings screen is started for a result, so onActivityResult can re-apply the
		// preferences when it closes.
		case R.id.settings:
			startActivityForResult(new Intent(this, SharedPreference.class),
					PREFERENCES_REQUEST);
			break;

		case R.id.sleep:
			// The same menu item opens the cancel dialog while a sleep is pending and the activate
			// dialog otherwise.
			if (mWakeManager.isGoingAsleep()) {
				Log.v(TAG, "cancel sleep");
				showDialog(SLEEPC_DIALOG);
			} else {
				Log.v(TAG, "activate sleep");
				showDialog(SLEEPA_DIALOG);
			}
			break;
		case R.id.about:
			showDialog(ABOUT_DIALOG);
			break;
		case R.id.sendlog:
			showDialog(SENDLOG_DIALOG);
			break;
		case R.id.sort:
			mPlayList.toggleSort();
			break;
		case R.id.add_item:
			editItem(null);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// ----------------------------------------------------------
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and filled again for the screen on show: server_option on the
		// browser, playlist_option on the renderer list, player_option on every screen.
		menu.clear();
		if (mViewFlipper.getDisplayedChild() == BROWSER_SCREEN)
			getMenuInflater().inflate(R.menu.server_option, menu);
		if (mViewFlipper.getDisplayedChild() == MAIN_RENDERER_LIST_SCREEN)
			getMenuInflater().inflate(R.menu.playlist_option, menu);
		getMenuInflater().inflate(R.menu.player_option, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	// ----------------------------------------------------------
	public void onPlaylistChanged() {
		mPlayer.onPlaylistChanged();
	}

	// ----------------------------------------------------------
	protected void onPreferencesChanged() {
		// Example: a loglevel preference of "3" gives level 3, unless TEST_MODE forces 10. A level
		// above Log.W opens the SD log file; any other level closes it.
		Log.level = TEST_MODE ? 10 : Util.toInt(mPrefs.getString("loglevel",
				"3"));
		if (Log.level > Log.W)
			Log.openSDLog("upnplay_log.txt");
		else
			Log.closeSDLog();

		// Timeouts are stored in seconds and set in milliseconds: the default connect timeout "5"
		// becomes 5000 and the default read timeout "60" becomes 60000. They are static, so they
		// apply to every CyberCtrlPoint.
		int timeout = Util.toInt(mPrefs.getString("conn_timeout", "5"));
		CyberCtrlPoint.setConnTimeout(timeout * 1000);
		CyberCtrlPoint.setReadTimeout(1000 * Util.toInt(mPrefs.getString(
				"read_timeout", "60")));

		// Starts or stops the local renderer's UPnP to match the preference; enableUpnpRenderer
		// does nothing when the state already matches.
		enableUpnpRenderer(mPrefs.getBoolean("start_renderer", false));

		 mPrefs.getBoolean("scrobbling", false);

		mBrowser.enableServer();

		// The notification is posted only when the preference is on and none is up, and cancelled
		// only when the preference is off and one is up, so repeated calls do not repost it.
		if (mPrefs.getBoolean("notification", true) && mNotification == null)
			notify(getString(R.string.upnplay_tick),
					getString(R.string.upnplay),
					getString(R.string.upnplayd));
		else if (!mPrefs.getBoolean("notification", true)
				&& mNotification != null) {
			mNotificationManager.cancel(NOTIFY_ID);
			mNotification = null;
		}

		// Example: the default covercache of "500" gives a BitmapCache threshold of 500 * 1600 =
		// 800000.
		int covercache = Util.toInt(mPrefs.getString("covercache", "500"));
		BitmapCache.setSizeThreshold(covercache * 1600);

		requestedCount = Util.toInt(mPrefs.getString("bwindow", "100"));

		// The wakelock preference, with 2 as the default, is passed to the wake manager as it is.
		int wake = Util.toInt(mPrefs.getString("wakelock", "2"));
		mWakeManager.setWake(wake);

		setRequestedOrientation(true ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The mimematch preference is stored in a static field of MediaObject, so it applies to
		// every media object.
		MediaObject.mimematch = mPrefs.getBoolean("mimematch", true);

		// viewer cache
		if (!mPrefs.getBoolean("remember_viewers", false))
			saveViewerCache(true);
		else {
			// With remember_viewers on, the stored cache is read and then written back; with it
			// off, both the stored cache and the in-memory one are erased.
			readViewerCache();
			saveViewerCache(false);
		}
	}

	// ----------------------------------------------------------
	public void onRendererEvent(RendererIfc renderer, String name, String value) {
		mPlayer.onRendererEvent(renderer, name, value);
	}

	// ----------------------------------------------------------
	public void onResume() {
		
		System.out.println("---================== onResume !!");
		super.onResume();

		// ----------------------------------------------
		mSetting = false;

		// Clears the flags that onStop and the player check while the activity is in the
		// background.
		mPlayer.mPausedActivity = false;
		Log.i(TAG, "silanoid is resumed");
	}

	// ----------------------------------------------------------
	public void onServerEvent(ServerIfc server, String name, String value) {
		Log.v(TAG, "event var: " + name + " val: " + value
				+ " not treated!");
	}

	// ----------------------------------------------------------
	public void onPause() {
		
		System.out.println("---================== onPause !!");	
		super.onPause();

		// The player is told the activity is no longer in front; onResume clears the flag again.
		mPlayer.mPausedActivity = true;
		Log.i(TAG, "silanoid is paused");
	}

	@Override
	public void onStart() {
		
		System.out.println("---================== onStart !!");		
		super.onStart();
		
	}	
	
	private boolean mSetting = false;
	public void onStop() {
		
		System.out.println("---================== onStop !!");		
		super.onStop();
		
		// With HOME_STOP false, as initialized, onStop only calls super.
		if (HOME_STOP && !mSetting) {
			finish();
			onDestroy();
		}
	}

	// -----------------------------------------
	public void play(int idx) {
		// Plays the given index on the current renderer and scrolls the playlist view to it.
		mPlayer.play(idx);
		mPlayList.scrollTo(idx);
	}

	public void addBookmarksByTuneIn(MediaObject obj) {

		// A null object only shows a toast; otherwise a new TuneInRadio instance adds the object
		// as a preset.
		if (obj == null) {
			app.toast("No media can add.", false);
		} else {
			TuneInRadio tuneIn = new TuneInRadio(app);
			tuneIn.addPreset(obj);
		}

	}

	public void deleteBookmarksByTuneIn(MediaObject obj) {
		TuneInRadio tuneIn = new TuneInRadio(app);
		tuneIn.deletePreset(obj);

	}

	// -----------------------------------------
	public void playItem(MediaObject obj) {
		// The playlist is emptied and refilled with this one object, so the object ends up at
		// index 0, the index played below.
		mPlayList.clearPlaylist();
		mPlayList.addItem(obj);
		// Player.play reads the renderer's queue, so the list is handed on to it.
		if (getRenderer() != null) {
			mPlayer.readPlaylistChangeAdapter(getRenderer(), mPlayList.getPlaylist());
			mPlayer.showRendererPlaylist(getRenderer());
		}
		// The player screen is shown before playback starts.
		showScreen(PLAYER_SCREEN);
		mPlayer.play(0);
	}

	// ----------------------------------------------------------
	public void quit() {
		System.out.println("---================== quit !!");
		// Stops playback, blocks the calling thread for 2000 ms, then finishes the activity.
		mPlayer.stop();
		SystemClock.sleep(2000);
		finish();
	}

	// ----------------------------------------------------------
	public boolean refresh(MediaObject item, boolean force) {

		ServerIfc server = (ServerIfc) item.getDevice();
		boolean refreshed;
		boolean playback;

		// Without force, an item that already has a device counts as refreshed and the server is
		// not asked. Otherwise the server is resolved through getServer, and false is returned
		// when none is found.
		if (!force && server != null) {
			refreshed = true;
		} else {
			server = getServer(item);

			if (server == null) {
				Log.w(TAG, "cannot find server");
				refreshed = false;
			} else {

				// keep the last playback position across the refresh
				playback = item.hasLastPlaybackPosition();
				String playbackPosition = "";

				if (playback) {
					playbackPosition = item.getLastPlaybackPosition();
					item.removeLastPlaybackPosition();
				}

				// The last playback position is removed before the server refresh and put back
				// afterwards.
				refreshed = server.refresh(item);

				if (playback)
					item.setLastPlaybackPosition(playbackPosition);
			}
		}

		return refreshed;
	}

	// ----------------------------------------------------------
	public void removePlayerItem(int idx) {
		mPlayList.removeItem(idx);
	}

	// ----------------------------------------------------------
	public void removePlayerItems() {
		mPlayList.removeFromPlaylist();
	}

	// ----------------------------------------------------------
	public void removeServerItem(int idx) {
		mBrowser.removeItem(idx);
	}

	// ----------------------------------------------------------
	public void removeDevice(final String uuid) {
		Log.i(TAG, "remove device: " + uuid);
		// Runs on the UI thread, like addServer and addRenderer, so map changes and list rebuilds
		// never race each other. An unknown UDN is ignored.
		runOnUiThread(new Runnable() {
			public void run() {
				if (isCreatedDevice(uuid)) {
					// A removed renderer rebuilds the playlist's renderer list; a removed server
					// rebuilds the browser's list; any other device type is simply dropped from
					// the map.
					switch (mDeviceMap.get(uuid).getDevice().deviceType()) {
					case DeviceIfc.RENDERER:
						RendererIfc renderer = (RendererIfc) mDeviceMap.get(
								uuid).getDevice();
						mDeviceMap.remove(uuid);
						mPlayList.setRendererList(getRendererList());
						if (renderer == getRenderer())
							setRenderer(null, false, false);
						break;
					case DeviceIfc.SERVER:
						mDeviceMap.remove(uuid);
						mBrowser.setServerList(getServerList());
						break;
					default:
						mDeviceMap.remove(uuid);
						break;
					}
				}
			}
		});
	}

	// ----------------------------------------------------------
	public void playContainer(MediaObject obj) {
		// Resets the container's last playback position to 0, then replaces the playlist with the
		// browser selection and always starts playback.
		obj.setLastPlaybackPosition(0);
		replaceServerItems(true);
	}

	// ----------------------------------------------------------
	public void replaceServerItems() {
		// The replace button starts playback only when the replace_play preference is on, which is
		// off by default.
		boolean start_play = mPrefs.getBoolean("replace_play", false);
		
		
		replaceServerItems(start_play);
	}

	// ----------------------------------------------------------
	public void replaceServerItems(boolean start_play) {
		MediaQueue playlist = mBrowser.getPlaylist();
		if (playlist.size() == 0) {
			toast(R.string.noitems);
		} else {

			// Playback is stopped before the playlist is replaced only when it will be restarted
			// afterwards.
			if (start_play)
				mPlayer.stop();
			mPlayList.replacePlaylist(playlist);
			
			toast(R.string.itemsreplaced);

			// After the replace the player screen is shown and playback starts from the player's
			// current position.
			if (start_play) {
				showScreen(PLAYER_SCREEN);
				mPlayer.play();
			}
		}
	}

	// ----------------------------------------------------------
	public void requestPlaylist(ServerIfc server) {
		mPlayList.requestPlaylist(server);
	}

	// -----------------------------------------
	public void setBookmark(MediaObject item) {
		mPlayer.setBookmark(item);
	}

	public String getDefaultPlaylistName() {

		return mPrefs.getString("default_playlist", "");
	}

	public void setDefaultPlaylistName(String name) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("default_playlist", name);
		editor.commit();

	}

	public void setRenderer(RendererIfc renderer, boolean play, boolean open) {
		if (renderer != null) {
			System.out.println("--- silanoid renderer :"
					+ renderer.getFriendlyName());
			
			mPlayer.setRenderer(renderer);
		}
	}
	
	public void setTempRenderer(RendererIfc renderer) {
		
		if (renderer != null) {
			
			mPlayer.setTempRenderer(renderer);
		}
	}

	// -----------------------------------------
	public void setRenderer(RendererIfc renderer) {

		if (renderer != null) {
			System.out.println("--- silanoid renderer :"
					+ renderer.getFriendlyName());
			
			mPlayer.setRenderer(renderer);
			
		}
	}

	// ----------------------------------------------------------
	public void setServerList(final MediaObject mo, final MediaQueue queue,
			final boolean level) {
		// Posted to the UI thread, so a server can deliver browse results from a worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mBrowser.setMediaObjectQueue(mo, queue, level);
			}
		});
	}

	public void showProgress(String title, String msg) {
		mProgressingDialog.show(title, msg);
	}

	public void ScreenTo(boolean right) {
		
		// true slides the new child in from the side and shows the next child; false does the
		// opposite and shows the previous child. ViewFlipper wraps around at both ends.
		if (right) {
			mViewFlipper.setInAnimation(mSlideLeftIn);
			mViewFlipper.setOutAnimation(mSlideLeftOut);
			mViewFlipper.showNext();
		} else {
			mViewFlipper.setInAnimation(mSlideRightIn);
			mViewFlipper.setOutAnimation(mSlideRightOut);
			mViewFlipper.showPrevious();
		}
	}

	// ----------------------------------------------------------
	public void showScreen(int screen) {
		// Turns a screen number into a move relative to the displayed child: screen 2 gives (3 -
		// 2) % 3 = 1, one step back; screen 1 gives 2, one step forward; screens 0 and 3 give 0,
		// no move.
		int offset = (3 - screen) % 3;
		switch (offset) {
		case 0:
			break;
		case 1:
			ScreenTo(false);
			break;
		case 2:
			ScreenTo(true);
			break;
		}
	}

	// ----------------------------------------------------------
	public void shuffle() {
		mPlayList.shufflePlaylist();
	}

	// ----------------------------------------------------------
	public void editItem(final MediaObject obj) {
		View edit = LayoutInflater.from(this).inflate(R.layout.item_edit, null);
		final EditText title = (EditText) edit.findViewById(R.id.title);
		final EditText url = (EditText) edit.findViewById(R.id.url);
		final Spinner upnpcl = (Spinner) edit.findViewById(R.id.upnpclass);
		final Spinner mime = (Spinner) edit.findViewById(R.id.mime);

		final String[] upnpcls = getResources().getStringArray(
				R.array.upnpclassvalues);
		final String[] mimes = getResources().getStringArray(
				R.array.mimetypevalues);

		// For an existing object the form is prefilled. A spinner is preselected only when its
		// value matches an entry exactly; otherwise it keeps its default position.
		if (obj != null) {
			title.setText(obj.getTitle());
			url.setText(obj.getRes());

			String val = obj.getUpnpClass();
			int i = 0;
			for (; i < upnpcls.length; i++) {
				if (upnpcls[i].equals(val)) {
					upnpcl.setSelection(i);
					break;
				}
			}

			val = obj.getMetaData("res@protocolInfo");
			for (i = 0; i < mimes.length; i++) {
				if (mimes[i].equals(val)) {
					mime.setSelection(i);
					break;
				}
			}
		}

		// builder uses app, which is this activity when onCreate has run.
		AlertDialog.Builder builder = new AlertDialog.Builder(app);
		builder.setIcon(R.drawable.icon_s);
		builder.setView(edit);
		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int button) {
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						// Cancel makes no change. OK edits the given object in place, or creates a
						// new one when none was given.
						MediaObject object = (obj == null ? new MediaObject()
								: obj);
						String val = title.getText().toString();
						object.setTitle(val);
						val = url.getText().toString();
						object.setRes(val);
						// The spinner position is used as an index into mimetypevalues and
						// upnpclassvalues, so those arrays must list their values in the same
						// order as the spinners' entries.
						val = mimes[mime.getSelectedItemPosition()];
						object.setMetaData("res@protocolInfo", val);
						val = upnpcls[upnpcl.getSelectedItemPosition()];
						object.setUpnpClass(val);

						// Only a newly created item is marked editable and added to the playlist;
						// an edited one is already in it.
						if (obj == null) {
							object.setEditable(true);
							mPlayList.addItem(object);
						}
					}
				});

		builder.show();
	}

	// ----------------------------------------------------------
	protected void saveViewerCache(boolean erase) {
		SharedPreferences.Editor editor = mPrefs.edit();
		String serial = "";

		// Erasing clears the in-memory map and stores an empty string; otherwise the current map
		// is serialized and stored.
		if (erase)
			mViewerCache.clear();
		else {
			Log.v(TAG, "serialize mViewerCache");
			serial = Util.serialize(mViewerCache);
		}

		editor.putString("viewer_cache", serial);
		editor.commit();
	}

	// ----------------------------------------------------------
	@SuppressWarnings("unchecked")
	protected void readViewerCache() {
		String serial = mPrefs.getString("viewer_cache", "");
		// An empty stored value leaves the in-memory map as it is; otherwise the map is replaced
		// by the deserialized one.
		if (!serial.equals("")) {
			Log.v(TAG, "deserialize mViewerCache");
			mViewerCache = (TreeMap<String, String[]>) Util
					.deserialize(serial);
		}
	}

	// ----------------------------------------------------------
	public void toast(int fmt, Object... args) {
		// Formats the string resource with the arguments and always shows a long toast.
		toast(getString(fmt, args), true);
	}

	// ----------------------------------------------------------
	public void toast(final String msg, final boolean lng) {
		// Posts the toast to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				int i = lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, msg, i);
				toast.show();
			}
		});
	}

	// ----------------------------------------------------------
	public void view(String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(url));
		startActivity(intent);
	}

	// ----------------------------------------------------------
	public void htmlView(String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(url));
		// Sends the URL to the app's own HtmlView activity instead of letting the system choose a
		// viewer.
		intent.setClassName(this, "com.dalravel.upnpctrl.HtmlView");
		startActivity(intent);
	}

	// ----------------------------------------------------------
	public void pickViewer(final String mimeType, final Uri uri) {
		Log.v(TAG, "select view action for: " + mimeType);
		final PackageManager pm = getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setType(mimeType);

		final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// Chooses by the number of activities that can view this MIME type: none gives a toast,
		// exactly one is started directly, and several either use the cached choice or ask the
		// user.
		switch (resolveInfos == null ? 0 : resolveInfos.size()) {
		case 0: // none
			toast(R.string.noformat_msg1, new Object[] { mimeType });
			break;
		case 1: { // single
			ActivityInfo act = resolveInfos.get(0).activityInfo;
			Log.v(TAG, "selectView: " + act.loadLabel(pm));
			intent.setClassName(act.packageName, act.name);
			intent.setData(uri);
			startActivityForResult(intent, VIEW_REQUEST);
			break;
		}
		default: // multiple

			// With no cached viewer for this type, a list dialog asks the user to pick one; a
			// checkbox under the list lets the pick be kept as the default.
			if (!mViewerCache.containsKey(mimeType)) {
				CharSequence[] items = new CharSequence[resolveInfos.size()];

				for (int i = 0; i < items.length; i++) {
					ActivityInfo act = resolveInfos.get(i).activityInfo;
					items[i] = act.loadLabel(pm);
				}

				final CheckBox checkBox = new CheckBox(this);
				checkBox.setText(getString(R.string.default_use1, mimeType));
				checkBox.setChecked(false);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.select_viewer));
				builder.setCancelable(true);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						ActivityInfo act = resolveInfos.get(item).activityInfo;
						ComponentName cname = new ComponentName(
								act.packageName, act.name);
						intent.setClassName(act.packageName, act.name);
						intent.setData(uri);

						// A pick made with the box checked is cached in memory, and it is saved to
						// the preferences only while remember_viewers is on.
						if (checkBox.isChecked()) {
							String[] pair = { act.packageName, act.name };
							mViewerCache.put(mimeType, pair);
							if (mPrefs.getBoolean("remember_viewers", false))
								saveViewerCache(false);
						}

						startActivityForResult(intent, VIEW_REQUEST);

					}
				});
				builder.setView(checkBox);
				builder.show();
			} else {
				// A cached viewer is started directly without asking.
				String[] pair = mViewerCache.get(mimeType);
				Log.v(TAG, "selectView: " + pair[0] + "." + pair[1]);
				intent.setClassName(pair[0], pair[1]);
				intent.setData(uri);
				// If the cached activity is gone, its entry is removed and pickViewer runs again,
				// which now finds no cache entry and asks the user. The removal is not saved to
				// the preferences here.
				try {
					startActivityForResult(intent, VIEW_REQUEST);
				} catch (ActivityNotFoundException e) {
					// the remembered viewer is gone: forget it and let the user choose again
					mViewerCache.remove(mimeType);
					pickViewer(mimeType, uri);
				}
			}
		}
	}

	// ----------------------------------------------------------
	public void warning(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The warning cannot be cancelled with Back; it closes only through OK.
		builder.setMessage(text).setCancelable(false)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.show();
	}

	// ----------------------------------------------------------
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector before the views. The event is consumed only
		// when the detector returns true; otherwise normal dispatch runs.
		if (mGestureDetector.onTouchEvent(event))
			return true;
		return super.dispatchTouchEvent(event);
	}

	// ----------------------------------------------------------
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	// Just for Editting
	static class EditCallback implements Runnable {
		/**
		 * Filled by edit just before run is called; callers override run to read mEditValue and
		 * mDialog.
		 */
		String mEditValue;
		DialogInterface mDialog;

		public void run() {
		};
	}

	/**
	 * tuneInLoginEdit and authEdit fill mIdValue and mPwValue. tuneInRegisterEdit1 fills the user
	 * name, password, email, city and country id. mDialog is set in all cases before run.
	 */
	static class AuthCallback implements Runnable {
		String mIdValue;
		String mPwValue;
		DialogInterface mDialog;

		String mUserName;
		String mPassword;
		String mEmail;
		String mCity;
		String mCountryId;

		public void run() {
		};
	}

	// ----------------------------------------------------------
	public Player getPlayer() {
		return mPlayer;
	}

	// ----------------------------------------------------------
	public boolean VolumeControlIsShowing() {
		return mVolumeControl.isShowing();
	}

	/**
	 * Set to true in onCreate whenever UPnP is enabled, even when no control point could be
	 * created.
	 */
	public static boolean UPNP_FLAG = false;

	public static boolean getUpnpFlag() {
		return UPNP_FLAG;

	}

	public boolean isSync() {
		return false;
	}

	// ----------------------------------------------------------
	public boolean checkInternetConnection() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// True only when an active network exists and reports itself connected; no active network
		// gives false.
		if (ni != null && ni.isConnected())
			return ni.isConnected();

		return false;
	}

	

	// ----------------------------------------------------------
	public void getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifi.getConnectionInfo();
		
	}

	public void playListNotify() {
		mPlayList.playListNotifyChanged();
	}

	public static String mSerial;

	/**
	 * Reads through app, so it must not run before onCreate has set app; onCreate calls it after
	 * doing so.
	 */
	public void getSerial() {

		// The static mSerial is filled with ANDROID_ID.
		String androidId = Settings.Secure.getString(app.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		mSerial = androidId;
	}

	protected void newRendererDialog(MediaObject mo) {
		System.out.println("---------- newRendererDialog title :"
				+ mo.getTitle());

		// The object and a snapshot of the renderer list are kept in fields, because rendererClick
		// later uses the tapped index against this same snapshot.
		mAddListObject = mo;
		MediaQueue renderers = mAddRenderers = getRendererList();
		// With no renderers, a dialog with only a title and Cancel is shown, and rendererClick
		// cannot be reached from it.
		if (renderers.size() != 0) {
			CharSequence[] items = new CharSequence[renderers.size()];
			for (int i = 0; i < renderers.size(); i++) {
				items[i] = renderers.get(i).getTitle();
			}
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					getString(R.string.new_select_renderer)).setItems(items,
					rendererClick).setNegativeButton("Cancel", null).create();
			dialog.show();
		} else {

			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					getString(R.string.can_not_select_renderer)).setNegativeButton(
					"Cancel", null).create();
			dialog.show();

		}

	}

	/**
	 * On the positive button, mSelected is resized to the number of network renderers, every
	 * renderer in the player's map is paused, the sync renderers are cleared and the playlist goes
	 * back to its renderer overview. Other buttons do nothing.
	 */
	DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				MediaQueue renderers = getUpnpRendererList();

				mSelected = new boolean[renderers.size()];

				// getRendererMap maps keys to RendererIfc, and each renderer in it receives a
				// pause command.
				for (Map.Entry<String, RendererIfc> entry : mPlayer
						.getRendererMap().entrySet()) {
					if (entry != null) {
						entry.getValue().pauseCmd();						
					}
				}

				mPlayer.clearSyncRenderer();
				mPlayList.showRendererTop();
				break;
			}
		}
	};

	DialogInterface.OnClickListener rendererClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The index is one of the dialog's items, as newRendererDialog listed them.
			RendererIfc renderer = (RendererIfc) mAddRenderers.get(which)
					.getDevice();
			System.out.println("----- rendererClick  which:" + which);
			System.out.println("----- rendererClick  name:"
					+ renderer.getFriendlyName());
			System.out.println("----- mAddListObject  title:"
					+ mAddListObject.getTitle());

			// Adds the object chosen in newRendererDialog to the playlist of the tapped renderer.
			mPlayer.addItem(renderer, mAddListObject);

		}
	};

	public void closeMainIcon() {
		
		// The waiting happens on a new background thread, and only the final hideMainIcon call is
		// posted back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final Context context = getApplicationContext();
				
				// This thread sleeps five times for 1000 ms each, so hideMainIcon runs on the UI
				// thread about 5 s later and the UI is not blocked meanwhile.
				for(int i=0; i<5; i++){
					try {
						Thread.sleep(1000);

						System.out.println(">>>> closeMainIcon :" + i);
						
					} catch (InterruptedException e) {
						// An interrupt only cuts the current sleep short; the loop goes on and the
						// icon is still hidden at the end.
						e.printStackTrace();
					}	
			
				}
				runOnUiThread(new Runnable() {
					public void run() {
						mPlayList.hideMainIcon();
					}
				});

			}
		}).start();
	}

	public String getPlayingSongTitle(RendererIfc renderer) {

		return mPlayer.getCurrentItemSongTitle(renderer);
	}

	/**
	 * These per-renderer controls pass the given renderer to the player, so they act on that
	 * renderer whether or not it is the current one.
	 */
	public void play(RendererIfc renderer, int idx) {
		System.out.println("Silanoid play:" + renderer.getFriendlyName());
		mPlayer.play(renderer, idx);
	}
	public void stop(RendererIfc renderer) {
		System.out.println("Silanoid stop:" + renderer.getFriendlyName());
		mPlayer.stop(renderer);
	}

	public void next(RendererIfc renderer) {
		mPlayer.next(renderer);
	}

	public void previous(RendererIfc renderer) {
		mPlayer.previous(renderer);
	}

	public boolean isPlaying(RendererIfc renderer) {
		return mPlayer.isPlaying(renderer);
	}

	public void setCyberRendererPlaying(RendererIfc renderer, boolean flag) {
		mPlayer.setRendererPlaying(renderer, flag);
	}

}
