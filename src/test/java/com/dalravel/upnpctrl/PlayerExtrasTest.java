/*
 * Robolectric tests that write a saved queue for Android Player, start the app through AppHarness
 * on that player's queue view, then drive it with taps, search-key events, accelerometer events
 * and shadow clock advances. They check what is shown, played or spoken. startWithQueue is the
 * shared entry point: the preference and the .didl file must exist before AppHarness.start so the
 * app finds them when it starts. How long each item lasts comes only from the duration the
 * ShadowMediaPlayer media info provider reports for its URL. playing and duration read the
 * player's state back.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.cybergarage.xml.Node;

/**
 * What the player does with the queue of Android Player (read from files/<UDN>.didl at start):
 * album art by DLNA profile, the next item when one ends, speaking the item on the search key,
 * shake to skip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerExtrasTest {
	private static Context context() { return RuntimeEnvironment.getApplication(); }

	static MediaObject track(String title, String artist) {
		MediaObject mo = new MediaObject();
		mo.setTitle(title);
		mo.setArtist(artist);
		mo.setUpnpClass("object.item.audioItem.musicTrack");
		mo.setRes("http://127.0.0.1:9/" + title + ".wav");
		mo.setMetaData("res@protocolInfo", "http-get:*:audio/x-wav:*");
		return mo;
	}

	/** Android Player's saved queue, then the app started on its player's queue view. */
	static Silanoid startWithQueue(MediaObject... items) throws Exception {
		// The queue file below is named "uuid:" plus this value, so the two strings must change
		// together or the app starts with an empty queue.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("android_renderer_uuid", "test").commit();
		MediaQueue q = new MediaQueue();
		for (MediaObject mo : items) q.add(mo);
		XmlPlaylist.write(q, new FileOutputStream(new File(context().getFilesDir(), "uuid:test.didl")));
		// Ten minutes per source, so no item ends by itself; a test that needs items to end sets
		// its own provider after this call.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Silanoid app = AppHarness.start();
		RendererQueueTest.row(app, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		RendererQueueTest.click(app, R.id.player_playlist_btn);
		return app;
	}

	/**
	 * Returns the artist_title text, which the tests compare by prefix or, in the shake test, in
	 * full as "Title  Artist" with two spaces.
	 */
	private static String playing(Silanoid app) {
		return ((TextView) app.findViewById(R.id.artist_title)).getText().toString();
	}

	/**
	 * Writes a square PNG filled with one colour to the cache dir, so the cover test can tell
	 * which file was loaded from pixel (0, 0).
	 */
	private static File png(String name, int size, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		File f = new File(context().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
		return f;
	}

	@Test public void coverIsTheBigAlbumArtByDlnaProfile() throws Exception {
		MediaObject mo = track("Cover", "Ann");
		// Adds two albumArtURI entries: a 16 px red one tagged PNG_TN and a 64 px blue one tagged
		// PNG_LRG. The wait below passes only on blue, that is, when the LRG entry is the one
		// shown.
		for (Object[] a : new Object[][] { { png("tn.png", 16, Color.RED), "PNG_TN" }, { png("lrg.png", 64, Color.BLUE), "PNG_LRG" } }) {
			Node n = MediaObject.addMetaData(mo.getMetaData(), "upnp:albumArtURI", "file://" + a[0]);
			n.setAttribute("dlna:profileID", (String) a[1]);
		}
		Silanoid app = startWithQueue(mo);
		RendererQueueTest.tap(app, R.id.player_playlist, 0);
		RendererQueueTest.click(app, R.id.player_playlist_btn);
		ImageView cover = (ImageView) app.findViewById(R.id.album_art);
		assertTrue(AppHarness.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE, 10000));
	}

	/**
	 * Dispatches a KEYCODE_SEARCH event from the virtual keyboard with the given down time,
	 * action, repeat count and flags, so a test can build short and long presses.
	 */
	private static void search(Silanoid app, long down, int action, int repeat, int flags) {
		app.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_SEARCH, repeat, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags));
	}

	@Test public void searchKeySpeaksArtistAndTitle_longPressPlaysNext() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("search_is_next", true).commit();
		Silanoid app = startWithQueue(track("One", "Ann"), track("Two", "Bob"), track("Three", "Cid"));
		RendererQueueTest.tap(app, R.id.player_playlist, 0);
		// A down and an up with no long-press flag make a short press, which queues the current
		// item for speech.
		long t = SystemClock.uptimeMillis();
		search(app, t, KeyEvent.ACTION_DOWN, 0, 0);
		search(app, t, KeyEvent.ACTION_UP, 0, 0);
		t = SystemClock.uptimeMillis();
		search(app, t, KeyEvent.ACTION_DOWN, 0, 0);
		// A repeat down with FLAG_LONG_PRESS stands for a held key; with search_is_next set, it
		// skips to "Two" before the up arrives.
		search(app, t, KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS);
		assertTrue(playing(app), playing(app).startsWith("Two"));
		search(app, t, KeyEvent.ACTION_UP, 0, 0);
		AppHarness.idle(200);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine does not call onInit itself. After this call, the spoken list holds
		// item One's artist then its title, which the short press queued, not the "Two" that the
		// long press moved to.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		assertEquals(List.of("Ann", "One"), shadowOf(tts).getSpokenTextList());
	}

	/**
	 * Reads the player's private mDuration by reflection. A missing or inaccessible field becomes
	 * an AssertionError, so a renamed field fails the test instead of being ignored.
	 */
	static long duration(Silanoid app) {
		try {
			java.lang.reflect.Field f = Player.class.getDeclaredField("mDuration");
			f.setAccessible(true);
			return f.getLong(app.getPlayer());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test public void anItemThatEndsBringsTheNextWithItsDuration_repeatOffEndsTheQueue() throws Exception {
		Silanoid app = startWithQueue(track("One", "Ann"), track("Two", "Bob"));
		DataSource one = DataSource.toDataSource("http://127.0.0.1:9/One.wav");
		// One.wav lasts 3000 ms and every other source 2000 ms, so the duration read back tells
		// which item the player has loaded.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.equals(one) ? 3000 : 2000, 0));
		RendererQueueTest.click(app, R.id.stop_btn); // a known state first: the tap's play then need not stop
		RendererQueueTest.tap(app, R.id.player_playlist, 0);
		assertTrue(AppHarness.waitUntil(() -> duration(app) == 3000, 10000));
		// Four seconds of main-looper time passes One's 3 s end, so the player should move on to
		// Two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // One ends
		assertTrue(AppHarness.waitUntil(() -> duration(app) == 2000, 10000));
		assertTrue(playing(app), playing(app).startsWith("Two"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // Two ends
		AppHarness.idle(1000);
		// After Two's 2 s have passed, the title stays on Two and nothing plays: the queue does
		// not wrap around to One.
		assertTrue(playing(app), playing(app).startsWith("Two"));
		assertFalse(app.getPlayer().isPlaying());
	}

	@Test public void shakePlaysARandomItem() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("shaking", true).commit();
		Silanoid app = startWithQueue(track("One", "Ann"), track("Two", "Bob"), track("Three", "Cid"));
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accel);
		// Six readings alternate between +20 and -20 on the x axis only; with the shaking
		// preference on, they must count as a shake.
		for (float x : new float[] { 20, -20, 20, -20, 20, -20 }) { // strokes 80 ms apart
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
					.setValues(new float[] { x, 0, 0 }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			Thread.sleep(80);
		}
		AppHarness.idle(100);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.shaken)));
		// The item is picked at random, so only membership in the three "Title  Artist" texts is
		// checked.
		assertTrue(playing(app), List.of("One  Ann", "Two  Bob", "Three  Cid").contains(playing(app)));
	}
}
