/*
 * Drives TuneInRadio and Mp3TunesServer through the app's own UI under Robolectric, against HTTP
 * servers that log each request to target/netns/<name>.log. Each test starts Silanoid under its
 * own ANDROID_ID and taps through browser rows, context menus and dialogs with the helpers below.
 * It then checks rows, dialog titles, toasts or the logged requests. Tests that play anything
 * first wait until the TestRenderer row appears, and the After method destroys the app so that its
 * renderers' events cannot reach the next test.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

/**
 * TuneIn radio and the MP3tunes locker through the app's own TuneInRadio and Mp3TunesServer,
 * against the stand-ins of stubs/ that .ci/netns starts (with gmediarender as the remote renderer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InternetServicesTest {
	/**
	 * Titles of the two services' rows in the browser, as browse and contextItem look them up.
	 */
	private static final String TUNEIN = "TuneIn Radio \u2122", MP3TUNES = "MP3tunes";

	/** Ends the app, so that no event of its renderers reaches the next test. */
	@After public void quit() {
		// Exceptions are ignored, so a test whose app is already gone does not fail a second time
		// here.
		try { AppHarness.controller.pause().stop().destroy(); } catch (Exception e) { }
	}

	/** Starts the app; serial is the device's ANDROID_ID, which TuneIn keeps presets under. */
	private static Silanoid start(String serial) {
		// Each test passes its own serial, so presets made by one test are not seen under another
		// test's ID.
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, serial);
		return AppHarness.start();
	}

	/** The row of the list showing title, as its adapter makes it. */
	private static View row(Silanoid app, int listId, String title) {
		ListView l = (ListView) app.findViewById(listId);
		int i = AppHarness.titles(app, listId).indexOf(title);
		assertTrue(title + " in " + AppHarness.titles(app, listId), i >= 0);
		// This is a fresh view from getView with no view to recycle, not the one on screen; clicks
		// on its children reach whatever handlers getView gave them.
		return l.getAdapter().getView(i, null, l);
	}

	private static boolean shows(Silanoid app, String... titles) {
		// Waits up to 20 s, idling the main looper, until every title is among the browser rows.
		return AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).containsAll(Arrays.asList(titles)), 20000);
	}

	/** Taps the browser rows of the path one after the other, as the user does. */
	private static void browse(Silanoid app, String... path) {
		for (String title : path) {
			// Each title must appear before it is tapped, since the rows of a level can only show
			// up after the previous tap has loaded them.
			assertTrue(title, shows(app, title));
			ListView l = (ListView) app.findViewById(R.id.serverlist);
			int i = AppHarness.titles(app, R.id.serverlist).indexOf(title);
			l.performItemClick(row(app, R.id.serverlist, title), i, i);
			AppHarness.idle(200);
		}
	}

	/** The item of a browser row's context menu, with the items its device offers (as MediaBrowser.createContextMenu hands on). */
	private static void contextItem(Silanoid app, String title, int itemId) {
		ListView l = (ListView) app.findViewById(R.id.serverlist);
		int i = AppHarness.titles(app, R.id.serverlist).indexOf(title);
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		menu.setCurrentMenuInfo(new AdapterView.AdapterContextMenuInfo(l, i, i));
		// The device of row i fills the menu, so the assertion fails when that device offers no
		// such item for this row.
		app.getServerItem(i).getDevice().createContextMenu(i, menu);
		assertNotNull("menu item " + itemId + " offered", menu.findItem(itemId));
		app.onContextItemSelected(menu.findItem(itemId));
		AppHarness.idle(200);
	}

	private static AlertDialog dialog() {
		// Returns the latest AlertDialog shown, so answer and dialogTitle act on whatever dialog
		// the previous step left up.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogTitle() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** Fills the fields of the latest dialog (id, text, ...) and presses one of its buttons. */
	private static void answer(int button, Object... fields) {
		AlertDialog d = dialog();
		// fields alternates a view id and the text for it: (R.id.a, "x", R.id.b, "y") fills two
		// EditTexts.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		d.getButton(button).performClick();
		// The idle lets the button's handler, and any dialog it opens, run before the next step.
		AppHarness.idle(300);
	}

	/** The check button of a browser row, the renderer chosen in the dialog, its player, play. */
	private static void playOn(Silanoid app, String title, String renderer) {
		row(app, R.id.serverlist, title).findViewById(R.id.pl_check).performClick();
		// The check button opens a list dialog of renderers; the item whose label equals renderer
		// is clicked by its index.
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(renderer));
		AppHarness.idle(200);
		app.findViewById(R.id.browser_home_back).performClick();
		// Back on the home page, the renderer row's right button opens its player, whose play
		// button on the flipper's third page starts playback.
		row(app, R.id.playlist, renderer).findViewById(R.id.right_btn).performClick();
		AppHarness.idle(200);
		((ViewFlipper) app.findViewById(R.id.fixed_flipper)).getChildAt(2).findViewById(R.id.play_btn).performClick();
	}

	private static boolean logged(String standIn, String request) {
		return AppHarness.waitUntil(() -> {
			try {
				// The log is read whole on each poll; a missing or unreadable file counts as not
				// logged yet, so the wait goes on until 20 s pass.
				return new String(Files.readAllBytes(new File("target/netns/" + standIn + ".log").toPath())).contains(request);
			} catch (Exception e) {
				return false;
			}
		}, 20000);
	}

	static RendererIfc renderer(Silanoid app, String name) {
		ListView l = (ListView) app.findViewById(R.id.playlist);
		// Maps name to a row index through the adapter's titles and returns the device of that
		// row.
		return (RendererIfc) ((MediaObject) l.getAdapter().getItem(AppHarness.titles(app, R.id.playlist).indexOf(name))).getDevice();
	}

	@Test public void tuneInBrowsesToAStationAndPlaysItsPlaylistsStreamOnBothRenderers() throws Exception {
		// ShadowMediaPlayer can only prepare sources it has info for; this one is the stream the
		// station's playlist names, given a length of 2000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://opml.radiotime.com/stream/s1001.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		Silanoid app = start("play");
		// Playing needs the remote renderer row, which appears only once discovery has found it.
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		browse(app, TUNEIN, "By location", "Europe", "Germany");
		assertTrue(shows(app, "Alster Jazz 98.1", "Elbe Rock Radio", "Hanse Nachrichten"));

		// the station's URL is a playlist (Tune.ashx): the renderer gets the stream it names
		playOn(app, "Alster Jazz 98.1", "TestRenderer");
		assertTrue("gmediarender fetches the stream", logged("tunein", "GET /stream/s1001.wav"));
		app.findViewById(R.id.player_home_back).performClick();
		row(app, R.id.playlist, "Android Player").findViewById(R.id.left_btn).performClick();
		playOn(app, "Alster Jazz 98.1", "Android Player");
		assertTrue("the local player plays the stream", AppHarness.waitUntil(() -> renderer(app, "Android Player").isPlaying(), 20000));
		// a station's PLS and M3U playlists (CRLF lines, as the stand-in writes them) name its stream
		assertEquals("http://opml.radiotime.com/stream/s1001.wav", TuneInRadio.getPls("http://opml.radiotime.com/stream/s1001.pls"));
		assertEquals("http://opml.radiotime.com/stream/s1001.wav", TuneInRadio.getM3u("http://opml.radiotime.com/stream/s1001.m3u"));
	}

	@Test public void tuneInSearchListsTheMatchingStations() {
		Silanoid app = start("search");
		browse(app, TUNEIN, "Search stations");
		// The query goes in through the text dialog that Search stations opens; only matching
		// stations may be listed, so the rock station must be absent.
		answer(DialogInterface.BUTTON_POSITIVE, R.id.textEditEdit, "jazz");
		assertTrue(shows(app, "Alster Jazz 98.1", "Prairie Jazz FM"));
		assertFalse(AppHarness.titles(app, R.id.serverlist).contains("Elbe Rock Radio"));
	}

	@Test public void tuneInAddsAndDeletesPresets() {
		Silanoid app = start("presets");
		browse(app, TUNEIN, "Music", "Jazz");
		assertTrue(shows(app, "Alster Jazz 98.1", "Prairie Jazz FM"));
		// Context item 21 gives the dialog with the add_bookmark title. It is used on both
		// stations so that both become presets.
		contextItem(app, "Alster Jazz 98.1", 21);
		contextItem(app, "Prairie Jazz FM", 21);
		assertEquals(app.getString(R.string.add_bookmark_msg, "Prairie Jazz FM"), dialogTitle());
		// Two back presses climb from Jazz to the level that lists Presets.
		app.findViewById(R.id.media_back).performClick();
		app.findViewById(R.id.media_back).performClick();
		browse(app, "Presets");
		assertTrue(shows(app, "Alster Jazz 98.1", "Prairie Jazz FM"));
		// Item 22 on a preset row takes that preset out, leaving only the other station once the
		// list reloads.
		contextItem(app, "Alster Jazz 98.1", 22);
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).equals(List.of("Prairie Jazz FM")), 20000));
	}

	@Test public void tuneInLogsInWithTheRightPasswordOnlyAndTakesTheAccountsPresets() throws Exception {
		// A preset is added for the account directly on the server before the app logs in, so it
		// must show under Presets afterwards.
		new URL("http://opml.radiotime.com/Preset.ashx?c=add&id=s1004&username=tester").openStream().close(); // made elsewhere
		// The static login flag is reset so the app starts logged out.
		TuneInRadio.mLogin = false;
		Silanoid app = start("login");
		contextItem(app, TUNEIN, 8);
		// The first dialog of item 8 is accepted, which opens the dialog asking for the account.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE, R.id.idEditEdit, "tester", R.id.pwEditEdit, "radio12");
		assertEquals(app.getString(R.string.tunein_login_error), dialogTitle());
		contextItem(app, TUNEIN, 8);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Only the password is entered this time; the success then shows that the account name
		// from the first try was kept in the dialog.
		answer(DialogInterface.BUTTON_POSITIVE, R.id.pwEditEdit, "radio123");
		assertEquals(app.getString(R.string.tunein_login_successful), dialogTitle());
		browse(app, TUNEIN, "Presets");
		assertTrue(shows(app, "Thames Classical"));
	}

	@Test public void tuneInRegistersWithACountryOfTheList() {
		Silanoid app = start("register");
		contextItem(app, TUNEIN, 8);
		// The negative button of the first dialog leads to the registration dialog instead of the
		// login one.
		answer(DialogInterface.BUTTON_NEGATIVE);
		Spinner countries = (Spinner) dialog().findViewById(R.id.countryEdit);
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < countries.getCount(); i++)
			names.add(String.valueOf(countries.getItemAtPosition(i)));
		// The spinner must hold exactly these five countries, in this order.
		assertEquals(List.of("Canada", "France", "Germany", "United Kingdom", "United States"), names);
		countries.setSelection(names.indexOf("Germany"));
		// The idle lets the spinner's selection handling run before the fields are filled.
		AppHarness.idle(300);
		answer(DialogInterface.BUTTON_POSITIVE, R.id.idEdit, "newuser", R.id.pwEdit, "secret", R.id.emailEdit, "new@example.com", R.id.cityEdit, "Berlin");
		assertEquals(app.getString(R.string.tunein_register_successful), dialogTitle());
	}

	/** Taps MP3tunes and logs in through the dialog that asks for the account. */
	private static void mp3TunesLogin(Silanoid app, String password) {
		browse(app, MP3TUNES);
		// Browsing to the locker without a login opens the account dialog, and the password given
		// here decides the outcome.
		answer(DialogInterface.BUTTON_POSITIVE, R.id.idEditEdit, "tester@example.com", R.id.pwEditEdit, password);
	}

	@Test public void mp3TunesLogsInWithTheRightPasswordOnly() {
		Silanoid app = start("mp3login");
		mp3TunesLogin(app, "locker12");
		assertTrue(ShadowToast.showedToast(app.getString(R.string.failed_login)));
		// After the failed try, context item 8 offers the login again, and only the password is
		// retyped.
		contextItem(app, MP3TUNES, 8);
		answer(DialogInterface.BUTTON_POSITIVE, R.id.pwEditEdit, "locker123");
		assertTrue(ShadowToast.showedToast(app.getString(R.string.successful_login)));
		browse(app, MP3TUNES);
		// A successful login makes the service's top level show its four entries.
		assertTrue(shows(app, "Albums", "Artists", "Playlists", "Search titles"));
	}

	@Test public void mp3TunesBrowsesAlbumsWithTheirArtToTracksAndPlaysOne() {
		Silanoid app = start("mp3browse");
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		mp3TunesLogin(app, "locker123");
		browse(app, MP3TUNES, "Albums");
		assertTrue(shows(app, "Grid", "Harbour Songs", "Northern Lights", "Piano Sketches"));
		ImageView art = (ImageView) row(app, R.id.serverlist, "Northern Lights").findViewById(R.id.pl_icon);
		// Art loads asynchronously, so the test waits for a bitmap whose top-right pixel has the
		// album's colour, not just for any drawable.
		assertTrue("album art shows", AppHarness.waitUntil(() -> art.getDrawable() instanceof BitmapDrawable
				&& corner(((BitmapDrawable) art.getDrawable()).getBitmap()) == Color.rgb(30, 90, 160), 20000)); // its colour in the locker
		browse(app, "Northern Lights");
		assertTrue(shows(app, "Beacon", "Cold Water"));
		playOn(app, "Beacon", "TestRenderer");
		// Playing must make the remote renderer request the track's locker path from the server.
		assertTrue("gmediarender fetches the track", logged("mp3tunes", "GET /storage/lockerget/3001"));
	}

	private static int corner(Bitmap bm) {
		return bm.getPixel(bm.getWidth() - 1, 0);
	}

	@Test public void mp3TunesSearchFindsTitles() {
		Silanoid app = start("mp3search");
		mp3TunesLogin(app, "locker123");
		browse(app, MP3TUNES, "Search titles");
		answer(DialogInterface.BUTTON_POSITIVE, R.id.textEditEdit, "rain");
		// The whole row list must equal the single matching title, so no other track may match the
		// query.
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.serverlist).equals(List.of("Nocturne for Rain")), 20000));
	}
}
