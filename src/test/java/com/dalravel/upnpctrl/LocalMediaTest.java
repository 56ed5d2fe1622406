/*
 * Runs the app under Robolectric against a fake MediaStore and checks the local media features end
 * to end. Before each test Store is registered for the "media" authority, so every query the app
 * makes there reads the fixed rows in Store.TABLES, whose file paths all point into DIR. The open,
 * click and back helpers tap rows of the browser list and wait until the list gets a new adapter,
 * which is how each test knows a level has loaded before it asserts on titles. Tests that need a
 * real file call wav first, which also makes DIR the external storage directory, and each test
 * starts the app through AppHarness and tears it down afterwards.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

/** Local playback (job 16), the MediaStore browse (job 18) and the local HTTP server (job 19). */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
	static final File DIR = new File("target/sdcard").getAbsoluteFile();

	@Before public void mediaStore() throws IOException {
		// Registered before the app starts, so its first MediaStore query already reaches Store.
		Robolectric.setupContentProvider(Store.class, "media");
	}

	@After public void quit() {
		AppHarness.controller.pause().stop().destroy(); // frees the server's port
	}

	/**
	 * back counts the levels it climbs: after Audio, Albums and First Album, back(app, 2) lands on
	 * the Audio level, where Artists is listed again.
	 */
	@Test public void browsesAudioImagesAndVideoFromMediaStore() throws Exception {
		Silanoid app = AppHarness.start();
		open(app, app.getString(R.string.local_server));
		assertEquals(Arrays.asList("Audio", "Images", "Video"), AppHarness.titles(app, R.id.serverlist));
		open(app, "Audio");
		open(app, app.getString(R.string.albums));
		assertEquals(Arrays.asList("First Album", "Second Album"), AppHarness.titles(app, R.id.serverlist));
		open(app, "First Album");
		assertEquals(Arrays.asList("Alpha", "Bravo"), AppHarness.titles(app, R.id.serverlist));
		MediaObject alpha = item(app, "Alpha");
		// The resource is the _data of Store's Alpha row, and the album art is the album_art of
		// the albums row with _id 1, which matches Alpha's album_id.
		assertEquals("file://" + DIR + "/alpha.wav", alpha.getRes());
		assertEquals("file://" + DIR + "/cover1.png", alpha.getAlbumArt());
		back(app, 2);
		open(app, app.getString(R.string.artists));
		open(app, "Ann");
		// The table for artist 1's albums holds only First Album; the all-tracks entry comes
		// before it.
		assertEquals(Arrays.asList(app.getString(R.string.all_tracks), "First Album"), AppHarness.titles(app, R.id.serverlist));
		open(app, app.getString(R.string.all_tracks));
		assertEquals(Arrays.asList("Alpha", "Bravo"), AppHarness.titles(app, R.id.serverlist));
		back(app, 3);
		open(app, app.getString(R.string.genres));
		open(app, "Rock");
		// Only Charlie is in the members table of genre 1.
		assertEquals(Arrays.asList("Charlie"), AppHarness.titles(app, R.id.serverlist));
		back(app, 2);
		open(app, app.getString(R.string.playlists));
		open(app, "Mix");
		assertEquals(Arrays.asList("Bravo", "Charlie"), AppHarness.titles(app, R.id.serverlist));
		back(app, 2);
		// Tapping this row opens the search dialog rather than a new level, so click is used
		// instead of open.
		click(app, app.getString(R.string.titles_s));
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.textEditEdit)).setText("rav");
		// Taken before the press, so waitList can tell when the result list replaces it.
		Adapter before = ((ListView) app.findViewById(R.id.serverlist)).getAdapter();
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitList(app, before);
		// Store reads LIKE "%rav%" as a plain substring test for "rav", so of the three titles
		// only Bravo matches.
		assertEquals(Arrays.asList("Bravo"), AppHarness.titles(app, R.id.serverlist));
		back(app, 2);
		open(app, "Images");
		open(app, app.getString(R.string.all_images));
		assertEquals(Arrays.asList("Photo"), AppHarness.titles(app, R.id.serverlist));
		assertEquals("image/jpeg", item(app, "Photo").getMime());
		back(app, 1);
		open(app, app.getString(R.string.image_cover));
		// Camera is the bucket_display_name of the single image row, so the folder holds only
		// Photo.
		open(app, "Camera");
		assertEquals(Arrays.asList("Photo"), AppHarness.titles(app, R.id.serverlist));
		back(app, 3);
		open(app, "Video");
		assertEquals(Arrays.asList("Clip"), AppHarness.titles(app, R.id.serverlist));
		assertTrue(item(app, "Clip").isVideo());
	}

	/**
	 * Every MediaPlayer the app creates is collected, and every data source reports 600000 ms with
	 * no preparation delay, so playback can start without decoding the file.
	 */
	@Test public void androidPlayerPlaysAudioAndHandsImagesAndVideoToViewers() throws Exception {
		File alpha = wav("alpha.wav");
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// With this on, a viewer ticked in the chooser is remembered for its MIME type.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("remember_viewers", true).commit();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Two image viewers force a chooser, while the single video viewer lets Clip open without
		// one.
		viewer(pm, "image/jpeg", "ViewerOne");
		viewer(pm, "image/jpeg", "ViewerTwo");
		viewer(pm, "video/mp4", "Movies");
		Silanoid app = AppHarness.start();

		// "Android Player" chosen again after another renderer
		choose(app, "Android Player");
		choose(app, "TestRenderer");
		choose(app, "Android Player");
		open(app, app.getString(R.string.local_server));
		open(app, "Audio");
		open(app, app.getString(R.string.albums));
		open(app, "First Album");
		click(app, "Alpha");
		// All players are searched, because the app may create more than one; the match is the one
		// playing Alpha's path.
		assertTrue("Alpha plays on the app's MediaPlayer", AppHarness.waitUntil(() -> players.stream().anyMatch(p ->
				p.isReallyPlaying() && DataSource.toDataSource(alpha.getPath()).equals(p.getDataSource())), 30000));

		// an image goes to the viewer chooser; the viewer ticked for its MIME type is kept
		back(app, 3);
		open(app, "Images");
		open(app, app.getString(R.string.all_images));
		click(app, "Photo");
		assertTrue(AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(chooser).getView()).setChecked(true);
		shadowOf(chooser).clickOnItem(1);
		Intent view = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("ViewerTwo", view.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(DIR, "photo.jpg")), view.getData());
		// Clearing the latest dialog lets the assertNull below show that no chooser opened on the
		// next tap.
		ShadowAlertDialog.reset();
		app.onPreferencesChanged(); // as on the return from the settings: the kept viewers are read back
		assertEquals("ViewerTwo", viewerOf(app, "Photo"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a video with a single viewer goes straight to it
		back(app, 2);
		open(app, "Video");
		assertEquals("Movies", viewerOf(app, "Clip"));

		// the kept viewer is uninstalled: the chooser is shown again
		back(app, 1);
		open(app, "Images");
		open(app, app.getString(R.string.all_images));
		// ViewerThree is added and ViewerTwo removed, so two image viewers remain and the kept
		// choice no longer resolves.
		viewer(pm, "image/jpeg", "ViewerThree");
		shadowOf(pm).removeActivity(new ComponentName("org.example.viewers", "ViewerTwo"));
		// Makes started intents fail when no installed activity resolves them.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(app, "Photo");
		assertTrue(AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		assertEquals(app.getString(R.string.select_viewer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test public void testRendererFetchesALocalItemFromTheAppsServer() throws Exception {
		File file = wav("alpha.wav");
		byte[] alpha = Files.readAllBytes(file.toPath());
		// the server's log is on from level 4
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("loglevel", "6").commit();
		Silanoid app = AppHarness.start();
		choose(app, "TestRenderer");
		open(app, app.getString(R.string.local_server));
		open(app, "Audio");
		open(app, app.getString(R.string.albums));
		open(app, "First Album");
		click(app, "Alpha");

		// gmediarender, given the app's URL, fetches the file from the app's HTTP server
		assertTrue(AppHarness.waitUntil(() -> ShadowLog.getLogsForTag("LocalMediaServer").stream()
				.anyMatch(l -> l.msg.equals("uri: " + file.getPath())), 30000));
		String url = app.getRemoteUri("file://" + file.getPath());
		// The app's URL for the local file must point at its own HTTP server on port 8080.
		assertTrue(url, url.startsWith("http://10.77.0.1:8080/"));

		// HEAD and GET with a Range give that part of the file
		HttpURLConnection head = range(url, "HEAD", "bytes=100-199");
		// The range 100-199 is inclusive, so 100 bytes out of the 240044-byte file (44-byte header
		// plus 240000 samples).
		assertEquals(206, head.getResponseCode());
		assertEquals("bytes 100-199/" + alpha.length, head.getHeaderField("Content-Range"));
		assertEquals(100, head.getContentLengthLong());
		// An open range from 8000 returns the rest of the file, 240044 - 8000 = 232044 bytes.
		HttpURLConnection get = range(url, "GET", "bytes=8000-");
		assertEquals(206, get.getResponseCode());
		assertArrayEquals(Arrays.copyOfRange(alpha, 8000, alpha.length), get.getInputStream().readAllBytes());
	}

	// ---------------------------------------------------------------- helpers

	static HttpURLConnection range(String url, String method, String range) throws IOException {
		// Method and Range are set before anything reads the response, as HttpURLConnection allows
		// them only before it connects.
		HttpURLConnection c = get(url);
		c.setRequestMethod(method);
		c.setRequestProperty("Range", range);
		return c;
	}

	/** A request on a connection of its own: a kept-alive one would outlive the app's server. */
	static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Connection", "close");
		// A stalled server fails the read after 20 s instead of hanging the test.
		c.setReadTimeout(20000);
		return c;
	}

	/** Taps the right button of the renderer row with this name: the player takes that renderer. */
	static void choose(Silanoid app, String name) {
		// Renderers are found by discovery, so the row may take up to 30 s to appear.
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains(name), 30000));
		ListView renderers = (ListView) app.findViewById(R.id.playlist);
		int row = AppHarness.titles(app, R.id.playlist).indexOf(name);
		// The row view comes straight from the adapter, so no layout pass is needed before tapping
		// its right button.
		renderers.getAdapter().getView(row, null, renderers).findViewById(R.id.right_btn).performClick();
		AppHarness.idle(200);
	}

	/** Taps an image or video row and gives the viewer started for it. */
	static String viewerOf(Silanoid app, String title) {
		while (shadowOf(app).getNextStartedActivityForResult() != null) ;
		click(app, title);
		// Peeks first, so the wait does not consume the start that the next line reads.
		assertTrue(AppHarness.waitUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null, 30000));
		return shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	static void viewer(PackageManager pm, String mime, String name) throws Exception {
		ComponentName c = new ComponentName("org.example.viewers", name);
		// IfNotPresent lets the same viewer be registered again without duplication.
		shadowOf(pm).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW, mime);
		// Implicit VIEW intents only resolve to activities whose filter has the DEFAULT category.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(c, f);
	}

	static MediaObject item(Silanoid app, String title) {
		// The position in the titles list is taken as the adapter position.
		int i = AppHarness.titles(app, R.id.serverlist).indexOf(title);
		assertTrue(title + " listed", i >= 0);
		return (MediaObject) ((ListView) app.findViewById(R.id.serverlist)).getAdapter().getItem(i);
	}

	/** Taps the row of the browser list with this title. */
	static void click(Silanoid app, String title) {
		int i = AppHarness.titles(app, R.id.serverlist).indexOf(title);
		assertTrue(title + " listed in " + AppHarness.titles(app, R.id.serverlist), i >= 0);
		((ListView) app.findViewById(R.id.serverlist)).performItemClick(null, i, i);
		AppHarness.idle(100);
	}

	/** Taps a container row and waits for its children. */
	static void open(Silanoid app, String title) {
		Adapter before = ((ListView) app.findViewById(R.id.serverlist)).getAdapter();
		click(app, title);
		// A new adapter object on the list is the sign that the tapped level has loaded; waits up
		// to 10 s.
		waitList(app, before);
	}

	static void back(Silanoid app, int levels) {
		for (int i = 0; i < levels; i++) {
			// Each level waits for its own load, so a second press never lands on a list that is
			// still loading.
			Adapter before = ((ListView) app.findViewById(R.id.serverlist)).getAdapter();
			app.findViewById(R.id.media_back).performClick();
			waitList(app, before);
		}
	}

	static void waitList(Silanoid app, Adapter before) {
		assertTrue(AppHarness.waitUntil(() -> ((ListView) app.findViewById(R.id.serverlist)).getAdapter() != before, 10000));
	}

	/** A tone file in DIR, the device's external storage, whose media the app's server offers. */
	static File wav(String name) throws IOException {
		DIR.mkdirs();
		// The app sees DIR as the device's external storage, whose files its HTTP server offers.
		ShadowEnvironment.setExternalStorageDirectory(DIR.toPath());
		File f = new File(DIR, name);
		// 8000 samples a second for 30 seconds, one byte per sample: n = 240000 bytes of sound
		// data.
		int n = 8000 * 30;
		try (FileOutputStream o = new FileOutputStream(f)) {
			java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// A standard 44-byte WAV header: RIFF size 36 + n, a 16-byte PCM fmt chunk, one
			// channel, 8000 Hz, byte rate 8000 (8000 × 1 × 1), block align 1, 8 bits, then the
			// data chunk of n bytes.
			b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
					.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
					.put("data".getBytes()).putInt(n);
			// Unsigned 8-bit samples centred on 128 with amplitude 60 stay within 68 to 188; a
			// period of 2π × 3 ≈ 18.85 samples gives about 424 Hz.
			for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(i / 3.0)));
			o.write(b.array());
		}
		return f;
	}

	/**
	 * A stand-in for the host's MediaStore: a few rows by content path, filtered by the simple
	 * "column=?", "column LIKE ?" and "column=value" selections the app makes.
	 */
	public static class Store extends ContentProvider {
		/**
		 * Keyed by the URI path, such as "/external/audio/media"; each row maps column names to
		 * values.
		 */
		static final Map<String, List<Map<String, String>>> TABLES = new HashMap<>();
		static {
			String a = "/external/audio/";
			String d = DIR.getPath();
			// Rows are written as alternating column and value; Bravo has no duration and Charlie
			// no mime_type, so those columns come back null.
			String[] alpha = { "_id", "1", "title", "Alpha", "mime_type", "audio/x-wav", "_data", d + "/alpha.wav",
					"album", "First Album", "artist", "Ann", "duration", "1000", "album_id", "1", "artist_id", "1" };
			String[] bravo = { "_id", "2", "title", "Bravo", "mime_type", "audio/mpeg", "_data", d + "/bravo.mp3",
					"album", "First Album", "artist", "Ann", "album_id", "1", "artist_id", "1" };
			String[] charlie = { "_id", "3", "title", "Charlie", "_data", d + "/charlie.mp3",
					"album", "Second Album", "artist", "Bob", "album_id", "2", "artist_id", "2" };
			rows(a + "media", alpha, bravo, charlie);
			String[] first = { "_id", "1", "album", "First Album", "artist", "Ann", "album_art", d + "/cover1.png" };
			rows(a + "albums", first, new String[] { "_id", "2", "album", "Second Album", "artist", "Bob" });
			rows(a + "artists", new String[] { "_id", "1", "artist", "Ann" }, new String[] { "_id", "2", "artist", "Bob" });
			// The same pairs as the albums table, built into separate maps.
			rows(a + "artists/1/albums", first);
			rows(a + "genres", new String[] { "_id", "1", "name", "Rock" });
			rows(a + "genres/1/members", charlie);
			rows(a + "playlists", new String[] { "_id", "1", "name", "Mix" });
			rows(a + "playlists/1/members", bravo, charlie);
			rows("/external/images/media", new String[] { "_id", "7", "title", "Photo", "mime_type", "image/jpeg",
					"_data", d + "/photo.jpg", "bucket_id", "5", "bucket_display_name", "Camera" });
			rows("/external/video/media", new String[] { "_id", "8", "title", "Clip", "mime_type", "video/mp4",
					"_data", d + "/clip.mp4", "duration", "2000" });
		}

		static void rows(String path, String[]... rows) {
			List<Map<String, String>> l = new ArrayList<>();
			for (String[] r : rows) {
				Map<String, String> m = new HashMap<>();
				// Steps over pairs; an array of odd length fails on its last key.
				for (int i = 0; i < r.length; i += 2) m.put(r[i], r[i + 1]);
				l.add(m);
			}
			TABLES.put(path, l);
		}

		@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(proj);
			int arg = 0;
			List<String[]> conds = new ArrayList<>();
			// Each match gives a column, an operator and a value; every "?" takes the next
			// argument in order, and a bare word is used as it stands. For "album_id=?" with args
			// {"1"} the condition is album_id = 1. All conditions must hold; anything else in the
			// selection is ignored.
			Matcher m = Pattern.compile("(\\w+)\\s*(=|LIKE)\\s*(\\?|\\w+)").matcher(sel == null ? "" : sel);
			while (m.find()) conds.add(new String[] { m.group(1), m.group(2),
					m.group(3).equals("?") ? args[arg++] : m.group(3) });
			// An unknown path gives an empty cursor that still has the asked columns.
			for (Map<String, String> row : TABLES.getOrDefault(uri.getPath(), new ArrayList<>())) {
				boolean ok = true;
				for (String[] k : conds) {
					// A column absent from the row compares as the empty string; LIKE removes
					// every % and tests a case-sensitive substring.
					String v = row.getOrDefault(k[0], "");
					ok &= k[1].equals("=") ? v.equals(k[2]) : v.contains(k[2].replace("%", ""));
				}
				if (!ok) continue;
				Object[] values = new Object[proj.length];
				// Columns the row lacks are returned as null.
				for (int i = 0; i < proj.length; i++) values[i] = row.get(proj[i]);
				c.addRow(values);
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
