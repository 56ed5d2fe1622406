package com.dalravel.upnpctrl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The control point jobs against the real peers of .ci/netns: minidlna ("TestMiniDLNA") and
 * gmediarender ("TestRenderer"), through the app's own Silanoid and CyberCtrlPoint.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpPeersTest {
	private static final String RENDERER_PID = "target/netns/gmediarender.pid";

	@After public void quit() {
		try { AppHarness.controller.pause().stop().destroy(); } catch (Exception e) { }
	}

	private static void prefs(String... keyValues) {
		android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1].equals("true") || keyValues[i + 1].equals("false"))
				ed.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			else
				ed.putString(keyValues[i], keyValues[i + 1]);
		ed.commit();
	}

	private static Silanoid startWithPeers() {
		Silanoid app = AppHarness.start();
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
		list.performItemClick(null, i, i);
	}

	private static boolean shows(Silanoid app, String... titles) {
		return AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).containsAll(List.of(titles)), 20000);
	}

	private static void signalRenderer(String signal) throws Exception {
		String pid = new String(Files.readAllBytes(new File(RENDERER_PID).toPath())).trim();
		new ProcessBuilder("kill", "-" + signal, pid).inheritIO().start().waitFor();
	}

	/** Starts gmediarender again with the command line of .ci/netns, so later tests find it. */
	private static void restartRenderer() throws Exception {
		Process p = new ProcessBuilder("gmediarender", "-I", "upnp0", "-f", "TestRenderer", "--gstout-audiosink=fakesink")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/netns/gmediarender.log"))).start();
		Files.write(new File(RENDERER_PID).toPath(), String.valueOf(p.pid()).getBytes());
	}

	@Test public void discoversPeersAndDropsLeavingAndNonMediaDevices() throws Exception {
		prefs("monitoring", "15", "conn_timeout", "2", "read_timeout", "2");
		Silanoid app = startWithPeers();
		List<String> servers = AppHarness.titles(app, R.id.serverlist);
		List<String> sorted = new ArrayList<String>(servers);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals("servers in the app's order", sorted, servers);
		assertEquals(List.of("Android Player", "TestRenderer"), AppHarness.titles(app, R.id.playlist));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.detected, "TestRenderer")));

		// a non-media device is blacklisted: dropped once and never added again
		CyberCtrlPoint cp = (CyberCtrlPoint) app.mCtrlPoint;
		List<String> added = new ArrayList<String>();
		cp.addDeviceChangeListener(new DeviceChangeListener() {
			public void deviceAdded(Device d) { added.add(d.getUDN()); }
			public void deviceRemoved(Device d) { }
		});
		Device basic = new Device();
		basic.loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>TestBasic</friendlyName>"
				+ "<manufacturer>test</manufacturer><modelName>basic</modelName><UDN>uuid:silanoid-test-basic</UDN></device></root>");
		basic.setHTTPPort(4404);
		basic.start();
		try {
			assertTrue("non-media device seen", AppHarness.waitUntil(() -> added.contains("uuid:silanoid-test-basic"), 15000));
			cp.search();
			basic.announce();
			AppHarness.idle(3000);
			assertEquals(1, added.stream().filter(u -> u.equals("uuid:silanoid-test-basic")).count());
			assertNull(cp.getDevice("uuid:silanoid-test-basic"));
		} finally {
			basic.stop();
		}

		// alive polling: a renderer that no longer answers is removed
		signalRenderer("STOP");
		try {
			assertTrue("unanswering renderer removed", AppHarness.waitUntil(() -> !AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 40000));
		} finally {
			signalRenderer("CONT");
		}
		// byebye: a renderer that quits is removed, and found again when it comes back
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 120000));
		signalRenderer("TERM");
		try {
			assertTrue("renderer removed on byebye", AppHarness.waitUntil(() -> !AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 15000));
		} finally {
			restartRenderer();
		}
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		assertEquals(List.of("Android Player", "TestRenderer"), AppHarness.titles(app, R.id.playlist));
	}

	@Test public void browsesDownToTheItemsAndBackUpWithPaging() {
		prefs("bwindow", "10");
		Silanoid app = startWithPeers();
		View back = app.findViewById(R.id.media_back);
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		tap(app, R.id.serverlist, "Browse Folders");
		assertTrue(shows(app, "Tones", "Many"));
		tap(app, R.id.serverlist, "Tones");
		assertTrue(shows(app, "Alpha Tone", "Bravo Tone", "Charlie Tone"));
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
		System.out.println("page 1: " + page);
		assertEquals(12, page.size());
		assertFalse(page.contains("Track 11"));
		String more = page.get(11);
		assertTrue(more, more.startsWith(app.getString(R.string.more)));
		tap(app, R.id.serverlist, more);
		assertTrue(shows(app, "Track 11", "Track 20"));
		assertFalse(AppHarness.titles(app, R.id.serverlist).contains("Track 10"));
		back.performClick();
		assertTrue(shows(app, "Track 01", "Track 10"));
	}

	@Test public void searchesThroughTheSearchContainer() {
		Silanoid app = startWithPeers();
		tap(app, R.id.serverlist, "TestMiniDLNA");
		assertTrue(shows(app, "Browse Folders"));
		assertEquals(app.getString(R.string.search), AppHarness.titles(app, R.id.serverlist).get(0));
		tap(app, R.id.serverlist, app.getString(R.string.search));
		assertTrue(shows(app, app.getString(R.string.songs_s), app.getString(R.string.anything_s)));
		tap(app, R.id.serverlist, app.getString(R.string.songs_s));
		AppHarness.idle(300);
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.textEditEdit)).setText("Bravo");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).equals(List.of("Bravo Tone")), 20000));
	}
}
