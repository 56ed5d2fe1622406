package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * The queues of the renderers (minidlna's Tones as the source): the check button of a browser row
 * adds the item to the queue of the renderer chosen in a dialog, kept in files/<UDN>.didl and read
 * back on the next start; the player's queue view plays and removes rows; the add, replace, add
 * all, remove and shuffle buttons work on the app's main queue.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererQueueTest {
	/** The row showing title, as the list's adapter makes it. */
	static View row(Silanoid app, int listId, String title) {
		// getView with no old view builds a fresh row, so its buttons work without any layout
		// pass.
		ListView l = (ListView) app.findViewById(listId);
		int i = AppHarness.titles(app, listId).indexOf(title);
		// On failure the message lists the titles the list does show.
		assertTrue(title + " in " + AppHarness.titles(app, listId), i >= 0);
		return l.getAdapter().getView(i, null, l);
	}

	static void tap(Silanoid app, int listId, int i) {
		ListView l = (ListView) app.findViewById(listId);
		// Position and id are both i.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	/** Opens minidlna's folder Tones from the server list: Alpha, Bravo and Charlie Tone. */
	static void tones(Silanoid app) {
		// Each level loads in the background, so every title is waited for before its row is
		// tapped; 30 s leaves time to discover the server.
		for (String title : new String[] { "TestMiniDLNA", "Browse Folders", "Tones" }) {
			assertTrue(title, AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).contains(title), 30000));
			tap(app, R.id.serverlist, AppHarness.titles(app, R.id.serverlist).indexOf(title));
		}
		// Tones holds exactly three items, so a size of 3 means the folder has loaded.
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).size() == 3, 30000));
	}

	/** The check button of the browser row title, then the renderer named in the dialog. */
	static void addToQueue(Silanoid app, String title, String renderer) {
		row(app, R.id.serverlist, title).findViewById(R.id.pl_check).performClick();
		AlertDialog renderers = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's item is found by the renderer's name, so the order of its items does not
		// matter.
		shadowOf(renderers).clickOnItem(Arrays.asList(shadowOf(renderers).getItems()).indexOf(renderer));
		AppHarness.idle(200);
	}

	static void click(Silanoid app, int id) {
		app.findViewById(id).performClick();
		AppHarness.idle(100);
	}

	static MediaQueue saved(Silanoid app, String renderer) throws Exception {
		ListView l = (ListView) app.findViewById(R.id.playlist);
		MediaObject mo = (MediaObject) l.getAdapter().getItem(AppHarness.titles(app, R.id.playlist).indexOf(renderer));
		// Each renderer's queue file is its UDN plus ".didl"; no file means an empty queue.
		File f = new File(app.getFilesDir(), mo.getDevice().getUDN() + ".didl");
		return f.exists() ? XmlPlaylist.read(new FileInputStream(f)) : new MediaQueue();
	}

	static int queueSize(Silanoid app, String renderer) {
		// Any read error gives -1, so a wait on the size keeps polling while the file is missing
		// or half written.
		try { return saved(app, renderer).size(); } catch (Exception e) { return -1; }
	}

	@Test public void switchingRenderersKeepsEachOnesCurrentItem() throws Exception {
		Silanoid app = PlayerExtrasTest.startWithQueue(PlayerExtrasTest.track("One", "Ann"), PlayerExtrasTest.track("Two", "Bob"));
		click(app, R.id.stop_btn); // a known state first: the tap's play then need not stop
		// Row 1 is Two.
		tap(app, R.id.player_playlist, 1);
		assertTrue(AppHarness.waitUntil(() -> app.getPlayer().isPlaying(), 10000));
		AppHarness.idle(300);
		click(app, R.id.stop_btn);
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		RendererIfc ap = InternetServicesTest.renderer(app, "Android Player"), tr = InternetServicesTest.renderer(app, "TestRenderer");
		// to TestRenderer and back: Android Player's current row is still Two
		row(app, R.id.playlist, "TestRenderer").findViewById(R.id.right_btn).performClick();
		row(app, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		// 1 is Two's row, set by the tap before the switch.
		assertEquals(1, app.getPlayer().getRendererMapCurrent(ap));
		// the play button of Android Player's row leaves the active TestRenderer's current row alone
		row(app, R.id.playlist, "TestRenderer").findViewById(R.id.right_btn).performClick();
		row(app, R.id.playlist, "Android Player").findViewById(R.id.play_btn).performClick();
		AppHarness.idle(300);
		// -1 means no current row.
		assertEquals(-1, app.getPlayer().getRendererMapCurrent(tr));
		// the same button stops Android Player, and its STOPPED brings no next item
		assertTrue(AppHarness.waitUntil(() -> app.isPlaying(ap), 10000));
		row(app, R.id.playlist, "Android Player").findViewById(R.id.play_btn).performClick();
		// The wait fails only if Android Player plays again at any point within 2 s.
		assertFalse(AppHarness.waitUntil(() -> app.isPlaying(ap), 2000));
	}

	@Test public void checkButtonAddsToTheChosenRenderersQueueKeptAcrossStarts() throws Exception {
		Silanoid app = AppHarness.start();
		tones(app);
		addToQueue(app, "Bravo Tone", "Android Player");
		assertTrue(AppHarness.waitUntil(() -> queueSize(app, "Android Player") == 1, 10000));
		assertEquals("Bravo Tone", saved(app, "Android Player").get(0).getTitle());

		// The queue is read back from its file by the new activity.
		AppHarness.controller.pause().stop().destroy();
		Silanoid again = AppHarness.start();
		row(again, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		click(again, R.id.player_playlist_btn);
		assertEquals(List.of("Bravo Tone"), AppHarness.titles(again, R.id.player_playlist));
	}

	@Test public void playerQueueViewPlaysAndRemovesRows_buttonsFillTheMainQueue() throws Exception {
		Silanoid app = AppHarness.start();
		// a look at the (empty) player of Android Player first, then back to the browser
		click(app, R.id.browser_home_back);
		row(app, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		click(app, R.id.player_home_back);
		row(app, R.id.playlist, "Android Player").findViewById(R.id.left_btn).performClick();
		tones(app);

		click(app, R.id.add_all);
		assertEquals(3, AppHarness.mainQueue(app).size());
		click(app, R.id.add2);
		// add2 appends the folder's three items again, 3 + 3 = 6; replace2 then leaves only those
		// three.
		assertEquals(6, AppHarness.mainQueue(app).size());
		click(app, R.id.replace2);
		assertEquals(3, AppHarness.mainQueue(app).size());

		addToQueue(app, "Alpha Tone", "Android Player");
		addToQueue(app, "Charlie Tone", "Android Player");
		click(app, R.id.browser_home_back);
		row(app, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		// Child 2 of the flipper is the player screen.
		assertEquals(2, ((ViewFlipper) app.findViewById(R.id.fixed_flipper)).getDisplayedChild());
		click(app, R.id.player_playlist_btn);
		assertEquals(View.VISIBLE, app.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(List.of("Alpha Tone", "Charlie Tone"), AppHarness.titles(app, R.id.player_playlist));

		// tap plays the row; in edit mode a tap removes it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ListView queue = (ListView) app.findViewById(R.id.player_playlist);
		tap(app, R.id.player_playlist, 1);
		assertEquals("Charlie Tone", ((TextView) app.findViewById(R.id.artist_title)).getText().toString().trim());
		assertTrue(((MediaObject) queue.getAdapter().getItem(1)).getPlaying());
		app.findViewById(R.id.player_edit_btn).performClick();
		tap(app, R.id.player_playlist, 0);
		assertEquals(List.of("Charlie Tone"), AppHarness.titles(app, R.id.player_playlist));
		// The removal is saved to the renderer's file, which is polled.
		assertTrue(AppHarness.waitUntil(() -> queueSize(app, "Android Player") == 1, 10000));

		// shuffle and remove under the queue view
		click(app, R.id.shuffle2);
		assertEquals(3, AppHarness.mainQueue(app).size());
		// sub1 empties the main queue: 3 rows down to 0.
		click(app, R.id.sub1);
		assertEquals(0, AppHarness.mainQueue(app).size());
	}
}
