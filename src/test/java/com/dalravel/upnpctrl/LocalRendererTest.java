package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * The local renderer as a UPnP device (job 17), seen from a control point other than the app: the
 * CyberLink library's own ControlPoint, inside the test namespace, with minidlna as the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRendererTest {
	private ControlPoint cp;
	/**
	 * Filled by the control point's listeners while waitUntil iterates them on the test thread; a
	 * copy-on-write list lets both happen without ConcurrentModificationException.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<String> alive = new CopyOnWriteArrayList<String>();

	/**
	 * Committed before AppHarness.start in each test, so the app starts its renderer.
	 */
	@Before public void startRendererPref() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("start_renderer", true).commit();
	}

	@After public void stopControlPointAndApp() {
		// cp is still null when a test fails before controlPoint() has run.
		if (cp != null) cp.stop();
		AppHarness.controller.pause().stop().destroy(); // frees the renderer's and the server's ports
		// the JVM keeps the control point's description requests alive for 5 s, and the stopped
		// device would answer on them what the next test's renderer on the same port is asked
		AppHarness.idle(5500);
	}

	@Test public void anotherControlPointPlaysAMinidlnaItemOnIt() throws Exception {
		// MediaPlayer is Robolectric's shadow here: it plays any data source for a minute
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Silanoid app = AppHarness.start();
		cp = controlPoint();
		Device r = device("Android Player");
		Device ms = device("TestMiniDLNA");

		// description and icon as the library serves them from the assets
		assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", r.getDeviceType());
		HttpURLConnection icon = LocalMediaTest.get(new URL(new URL(r.getLocation()), "/icon.png").toString());
		try (InputStream in = icon.getInputStream(); InputStream a = app.getAssets().open("icon.png")) {
			assertArrayEquals(a.readAllBytes(), in.readAllBytes());
		}
		// the app's own control point does not take its renderer for a remote one
		List<String> renderers = AppHarness.titles(app, R.id.playlist);
		// Exactly once: a second entry would mean the app also listed its own renderer as a remote
		// device.
		assertEquals(1, Collections.frequency(renderers, "Android Player"));
		ListView list = (ListView) app.findViewById(R.id.playlist);
		assertTrue(((MediaObject) list.getAdapter().getItem(renderers.indexOf("Android Player"))).getDevice() instanceof AndroidRenderer);

		// a new subscriber first gets the whole state in one LastChange
		assertTrue(cp.subscribe(r.getService("urn:upnp-org:serviceId:AVTransport")));
		// Both values must be in one and the same event, which is what waitEvent checks.
		assertTrue(waitEvent("TransportState val=\"STOPPED\"", "CurrentPlayMode val=\"NORMAL\""));

		String[] item = firstItem(ms);
		act(r, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", item[0], "CurrentURIMetaData", item[1]);
		assertTrue(waitEvent("TransportState val=\"PLAYING\""));
		assertEquals("PLAYING", act(r, "GetTransportInfo", "InstanceID", "0").getArgumentValue("CurrentTransportState"));
		assertEquals(item[0], act(r, "GetMediaInfo", "InstanceID", "0").getArgumentValue("CurrentURI"));
		act(r, "Pause", "InstanceID", "0");
		assertTrue(waitEvent("TransportState val=\"PAUSED_PLAYBACK\""));
		act(r, "Play", "InstanceID", "0", "Speed", "1");
		assertTrue(waitEvent("TransportState val=\"PLAYING\""));
		act(r, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", "0:00:10");
		// Gives the seek time to reach the player before the position is read back.
		AppHarness.idle(300);
		assertEquals("0:00:10", act(r, "GetPositionInfo", "InstanceID", "0").getArgumentValue("RelTime"));
		act(r, "SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "40");
		assertEquals("40", act(r, "GetVolume", "InstanceID", "0", "Channel", "Master").getArgumentValue("CurrentVolume"));
		act(r, "Stop", "InstanceID", "0");
		assertTrue(waitEvent("TransportState val=\"STOPPED\""));
		// metadata without a resource: the URI argument is played
		act(r, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", item[0], "CurrentURIMetaData", "");
		assertTrue(waitEvent("TransportState val=\"PLAYING\""));
		act(r, "Stop", "InstanceID", "0");
		assertTrue(waitEvent("TransportState val=\"STOPPED\""));

		// its context menu announces it, renames it, stops and starts it; so does the notification
		alive.clear();
		contextItem(app, "Announce");
		assertTrue("alive after Announce", AppHarness.waitUntil(() -> alive.contains(r.getUDN()), 10000));
		alive.clear();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 2 is the renderer's; its content intent, handed to the activity as a new
		// intent, must announce it again.
		AppHarness.controller.newIntent(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent());
		assertTrue("alive after the notification", AppHarness.waitUntil(() -> alive.contains(r.getUDN()), 10000));
		contextItem(app, app.getString(R.string.edit));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.textEditEdit)).setText("Den Player");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		contextItem(app, app.getString(R.string.stop_upnp));
		// The device leaves cp only once its byebye has arrived.
		assertTrue("gone by byebye", AppHarness.waitUntil(() -> cp.getDevice(r.getUDN()) == null, 10000));
		// Stopping the renderer also removes its notification.
		assertNull(shadowOf(nm).getNotification(2));
		contextItem(app, app.getString(R.string.start_upnp));
		// Renamed, but restarted under the same UDN.
		assertEquals(r.getUDN(), device("Den Player").getUDN());
		// Stopping and starting from the menu leaves the preference on.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("start_renderer", false));
	}

	@Test public void unimplementedActionsBadRangesAndMissingFilesAreRefused() throws Exception {
		Silanoid app = AppHarness.start();
		cp = controlPoint();
		Action a = device("Android Player").getAction("SetPlayMode");
		a.setArgumentValue("InstanceID", "0");
		a.setArgumentValue("NewPlayMode", "SHUFFLE");
		assertFalse(a.postControlAction());
		// UPnP error 401 (Invalid Action): SHUFFLE is refused, not silently ignored.
		assertEquals(401, a.getControlStatus().getCode());

		File file = LocalMediaTest.wav("range.wav");
		String url = app.getRemoteUri("file://" + file.getPath());
		// A range starting 10 bytes past the end of the file must give 416 (Range Not
		// Satisfiable).
		assertEquals(416, LocalMediaTest.range(url, "GET", "bytes=" + (file.length() + 10) + "-").getResponseCode());
		String missing = app.getRemoteUri("file://" + file.getPath() + ".missing");
		assertEquals(400, LocalMediaTest.get(missing).getResponseCode());
		String outside = app.getRemoteUri("file://" + new File("pom.xml").getAbsolutePath()); // not in the media folder
		assertEquals(400, LocalMediaTest.get(outside).getResponseCode());
	}

	/**
	 * Opens the renderer row's context menu and picks the item with this title. Silanoid does not
	 * hand the renderer list's menu to the device yet (onCreateContextMenu adds only Info, and
	 * onContextItemSelected takes that list's adapter for an ArrayAdapter): the device's own
	 * createContextMenu and contextItemSelected are called here as that join is to call them.
	 */
	private static void contextItem(Silanoid app, String title) {
		ListView list = (ListView) app.findViewById(R.id.playlist);
		int pos = AppHarness.titles(app, R.id.playlist).indexOf("Android Player");
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		app.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, pos, pos));
		DeviceIfc device = ((MediaObject) list.getAdapter().getItem(pos)).getDevice();
		// One item means Silanoid added only Info, so the device's items are added here; with more
		// they are already there and would be doubled.
		if (menu.size() < 2)
			device.createContextMenu(pos, menu);
		MenuItem found = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) found = menu.getItem(i);
		assertNotNull(title + " in the menu", found);
		// contextItemSelected must report the item as handled.
		assertTrue(device.contextItemSelected(found.getItemId(), pos));
		AppHarness.idle(200);
	}

	private ControlPoint controlPoint() {
		ControlPoint c = new ControlPoint(8700, 8701);
		c.addEventListener((sid, seq, name, value) -> events.add(value));
		// Keeps the UDN part of the USN: "uuid:x::upnp:rootdevice" becomes "uuid:x", the form
		// r.getUDN() returns.
		c.addNotifyListener(p -> { if (p.isAlive()) alive.add(p.getUSN().replaceAll("::.*", "")); });
		c.start();
		return c;
	}

	private Device device(String name) {
		// Discovery can take a while; this waits up to 30 s before failing.
		assertTrue(name + " found", AppHarness.waitUntil(() -> cp.getDevice(name) != null, 30000));
		return cp.getDevice(name);
	}

	/**
	 * True once a single event holds all parts, within 10 s. A match clears every event received
	 * so far, so the next call sees only later ones.
	 */
	private boolean waitEvent(String... parts) {
		return AppHarness.waitUntil(() -> {
			for (String e : events) {
				boolean all = true;
				for (String p : parts) all &= e.contains(p);
				if (all) { events.clear(); return true; }
			}
			return false;
		}, 10000);
	}

	static Action act(Device d, String name, String... args) {
		Action a = d.getAction(name);
		// Arguments come as name, value pairs; an odd count throws.
		for (int i = 0; i < args.length; i += 2) a.setArgumentValue(args[i], args[i + 1]);
		boolean ok = a.postControlAction();
		// The control status description puts the device's UPnP error into the failure message.
		assertTrue(name + ": " + a.getControlStatus().getDescription(), ok);
		return a;
	}

	/** The res URL and DIDL of minidlna's first audio item, found by browsing down from the root. */
	private static String[] firstItem(Device ms) {
		String id = "0";
		// Descends at most five levels, each time into the first container of the level.
		for (int depth = 0; depth < 5; depth++) {
			// RequestedCount 0 asks for all children of the object.
			String didl = act(ms, "Browse", "ObjectID", id, "BrowseFlag", "BrowseDirectChildren", "Filter", "*",
					"StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "").getArgumentValue("Result");
			Matcher m = Pattern.compile("<item .*?</item>", Pattern.DOTALL).matcher(didl);
			// Only the first item of a level is looked at.
			if (m.find() && m.group().contains("audio")) {
				Matcher res = Pattern.compile("<res [^>]*>([^<]*)</res>").matcher(m.group());
				assertTrue(res.find());
				// The regex reads raw XML, so the entity in the URL is undone; the item is wrapped
				// in the Result's text up to its first '>' (its opening tag), keeping that tag's
				// namespace declarations.
				return new String[] { res.group(1).replace("&amp;", "&"),
						didl.substring(0, didl.indexOf('>') + 1) + m.group() + "</DIDL-Lite>" };
			}
			Matcher c = Pattern.compile("<container id=\"([^\"]*)\"").matcher(didl);
			assertTrue(c.find());
			id = c.group(1);
		}
		throw new AssertionError("no audio item on minidlna");
	}
}
