package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Named playlists: the main queue saved under a name (menu playlistSaveAs, handed to
 * onOptionsItemSelected as the options-menu join of issue 5 does), then the playlist server lists
 * it, opens it and deletes it (context menu item Delete, handed to onContextItemSelected).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServerTest {
	/** What the context-menu join hands on for the menu item id on row i of a list. */
	static RoboMenuItem contextItem(ListView list, int id, int i) {
		// The list is the target view and i is both position and id; the override hands this info
		// on, as a real context menu would.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, i, i);
		return new RoboMenuItem(id) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
		};
	}

	/** Types text into the app's text_edit dialog and presses OK. */
	static void editOk(String text) {
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.textEditEdit)).setText(text);
		// The idle lets the save reach the files directory before the caller reads it.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle(200);
	}

	@Test public void savedQueueIsListedOpenedAndDeletedByThePlaylistServer() throws Exception {
		Silanoid app = AppHarness.start();
		RendererQueueTest.tones(app);
		RendererQueueTest.click(app, R.id.add_all);
		app.onOptionsItemSelected(new RoboMenuItem(R.id.playlistSaveAs));
		editOk("Party");
		// The playlist file is the entered name plus ".didl" in the app's files directory.
		File party = new File(app.getFilesDir(), "Party.didl");
		assertEquals(3, XmlPlaylist.read(new FileInputStream(party)).size());

		// Goes back until media_back is hidden, which is the top of the server list where the
		// Playlists row is.
		while (app.findViewById(R.id.media_back).getVisibility() == android.view.View.VISIBLE)
			LocalMediaTest.back(app, 1); // each level's list is there before the next back
		RendererQueueTest.tap(app, R.id.serverlist, AppHarness.titles(app, R.id.serverlist).indexOf("Playlists"));
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).contains("Party"), 10000));
		RendererQueueTest.tap(app, R.id.serverlist, AppHarness.titles(app, R.id.serverlist).indexOf("Party"));
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist)
				.equals(List.of("Alpha Tone", "Bravo Tone", "Charlie Tone")), 10000));

		RendererQueueTest.click(app, R.id.media_back);
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).contains("Party"), 10000));
		ListView list = (ListView) app.findViewById(R.id.serverlist);
		// Id 2 is the Delete entry; true means the app handled the item.
		assertTrue(app.onContextItemSelected(contextItem(list, 2, AppHarness.titles(app, R.id.serverlist).indexOf("Party"))));
		assertFalse(party.exists());
		// Checked without a wait, so the row must be gone as soon as the item is handled.
		assertFalse(AppHarness.titles(app, R.id.serverlist).contains("Party"));
	}
}
