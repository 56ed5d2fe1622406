package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cybergarage.upnp.ControlPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The entry points the first commit left unjoined: the options menu of each screen, the context
 * menus of the lists, the built-in servers and their preferences, the cover tap, the launcher
 * shortcut and the VIEW intent, each from the control a user touches.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {
	private ActivityController<Silanoid> controller;

	/**
	 * Setup runs create, start and resume; the idle lets work posted during start-up finish before
	 * the test reads the screen.
	 */
	private Silanoid start(Intent intent) {
		controller = Robolectric.buildActivity(Silanoid.class, intent).setup();
		AppHarness.idle(200);
		return controller.get();
	}

	@After public void quit() {
		// Null when a test fails before its first start; a second start in a test replaces this,
		// so only the latest activity is torn down here.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Lays the screen out, as a frame would, so that list rows exist. */
	private static void layout(Activity a) {
		// Robolectric lays nothing out by itself, so without an exact measure and layout a
		// ListView has no child rows and getChildAt gives null.
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Opens the options menu as the menu key does and returns what it holds. */
	private static Menu menu(Silanoid app) {
		// The menu is closed again at once, but the returned Menu stays usable: tests call
		// performIdentifierAction on it afterwards.
		app.openOptionsMenu();
		AppHarness.idle(100);
		Menu m = shadowOf(app).getOptionsMenu();
		app.closeOptionsMenu();
		return m;
	}

	/**
	 * Items hidden in onPrepareOptionsMenu stay in the menu, so size alone would count them too.
	 */
	private static List<Integer> shown(Menu m) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).isVisible()) ids.add(m.getItem(i).getItemId());
		return ids;
	}

	/** The row of a list that shows the given title, laid out as on screen. */
	private static View row(Silanoid app, int listId, String title) {
		layout(app);
		ListView list = (ListView) app.findViewById(listId);
		int pos = AppHarness.titles(app, listId).indexOf(title);
		assertTrue(title + " listed", pos >= 0);
		// Child indices start at the first visible row, not at 0; a row below the 800-pixel screen
		// has no child and gives null.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Taps the row of a list that shows the given title. */
	private static void tap(Silanoid app, int listId, String title) {
		View v = row(app, listId, title);
		ListView list = (ListView) app.findViewById(listId);
		list.performItemClick(v, list.getPositionForView(v), 0);
		AppHarness.idle(100);
	}

	/** Long-presses the row of a list and returns the titles of the context menu it opens. */
	private static List<String> contextMenu(Silanoid app, int listId, String title) {
		// The context menu is shown as an AlertDialog whose adapter holds the MenuItems, in menu
		// order.
		row(app, listId, title).performLongClick();
		AppHarness.idle(100);
		Adapter ad = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) l.add(((MenuItem) ad.getItem(i)).getTitle().toString());
		return l;
	}

	/** Chooses an entry of the context menu on show. */
	private static void choose(Silanoid app, List<String> menu, int title) {
		// The list must come from the dialog now on show; indices in an older list may not match
		// it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menu.indexOf(app.getString(title)));
		AppHarness.idle(100);
	}

	private static String infoText() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.info_text)).getText().toString();
	}

	/**
	 * The name is the file's base name, so "uuid:<id>" gives a renderer's own queue; mode 0 is
	 * private and overwrites an older file.
	 */
	private static void savePlaylist(String name, String... titles) throws Exception {
		MediaQueue q = new MediaQueue();
		for (String t : titles) {
			MediaObject mo = new MediaObject();
			mo.setTitle(t);
			mo.setArtist("Some Artist");
			mo.setUpnpClass("object.item.audioItem.musicTrack");
			mo.setRes("http://10.77.0.1:9/" + t + ".mp3");
			q.add(mo);
		}
		try (OutputStream o = RuntimeEnvironment.getApplication().openFileOutput(name + XmlPlaylist.EXT, 0)) {
			XmlPlaylist.write(q, o);
		}
	}

	private static boolean lists(Silanoid app, int listId, String row) {
		return AppHarness.titles(app, listId).contains(row);
	}

	/**
	 * The idle lets a dialog opened by a posted action appear before the latest one is read.
	 */
	private static AlertDialog dialog() {
		AppHarness.idle(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AppHarness.idle(100);
	}

	@Test public void eachOptionsMenuItemReachesItsHandler() throws Exception {
		// Written before start so the app reads it at start; this is the file default shared
		// preferences use. An MX of "1" keeps the start-up search answers within a second.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dalravel.upnpctrl_preferences", 0)
				.edit().putString("mxvalue", "1").commit();
		Silanoid app = start(new Intent(Intent.ACTION_MAIN));
		// Up to 30 s for a peer server to answer the start-up search.
		assertTrue(AppHarness.waitUntil(() -> lists(app, R.id.serverlist, "TestMiniDLNA"), 30000));

		// the browser: server_option and player_option; renderer has no handler and stays hidden
		Menu m = menu(app);
		List<Integer> ids = shown(m);
		for (int id : new int[] { R.id.add_item, R.id.playlistSaveAs, R.id.search_devs, R.id.settings, R.id.sleep, R.id.about, R.id.sendlog })
			assertTrue(ids.contains(id));
		// Sort belongs to the renderer list and renderer has no handler, so neither may show on
		// the browser.
		assertFalse(ids.contains(R.id.sort) || ids.contains(R.id.renderer));

		// add_item: the item_edit dialog puts a typed item in the queue
		m.performIdentifierAction(R.id.add_item, 0);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.title)).setText("Typed Item");
		((EditText) d.findViewById(R.id.url)).setText("http://10.77.0.1:9/typed.mp3");
		press(d, DialogInterface.BUTTON_POSITIVE);
		// A typed item is appended, so it is the queue's last element.
		assertEquals("Typed Item", AppHarness.mainQueue(app).lastElement().getTitle());

		// playlistSaveAs: the queue is saved under the typed name
		m.performIdentifierAction(R.id.playlistSaveAs, 0);
		d = dialog();
		((EditText) d.findViewById(R.id.textEditEdit)).setText("Saved");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Arrays.asList(app.fileList()).contains("Saved" + XmlPlaylist.EXT));

		// search_devs: a new M-SEARCH, answered by the peers
		AppHarness.idle(2500); // answers to the search at start are over (MX 1)
		// Registered only after the quiet wait, so only answers to the new search set the flag.
		AtomicBoolean answered = new AtomicBoolean();
		((ControlPoint) app.mCtrlPoint).addSearchResponseListener(p -> answered.set(true));
		m.performIdentifierAction(R.id.search_devs, 0);
		assertTrue(AppHarness.waitUntil(answered::get, 10000));

		// settings: the preferences screen, for a result
		m.performIdentifierAction(R.id.settings, 0);
		// This takes the intent off the shadow's queue, so later reads see only newer starts.
		ShadowActivity.IntentForResult r = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(SharedPreference.class.getName(), r.intent.getComponent().getClassName());

		// sleep, about and send-log dialogs
		m.performIdentifierAction(R.id.sleep, 0);
		// The sleep dialog offers one item per entry of sleeptimes.
		assertEquals(app.getResources().getStringArray(R.array.sleeptimes).length, shadowOf(dialog()).getItems().length);
		m.performIdentifierAction(R.id.about, 0);
		assertEquals(app.getString(R.string.about_msg), ((TextView) dialog().findViewById(R.id.about_text)).getText().toString());
		m.performIdentifierAction(R.id.sendlog, 0);
		// With no SendLog installed, the neutral button only shows this toast.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Install 'SendLog' from the market", ShadowToast.getTextOfLatestToast());

		// the renderer list: playlist_option; sort turns dragging on for its list
		app.findViewById(R.id.browser_home_back).performClick();
		m = menu(app);
		assertTrue(shown(m).contains(R.id.sort) && !shown(m).contains(R.id.add_item));
		m.performIdentifierAction(R.id.sort, 0);
		// Read by reflection: renaming this private field breaks the test. Non-null means dragging
		// is on.
		assertNotNull(ReflectionHelpers.getField(app.findViewById(R.id.playlist), "mDropListener"));
	}

	@Test public void contextMenusOfferTheDeviceItemsAndInfo() throws Exception {
		// Saved before start so the playlist server lists it when first opened.
		savePlaylist("Party", "First Song");
		Silanoid app = start(new Intent(Intent.ACTION_MAIN));
		String mp3tunes = app.getString(R.string.mp3tunes_server), info = app.getString(R.string.info);

		// a server row: Mp3TunesServer's items, then Info
		List<String> menu = contextMenu(app, R.id.serverlist, mp3tunes);
		// The device's own items come first and Info is always last.
		assertEquals(Arrays.asList(app.getString(R.string.edit), app.getString(R.string.presentation), info), menu);
		choose(app, menu, R.string.presentation);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// Each choice closes the menu, so it is opened again for every entry.
		choose(app, contextMenu(app, R.id.serverlist, mp3tunes), R.string.info);
		assertTrue(infoText(), infoText().contains(mp3tunes));

		// a browser item: a saved playlist offers Delete (PlaylistServer), then Info
		tap(app, R.id.serverlist, app.getString(R.string.playlist_server));
		assertTrue(AppHarness.waitUntil(() -> lists(app, R.id.serverlist, "Party"), 10000));
		menu = contextMenu(app, R.id.serverlist, "Party");
		assertEquals(Arrays.asList(app.getString(R.string.delete), info), menu);
		choose(app, menu, R.string.info);
		assertTrue(infoText(), infoText().contains("Party"));
		choose(app, contextMenu(app, R.id.serverlist, "Party"), R.string.delete);
		assertFalse(lists(app, R.id.serverlist, "Party"));
		// Delete removes both the row and the playlist file.
		assertFalse(Arrays.asList(app.fileList()).contains("Party" + XmlPlaylist.EXT));

		// a renderer row (a RendererAdapter): the local renderer's items, then Info
		app.findViewById(R.id.browser_home_back).performClick();
		menu = contextMenu(app, R.id.playlist, "Android Player");
		// The local renderer offers start_upnp and edit before Info.
		assertEquals(Arrays.asList(app.getString(R.string.start_upnp), app.getString(R.string.edit), info), menu);
		choose(app, menu, R.string.info);
		assertTrue(infoText(), infoText().contains("Android Player"));
		choose(app, contextMenu(app, R.id.playlist, "Android Player"), R.string.edit);
		assertEquals("Android Player", ((EditText) dialog().findViewById(R.id.textEditEdit)).getText().toString());
	}

	/** Ticks the preference with the given key on the settings screen, as a tap on its row does. */
	private static void tick(SharedPreference s, String key) {
		// Each matching preference row gets one tap, which toggles a checkbox preference: round 0
		// turns the three servers off, round 1 back on.
		ListView l = s.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) l.getAdapter().getItem(i)).getKey()))
				l.performItemClick(null, i, l.getItemIdAtPosition(i));
	}

	@Test public void builtInServersFollowTheirPreferences() throws Exception {
		Silanoid app = start(new Intent(Intent.ACTION_MAIN));
		String playlists = app.getString(R.string.playlist_server), mp3tunes = app.getString(R.string.mp3tunes_server);
		// The title holds a trademark sign and must match exactly.
		String tunein = "TuneIn Radio \u2122";
		assertTrue(lists(app, R.id.serverlist, playlists) && lists(app, R.id.serverlist, mp3tunes) && lists(app, R.id.serverlist, tunein));
		for (int round = 0; round < 2; round++) {
			menu(app).performIdentifierAction(R.id.settings, 0);
			ShadowActivity.IntentForResult r = shadowOf(app).getNextStartedActivityForResult();
			SharedPreference settings = Robolectric.buildActivity(SharedPreference.class, r.intent).setup().get();
			for (String key : new String[] { PlaylistServer.ENABLED, Mp3TunesServer.ENABLED, TuneInRadio.ENABLED })
				tick(settings, key);
			// Even a cancelled result makes the app reread the preferences and rebuild the server
			// list.
			shadowOf(app).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
			AppHarness.idle(200);
			boolean on = round == 1;
			assertEquals(on, lists(app, R.id.serverlist, playlists));
			assertEquals(on, lists(app, R.id.serverlist, mp3tunes));
			assertEquals(on, lists(app, R.id.serverlist, tunein));
		}
	}

	@Test public void coverTapOpensTheCoverMenu() throws Exception {
		// A fixed renderer id makes the local renderer's queue file name known: "uuid:cover-test".
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dalravel.upnpctrl_preferences", 0)
				.edit().putString("android_renderer_uuid", "cover-test").commit();
		savePlaylist("uuid:cover-test", "First Song"); // the local renderer's queue
		Silanoid app = start(new Intent(Intent.ACTION_MAIN));
		// renderer list → the local renderer's player → its queue → play the song → back to the cover
		app.findViewById(R.id.browser_home_back).performClick();
		// The row's right button hands this renderer to the player.
		row(app, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		app.findViewById(R.id.player_playlist_btn).performClick();
		tap(app, R.id.player_playlist, "First Song");
		// The same button toggles between queue and cover, so a second press brings the cover
		// back.
		app.findViewById(R.id.player_playlist_btn).performClick();

		app.findViewById(R.id.album_art).performClick();
		AlertDialog cover = dialog();
		// The cover menu holds exactly Info then Webinfo, in that order.
		assertEquals(app.getString(R.string.info) + ", " + app.getString(R.string.webinfo), TextUtils.join(", ", shadowOf(cover).getItems()));
		shadowOf(cover).clickOnItem(0);
		assertTrue(infoText(), infoText().contains("First Song"));
	}

	@Test public void shortcutOpensItsPlaylist() throws Exception {
		savePlaylist("Party", "First Song", "Second Song");
		savePlaylist("Chill", "Slow Song");
		// A launch with a playlist extra loads that playlist as the main queue.
		Silanoid app = start(new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST, "Party"));
		assertEquals(2, AppHarness.mainQueue(app).size());
		assertEquals("First Song", AppHarness.mainQueue(app).get(0).getTitle());
		// the app runs already (singleTask): the shortcut's intent comes to onNewIntent
		controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(Silanoid.EXTRA_PLAYLIST, "Chill"));
		assertEquals(1, AppHarness.mainQueue(app).size());
		assertEquals("Slow Song", AppHarness.mainQueue(app).get(0).getTitle());
	}

	/** MediaStore for the VIEW test: audio titles matching the search, nothing else. */
	public static class Media extends ContentProvider {
		/**
		 * The last search argument, so the test can check the LIKE pattern the app built.
		 */
		static String search;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(proj);
			// Only audio queries with selection arguments get a row; every other query is empty.
			if (uri.equals(android.provider.MediaStore.Audio.Media.getContentUri("external")) && args != null) {
				search = args[0];
				Object[] row = new Object[proj.length];
				// Only the first projected column is filled: the search text without its % signs.
				row[0] = args[0].replace("%", "");
				c.addRow(row);
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test public void viewIntentSearchesTheTitleInLocalMedia() throws Exception {
		// Registered under MediaStore's authority, so the app's MediaStore queries reach this
		// provider.
		Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
		// "%20" decodes to a space; the app searches "%My Song%", without the "01. " prefix and
		// the extension.
		Silanoid app = start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Music/01.%20My%20Song.mp3")));
		assertTrue(AppHarness.waitUntil(() -> lists(app, R.id.serverlist, "My Song"), 10000));
		assertEquals("%My Song%", Media.search);
		// with the local media server off, the app opens on the file all the same
		controller.pause().stop().destroy();
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(LocalMediaServer.ENABLED, false).commit();
		// The same VIEW intent again; start replaces the controller, so quit tears this one down.
		assertFalse(lists(start(app.getIntent()), R.id.serverlist, app.getString(R.string.local_server)));
	}
}
