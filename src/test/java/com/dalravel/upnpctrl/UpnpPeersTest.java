/*
 * Runs the app against live UPnP peers in a network namespace: a media server and a renderer
 * process, both started from outside the test with their pids kept in files under target/netns.
 * Tests write preferences, start the activity, wait until discovery lists both peers, then drive
 * the lists with item clicks and buttons as a user would. The renderer's actual state is read back
 * by hand-built SOAP requests to its control URLs, so assertions do not depend on what the app
 * believes. Peers are frozen, resumed, killed and restarted through their pids; each test stopping
 * one resumes or restarts it in a finally block, and the @After method destroys the activity.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalravel.upnputil.UpnpUtil;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * The control point jobs against the real peers of .ci/netns: minidlna ("TestMiniDLNA") and
 * gmediarender ("TestRenderer"), through the app's own Silanoid and CyberCtrlPoint. Tests that
 * stop a peer leave it running again; gmediarender is asked directly by plain SOAP.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpPeersTest {
	/**
	 * Written by the namespace setup and rewritten by restartRenderer, so signals always reach the
	 * current renderer process.
	 */
	private static final String RENDERER_PID = "target/netns/gmediarender.pid";

	@After public void quit() {
		// Idles first so pending work settles; any exception is swallowed, so a controller that
		// was never started or already destroyed does not turn cleanup into a failure.
		try { AppHarness.idle(300); AppHarness.controller.pause().stop().destroy(); } catch (Exception e) { }
	}

	/**
	 * Arguments are key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException; "true"
	 * and "false" are stored as booleans, everything else as a string, so ("monitoring", "15")
	 * stores the string "15".
	 */
	private static void prefs(String... keyValues) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1].equals("true") || keyValues[i + 1].equals("false"))
				ed.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			else
				ed.putString(keyValues[i], keyValues[i + 1]);
		// commit() writes synchronously, so the values are in place before the test starts the
		// app.
		ed.commit();
	}

	private static Silanoid startWithPeers() {
		Silanoid app = AppHarness.start();
		// Both peers must show up within 30 s: the server in the browser list and the renderer in
		// the renderer list.
		assertTrue("minidlna and gmediarender found", AppHarness.waitUntil(() ->
				AppHarness.titles(app, R.id.serverlist).contains("TestMiniDLNA")
				&& AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		return app;
	}

	/** Taps the row with this title, as the user does. */
	private static void tap(Silanoid app, int listId, String title) {
		ListView list = (ListView) app.findViewById(listId);
		int i = AppHarness.titles(app, listId).indexOf(title);
		assertTrue(title + " listed in " + AppHarness.titles(app, listId), i >= 0);
		// Passes a null view, so the item click handler has to work from the position alone; the
		// assertion above keeps a missing title from clicking position -1.
		list.performItemClick(null, i, i);
	}

	private static boolean shows(Silanoid app, String... titles) {
		// containsAll ignores order and extra rows; the wait is up to 20 s.
		return AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).containsAll(List.of(titles)), 20000);
	}

	/** Plain SOAP to a service of gmediarender; returns the value of the answer's element out. */
	private static String ask(Silanoid app, String service, String action, String args, String out) throws Exception {
		// The renderer is looked up through the app's own control point, so its description
		// location and service URLs are the ones the app uses.
		Device dev = ((CyberCtrlPoint) app.mCtrlPoint).getDevice("TestRenderer");
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		// The control URL is resolved against the description's location, so a relative URL such
		// as /upnp/control works as well as an absolute one.
		HttpURLConnection c = (HttpURLConnection) new URL(new URL(dev.getLocation()), dev.getService(type).getControlURL()).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		// The SOAPACTION header is the quoted "serviceType#action" that UPnP control requires.
		c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
		try (OutputStream o = c.getOutputStream()) {
			// InstanceID 0 is always written first, so args holds only the action's other
			// arguments, already as XML elements.
			o.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + " xmlns:u=\"" + type
					+ "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
		}
		// For statuses of 300 and up the error stream is read, so a SOAP fault body comes back as
		// text instead of an exception.
		String body = new String((c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
		Matcher m = Pattern.compile("<" + out + ">(.*?)</" + out + ">", Pattern.DOTALL).matcher(body);
		// Non-greedy and DOTALL so a multi-line value is taken up to the first closing tag; when
		// the element is missing the whole body is returned, which callers passing "none" ignore.
		return m.find() ? m.group(1) : body;
	}

	private static boolean rendererIs(Silanoid app, String state) {
		// Any exception counts as not yet in that state, so a request failing for a while keeps
		// the 15 s poll going.
		return AppHarness.waitUntil(() -> { try { return ask(app, "AVTransport", "GetTransportInfo", "", "CurrentTransportState").equals(state); } catch (Exception e) { return false; } }, 15000);
	}

	/** Picks the renderer from its row in the renderer list (right button: on to the player). */
	private static void pickRenderer(Silanoid app, String name) {
		ListView list = (ListView) app.findViewById(R.id.playlist);
		// getView builds a fresh row bound to the adapter's item at that position, so its buttons
		// work without the list being laid out.
		View row = list.getAdapter().getView(AppHarness.titles(app, R.id.playlist).indexOf(name), null, list);
		row.findViewById(R.id.right_btn).performClick();
	}

	private static void signalRenderer(String signal) throws Exception {
		String pid = new String(Files.readAllBytes(new File(RENDERER_PID).toPath())).trim();
		// inheritIO shows kill's output in the test log; waitFor makes the signal sent before the
		// next step starts.
		new ProcessBuilder("kill", "-" + signal, pid).inheritIO().start().waitFor();
	}

	/** Starts gmediarender again with the command line of .ci/netns, so later tests find it. */
	private static void restartRenderer() throws Exception {
		// Same arguments as the namespace setup; output is appended to the existing log so earlier
		// runs' lines stay.
		Process p = new ProcessBuilder("gmediarender", "-I", "upnp0", "-f", "TestRenderer", "--gstout-audiopipe=fakesink sync=true")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/netns/gmediarender.log"))).start();
		// Rewrites the pid file so the next signalRenderer reaches this new process.
		Files.write(new File(RENDERER_PID).toPath(), String.valueOf(p.pid()).getBytes());
	}

	/** Renderer list, the renderer row's right button (player), back twice to the browser. */
	private static void chooseRendererAndBrowseTones(Silanoid app, String renderer) {
		ViewFlipper flipper = (ViewFlipper) app.findViewById(R.id.fixed_flipper);
		// From the browser, showNext goes to the renderer list.
		flipper.showNext();
		pickRenderer(app, renderer);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(renderer, ((TextView) app.findViewById(R.id.top_title)).getText().toString());
		app.findViewById(R.id.player_home_back).performClick();
		// Two presses: the first goes from the player back to the renderer list, the second from
		// there to the browser.
		app.findViewById(R.id.player_home_back).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		browseTones(app);
	}

	private static void browseTones(Silanoid app) {
		// Each tap waits for the next level's title first, because browsing is asynchronous and a
		// tap on a missing title fails the assertion in tap.
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		tap(app, R.id.serverlist, "Browse Folders");
		assertTrue(shows(app, "Tones"));
		tap(app, R.id.serverlist, "Tones");
		assertTrue(shows(app, "Alpha Tone", "Bravo Tone", "Charlie Tone"));
	}

	private static String res(Silanoid app, String title) {
		ListView browser = (ListView) app.findViewById(R.id.serverlist);
		// getRes is the item's resource URL, the one the renderer is asked to play.
		return ((MediaObject) browser.getAdapter().getItem(AppHarness.titles(app, R.id.serverlist).indexOf(title))).getRes();
	}

	/** The check button of a browser row, then the renderer in the dialog it opens. */
	private static void addToQueue(Silanoid app, String title, String renderer) {
		ListView browser = (ListView) app.findViewById(R.id.serverlist);
		View row = browser.getAdapter().getView(AppHarness.titles(app, R.id.serverlist).indexOf(title), null, browser);
		// The check button opens a dialog listing the renderers.
		row.findViewById(R.id.pl_check).performClick();
		AppHarness.idle(200);
		// The dialog item is chosen by the renderer's position in the renderer list, so this
		// relies on the dialog listing renderers in that same order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AppHarness.titles(app, R.id.playlist).indexOf(renderer));
		AppHarness.idle(200);
	}

	private static boolean rendererHas(Silanoid app, String action, String out, String value) {
		// Polls one AVTransport output for up to 15 s and treats a failed request as not yet
		// matching.
		return AppHarness.waitUntil(() -> { try { return ask(app, "AVTransport", action, "", out).equals(value); } catch (Exception e) { return false; } }, 15000);
	}

	/** Checks that the row's device offers the entry in its context menu, and chooses it there. */
	private static AlertDialog contextItem(Silanoid app, String title, int item) {
		ListView list = (ListView) app.findViewById(R.id.serverlist);
		int position = AppHarness.titles(app, R.id.serverlist).indexOf(title);
		// RoboMenu stands in for the menu the activity would build, to record which entries the
		// device adds.
		RoboMenu menu = new RoboMenu(app);
		((MediaObject) list.getAdapter().getItem(position)).getDevice().createContextMenu(position, (ContextMenu) Proxy.newProxyInstance(
				ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class }, (proxy, m, args) -> m.invoke(menu, args)));
		// The entry must exist before it is chosen, so a device type that does not offer it fails
		// here rather than doing nothing.
		assertNotNull("menu entry " + item, menu.findItem(item));
		// The row position serves as both position and id, as in a real long press on the list.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
		app.onContextItemSelected(new RoboMenuItem(item) { public ContextMenu.ContextMenuInfo getMenuInfo() { return info; } });
		AppHarness.idle(300);
		// Returns the newest dialog, which can be an older one when the chosen entry opens none;
		// the delete case ignores it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void enter(AlertDialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/** Starts a device of this type with no services and no icon; its UDN is made from its name. */
	private static Device testDevice(String type, String name, int port) throws Exception {
		Device device = new Device();
		// friendlyName and UDN are built from the name, for example "TestBasic" becomes
		// uuid:silanoid-TestBasic, which the discovery test looks for.
		device.loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType><friendlyName>" + name + "</friendlyName>"
				+ "<manufacturer>test</manufacturer><modelName>" + type + "</modelName><UDN>uuid:silanoid-" + name + "</UDN></device></root>");
		// Each test device gets its own fixed port, so devices alive at the same time do not
		// clash.
		device.setHTTPPort(port);
		// start() makes the device answer searches and announce itself on the network.
		device.start();
		return device;
	}

	@Test public void discoversPeersAndDropsLeavingAndNonMediaDevices() throws Exception {
		// Written before startWithPeers so the app has these values from its start.
		prefs("monitoring", "15", "conn_timeout", "2", "read_timeout", "2");
		Silanoid app = startWithPeers();
		List<String> servers = AppHarness.titles(app, R.id.serverlist);
		List<String> sorted = new ArrayList<String>(servers);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		// The app keeps the server list in case-insensitive alphabetical order.
		assertEquals("servers in the app's order", sorted, servers);
		assertEquals(List.of("Android Player", "TestRenderer"), AppHarness.titles(app, R.id.playlist));
		// A toast names each renderer when it is detected.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.detected, "TestRenderer")));

		// a media server without an <iconList> is listed, and the SSDP threads live on: the
		// non-media device announced after it is still seen
		Device iconless = testDevice("MediaServer", "TestIconless", 4406);
		try {
			// Stopping in finally keeps the iconless server from showing up in later tests even
			// when the wait fails.
			assertTrue("iconless server listed", shows(app, "TestIconless"));
		} finally {
			iconless.stop();
		}

		// a non-media device is blacklisted: dropped once and never added again
		CyberCtrlPoint cp = (CyberCtrlPoint) app.mCtrlPoint;
		List<String> added = new ArrayList<String>();
		// The listener records every deviceAdded UDN, including devices the app drops afterwards.
		cp.addDeviceChangeListener(new DeviceChangeListener() {
			public void deviceAdded(Device d) { added.add(d.getUDN()); }
			public void deviceRemoved(Device d) { }
		});
		Device basic = testDevice("Basic", "TestBasic", 4404);
		try {
			assertTrue("non-media device seen", AppHarness.waitUntil(() -> added.contains("uuid:silanoid-TestBasic"), 15000));
			// A new search and a fresh announce give the device two more chances to be added
			// again.
			cp.search();
			basic.announce();
			AppHarness.idle(3000);
			// Still exactly one add after both, so the dropped device was not taken back in.
			assertEquals(1, added.stream().filter(u -> u.equals("uuid:silanoid-TestBasic")).count());
			// The dropped device is not kept in the control point's device list.
			assertNull(cp.getDevice("uuid:silanoid-TestBasic"));
		} finally {
			basic.stop();
		}

		// alive polling: a renderer that no longer answers is removed
		signalRenderer("STOP");
		try {
			// A stopped process sends no byebye, so only the app's alive polling can remove it
			// within the 40 s wait.
			assertTrue("unanswering renderer removed", AppHarness.waitUntil(() -> !AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 40000));
		} finally {
			// Resumed in finally so the renderer serves the remaining steps and later tests.
			signalRenderer("CONT");
		}
		// byebye: a renderer that quits is removed, and found again when it comes back
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 120000));
		// TERM ends the renderer, and the next wait of only 15 s expects removal on its byebye
		// rather than on the polling.
		signalRenderer("TERM");
		try {
			assertTrue("renderer removed on byebye", AppHarness.waitUntil(() -> !AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 15000));
		} finally {
			// Restarted in finally so later tests find it even when the removal wait failed.
			restartRenderer();
		}
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		// Comes back in the same position as at the start.
		assertEquals(List.of("Android Player", "TestRenderer"), AppHarness.titles(app, R.id.playlist));
	}

	@Test public void browsesDownToTheItemsAndBackUpWithPaging() {
		// The browse window of 10 is what makes the 30-item folder span pages.
		prefs("bwindow", "10");
		Silanoid app = startWithPeers();
		View back = app.findViewById(R.id.media_back);
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		tap(app, R.id.serverlist, "Browse Folders");
		assertTrue(shows(app, "Tones", "Many"));
		tap(app, R.id.serverlist, "Tones");
		assertTrue(shows(app, "Alpha Tone", "Bravo Tone", "Charlie Tone"));
		// The back button is only visible below the top level.
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(shows(app, "Tones", "Many"));
		back.performClick();
		assertTrue(shows(app, "Browse Folders"));
		back.performClick();
		assertTrue(shows(app, "TestMiniDLNA"));
		assertEquals(View.INVISIBLE, back.getVisibility());

		// "more" paging: Many holds 30 items, the window is 10
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		tap(app, R.id.serverlist, "Browse Folders");
		assertTrue(shows(app, "Many"));
		tap(app, R.id.serverlist, "Many");
		assertTrue(shows(app, "Track 01", "Track 10"));
		List<String> page = AppHarness.titles(app, R.id.serverlist);
		// The first page holds 12 rows, and the assertions around it put Track 01 to Track 10 on
		// it and the more row last, at index 11.
		assertEquals(12, page.size());
		assertFalse(page.contains("Track 11"));
		String more = page.get(11);
		// Checked with startsWith, because the more row's title has text after the more string.
		assertTrue(more, more.startsWith(app.getString(R.string.more)));
		tap(app, R.id.serverlist, more);
		assertTrue(shows(app, "Track 11", "Track 20"));
		// The next page replaces the previous one instead of being appended to it.
		assertFalse(AppHarness.titles(app, R.id.serverlist).contains("Track 10"));
		back.performClick();
		// Back from the second page returns to the first page, not up a folder.
		assertTrue(shows(app, "Track 01", "Track 10"));
	}

	@Test public void searchesThroughTheSearchContainer() {
		Silanoid app = startWithPeers();
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		// The search container is listed first on the server's top level.
		assertEquals(app.getString(R.string.search), AppHarness.titles(app, R.id.serverlist).get(0));
		tap(app, R.id.serverlist, app.getString(R.string.search));
		assertTrue(shows(app, app.getString(R.string.songs_s), app.getString(R.string.anything_s)));
		tap(app, R.id.serverlist, app.getString(R.string.songs_s));
		AppHarness.idle(300);
		// The songs search opens a text dialog; the text typed there becomes the search term.
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.textEditEdit)).setText("Bravo");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// equals, not contains: only the matching track may be listed.
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).equals(List.of("Bravo Tone")), 20000));
	}

	/** SystemClock.sleep waits as on a device, so the player's wait for a stop's STOPPED holds. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		/**
		 * The paused-clock shadow would only advance a fake clock; this blocks the thread for
		 * real, so waits timed in the app line up with the renderer's real events. An interrupt
		 * ends the sleep early.
		 */
		@Implementation protected static void sleep(long ms) {
			try { Thread.sleep(ms); } catch (InterruptedException e) { }
		}
	}

	/**
	 * The shadow applies only to this test.
	 */
	@Config(shadows = RealSleep.class)
	@Test public void playsTheTappedItemOnTheRendererWithNextPreviousRepeatAndGapless() throws Exception {
		Silanoid app = startWithPeers();
		chooseRendererAndBrowseTones(app, "TestRenderer");
		// The URLs are read from the browser rows before leaving the browser, to compare with what
		// the renderer reports.
		String alpha = res(app, "Alpha Tone"), bravo = res(app, "Bravo Tone"), charlie = res(app, "Charlie Tone");
		tap(app, R.id.serverlist, "Alpha Tone");
		// Tapping an item switches to the player screen.
		assertEquals(2, ((ViewFlipper) app.findViewById(R.id.fixed_flipper)).getDisplayedChild());
		assertTrue(rendererIs(app, "PLAYING"));
		// TrackURI must be the item's exact resource URL.
		assertEquals(alpha, ask(app, "AVTransport", "GetPositionInfo", "", "TrackURI"));
		assertTrue(ask(app, "AVTransport", "GetPositionInfo", "", "TrackMetaData").contains("Alpha Tone"));

		// once Alpha's duration is known, Bravo and Charlie join the renderer's queue (check
		// button, renderer dialog): Bravo is queued gapless and follows Alpha on the renderer itself
		CyberRenderer renderer = (CyberRenderer) app.getPlayer().getRenderer();
		// Waits for the renderer's own duration to be positive; upnp2ms turns the UPnP time string
		// into milliseconds.
		assertTrue(AppHarness.waitUntil(() -> renderer.getStateValue("CurrentTrackDuration") != null
				&& UpnpUtil.upnp2ms(renderer.getStateValue("CurrentTrackDuration")) > 0, 10000));
		assertTrue(AppHarness.waitUntil(() -> PlayerExtrasTest.duration(app) > 0, 10000)); // the player has its event too
		addToQueue(app, "Bravo Tone", "TestRenderer");
		addToQueue(app, "Charlie Tone", "TestRenderer");
		// NextURI on the renderer proves that Bravo was handed over for gapless play.
		assertTrue(rendererHas(app, "GetMediaInfo", "NextURI", bravo));
		// Bravo becomes the current track by the renderer's own advance, without a command from
		// the app.
		assertTrue(rendererHas(app, "GetPositionInfo", "TrackURI", bravo));
		TextView title = (TextView) app.findViewById(R.id.artist_title);
		// The player follows that change in its title.
		assertTrue(AppHarness.waitUntil(() -> title.getText().toString().startsWith("Bravo Tone"), 10000));

		app.findViewById(R.id.next_btn).performClick();
		// next moves to Charlie and previous back to Bravo, each checked on the renderer.
		assertTrue(rendererHas(app, "GetPositionInfo", "TrackURI", charlie));
		app.findViewById(R.id.previous_btn).performClick();
		assertTrue(rendererHas(app, "GetPositionInfo", "TrackURI", bravo));
		assertTrue(rendererIs(app, "PLAYING"));
		// repeat all queues Charlie after Bravo, repeat one Bravo again
		app.findViewById(R.id.repeat).performClick();
		// The first press selects repeat all: Charlie is the renderer's next track.
		assertTrue(rendererHas(app, "GetMediaInfo", "NextURI", charlie));
		app.findViewById(R.id.repeat).performClick();
		// The second press selects repeat one: Bravo, the current track, is also the next one.
		assertTrue(rendererHas(app, "GetMediaInfo", "NextURI", bravo));
		app.findViewById(R.id.repeat).performClick();
		// After a third press the stop must leave the renderer STOPPED.
		app.findViewById(R.id.stop_btn).performClick();
		assertTrue(rendererIs(app, "STOPPED"));
	}

	@Test public void followsTheRenderersEventsAndOffersNoRatingWithoutUpdateObject() throws Exception {
		Silanoid app = startWithPeers();
		chooseRendererAndBrowseTones(app, "TestRenderer");
		tap(app, R.id.serverlist, "Alpha Tone");
		View play = app.findViewById(R.id.play_btn), stop = app.findViewById(R.id.stop_btn);
		// While the renderer plays, the stop button is shown and the play button hidden.
		assertTrue(AppHarness.waitUntil(() -> stop.getVisibility() == View.VISIBLE && play.getVisibility() != View.VISIBLE, 15000));
		// paused and played again from outside the app: the player shows it, and its play
		// button resumes the renderer
		ask(app, "AVTransport", "Pause", "", "none");
		// A pause sent straight to the renderer reaches the player by event: play shows and stop
		// is GONE.
		assertTrue(AppHarness.waitUntil(() -> play.getVisibility() == View.VISIBLE && stop.getVisibility() == View.GONE, 10000));
		ask(app, "AVTransport", "Play", "<Speed>1</Speed>", "none");
		assertTrue(AppHarness.waitUntil(() -> stop.getVisibility() == View.VISIBLE, 10000));
		ask(app, "AVTransport", "Pause", "", "none");
		assertTrue(AppHarness.waitUntil(() -> play.getVisibility() == View.VISIBLE, 10000));
		// The player's play button must resume the renderer, not only change the buttons.
		play.performClick();
		assertTrue(rendererIs(app, "PLAYING"));

		// rating: minidlna has no UpdateObject, so the rating button offers no dialog
		Dialog before = ShadowAlertDialog.getLatestDialog();
		app.findViewById(R.id.rating).performClick();
		AppHarness.idle(300);
		// No new dialog: the latest dialog is still the same object as before the click.
		assertSame(before, ShadowAlertDialog.getLatestDialog());
		app.findViewById(R.id.stop_btn).performClick();
		assertTrue(rendererIs(app, "STOPPED"));
	}

	@Test public void setsAndShowsTheRenderersVolume() throws Exception {
		Silanoid app = startWithPeers();
		// Volume set on the renderer before the app shows its player, so the seek bar must take it
		// from the renderer.
		ask(app, "RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>", "none");
		AppHarness.idle(500);
		chooseRendererAndBrowseTones(app, "TestRenderer");
		SeekBar bar = (SeekBar) app.findViewById(R.id.volume_seekbar);
		// The seek bar holds ten steps per volume unit: volume 40 shows as 400, and progress 250
		// sends 25.
		assertEquals(400, bar.getProgress());
		// the seek bar sets the volume when the touch ends
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(250);
		// The volume is only sent when the touch ends, not on each progress change.
		drag.onStopTrackingTouch(bar);
		assertEquals("25", ask(app, "RenderingControl", "GetVolume", "<Channel>Master</Channel>", "CurrentVolume"));
		CyberRenderer renderer = (CyberRenderer) app.getPlayer().getRenderer();
		// The renderer's Volume event reaches the app's renderer state too.
		assertTrue(AppHarness.waitUntil(() -> "25".equals(renderer.getStateValue("Volume")), 10000));
		// a volume key shows the volume read back; the keys then step it by 2 and set it
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The first key press only opens the volume dialog showing 25; it does not change the
		// volume.
		ProgressDialog volume = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(25, volume.getProgress());
		volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		volume.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// The up, down, up sequence steps once by 2: 25 becomes 27, and the seek bar shows 270.
		assertEquals(27, volume.getProgress());
		assertEquals(270, bar.getProgress());
		assertEquals("27", ask(app, "RenderingControl", "GetVolume", "<Channel>Master</Channel>", "CurrentVolume"));
		// The volume dialog closes by itself within 5 s.
		assertTrue(AppHarness.waitUntil(() -> !volume.isShowing(), 5000));
	}

	@Test public void addsBrowsesEditsAndDeletesAWanServer() throws Exception {
		// WAN servers are only offered with this preference on.
		prefs("wan", "true");
		Silanoid app = startWithPeers();
		AlertDialog clone = contextItem(app, "TestMiniDLNA", Silanoid.CTXT_CLONE);
		// The clone dialog is filled from the found server; its port is 8200.
		assertEquals("8200", ((EditText) clone.findViewById(R.id.port)).getText().toString());
		enter(clone, R.id.friendlyName, "Far");
		enter(clone, R.id.host, "127.0.0.1");
		enter(clone, R.id.udn, "uuid:silanoid-wan");
		clone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(shows(app, "Far (WAN)"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// "wans" lists the UDNs of WAN servers; each UDN's own entry holds name, description URL
		// and UDN separated by commas.
		assertEquals("uuid:silanoid-wan", prefs.getString("wans", ""));
		assertEquals("Far,http://127.0.0.1:8200/rootDesc.xml,uuid:silanoid-wan", prefs.getString("uuid:silanoid-wan", ""));

		// browsing it connects to that location; the server's items then point there too
		tap(app, R.id.serverlist, "Far (WAN)");
		// Browsing the WAN entry connects to its description location, which takes a moment.
		AppHarness.idle(500);
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		tap(app, R.id.serverlist, "Browse Folders");
		assertTrue(shows(app, "Tones"));
		tap(app, R.id.serverlist, "Tones");
		assertTrue(shows(app, "Alpha Tone"));
		// Resource URLs point at the WAN host and port.
		assertTrue(res(app, "Alpha Tone"), res(app, "Alpha Tone").startsWith("http://127.0.0.1:8200/"));
		// Three backs from the Tones folder reach the top level.
		for (int i = 0; i < 3; i++) app.findViewById(R.id.media_back).performClick();
		assertTrue(shows(app, "Far (WAN)"));

		AlertDialog edit = contextItem(app, "Far (WAN)", R.id.MI_device_edit);
		enter(edit, R.id.friendlyName, "Farther");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).contains("Farther (WAN)")
				&& !AppHarness.titles(app, R.id.serverlist).contains("Far (WAN)"), 5000));
		// Only the name in the record changes; location and UDN stay.
		assertEquals("Farther,http://127.0.0.1:8200/rootDesc.xml,uuid:silanoid-wan", prefs.getString("uuid:silanoid-wan", ""));

		// kept across a restart
		AppHarness.controller.pause().stop().destroy();
		// A new activity must rebuild the WAN entry from the stored preferences.
		Silanoid again = AppHarness.start();
		assertTrue(shows(again, "Farther (WAN)"));
		// Delete opens no dialog here, so the returned one is ignored.
		contextItem(again, "Farther (WAN)", R.id.MI_device_delete);
		assertTrue(AppHarness.waitUntil(() -> !AppHarness.titles(again, R.id.serverlist).contains("Farther (WAN)"), 5000));
		assertEquals("", prefs.getString("wans", ""));
		// Deleting removes the UDN from "wans" and its own record.
		assertFalse(prefs.contains("uuid:silanoid-wan"));
	}

	@Test public void survivesAServerThatDoesNotAnswerAndARendererThatRefusesTheUri() throws Exception {
		// Short timeouts so a frozen server's Browse fails well inside the 40 s wait.
		prefs("conn_timeout", "1", "read_timeout", "1");
		Silanoid app = startWithPeers();
		// minidlna stopped: its Browse gets no answer, the app says so and goes on
		String dlna = new String(Files.readAllBytes(new File("target/netns/minidlna.pid").toPath())).trim();
		// A stopped server keeps its sockets open but never answers, so the request waits for the
		// read timeout.
		new ProcessBuilder("kill", "-STOP", dlna).start().waitFor();
		try {
			tap(app, R.id.serverlist, "TestMiniDLNA");
			assertTrue(AppHarness.waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.nocontent_msg)), 40000));
			// A failed Browse does not remove the server from the list.
			assertTrue(AppHarness.titles(app, R.id.serverlist).contains("TestMiniDLNA"));
		} finally {
			// Resumed in finally so later tests find the server.
			new ProcessBuilder("kill", "-CONT", dlna).start().waitFor();
		}

		// a renderer that refuses SetAVTransportURI is asked once and not told to play
		Device refuser = new Device();
		// Built from the app's own renderer description with the name and UDN replaced, so it
		// looks like a full media renderer under its own identity.
		refuser.loadDescription(new String(Files.readAllBytes(new File("src/main/assets/MediaRenderer1.xml").toPath()), "UTF-8")
				.replace("Android Player", "TestRefuser").replace("uuid:00000000-0000-0000-0000-000000000000", "uuid:silanoid-test-refuser"));
		// Each service's SCPD is loaded from the assets directory by its SCPD URL path.
		for (Service service : refuser.getServiceList())
			service.loadSCPD(new File("src/main/assets" + service.getSCPDURL()));
		// Vector because the listener runs on the device's request threads while the test reads
		// the list.
		List<String> asked = new Vector<String>();
		refuser.setActionListener(action -> {
			asked.add(action.getName());
			if (action.getName().equals("GetTransportInfo"))
				action.setArgumentValue("CurrentTransportState", "STOPPED");
			if (!action.getName().equals("SetAVTransportURI"))
				return true;
			action.setStatus(714, "Illegal MIME-type");
			// SetAVTransportURI fails with UPnP error 714 and the message shown.
			return false;
		});
		// Own fixed port, apart from the other test devices.
		refuser.setHTTPPort(4405);
		refuser.start();
		try {
			assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRefuser"), 20000));
			chooseRendererAndBrowseTones(app, "TestRefuser");
			tap(app, R.id.serverlist, "Alpha Tone");
			assertTrue(AppHarness.waitUntil(() -> asked.contains("SetAVTransportURI"), 15000));
			// Two more seconds leave room for a repeated SetAVTransportURI or a Play to arrive
			// before the counts are checked.
			AppHarness.idle(2000);
			assertEquals(1, asked.stream().filter(a -> a.equals("SetAVTransportURI")).count());
			assertFalse(asked.contains("Play"));
			// The app stays on the player screen after the refusal.
			assertEquals(2, ((ViewFlipper) app.findViewById(R.id.fixed_flipper)).getDisplayedChild());
		} finally {
			// Stopped in finally so the refuser is gone for later tests.
			refuser.stop();
		}
	}
}
