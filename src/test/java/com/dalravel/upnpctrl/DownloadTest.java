package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

/**
 * Downloads from minidlna: the context menu item Download (handed to onContextItemSelected as the
 * context-menu join of issue 5 does) saves the item under external storage and hands it to the
 * media scanner, a failed download says so, and the local renderer caches the kinds named by pref
 * download_protocol_info before playing them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static void download(Silanoid app, String title, String path) {
		ListView list = (ListView) app.findViewById(R.id.serverlist);
		// Finds the row by its title as the adapter lists it. The dialog then gets path through
		// editOk.
		app.onContextItemSelected(PlaylistServerTest.contextItem(list, Silanoid.CTXT_DOWNLD,
				AppHarness.titles(app, R.id.serverlist).indexOf(title)));
		AppHarness.idle(200);
		PlaylistServerTest.editOk(path);
	}

	@Test public void downloadSavesUnderMusicAndScans_failureIsShown_localRendererCaches() throws Exception {
		// Set before the app starts. The cache check at the end relies on audio/x-wav being
		// listed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("download_protocol_info", "http-get:*:audio/x-wav:*").commit();
		// Mounted, since both the downloads and the player cache go under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Silanoid app = AppHarness.start();
		RendererQueueTest.tones(app);

		File wav = new File(Environment.getExternalStorageDirectory(), "music/Alpha Tone.wav");
		download(app, "Alpha Tone", wav.getPath());
		assertTrue(AppHarness.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(wav.getPath()), 20000));
		long size = new File("target/netns/media/Tones/Alpha Tone.wav").length(); // as minidlna serves it
		// The saved file must be a complete copy, byte for byte in length.
		assertEquals(size, wav.length());

		// This path puts a file under a file, so the save fails and the failure toast names the
		// item.
		download(app, "Bravo Tone", new File(wav, "x.wav").getPath());
		assertTrue(AppHarness.waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.dnldfailed_msg1, "Bravo Tone")), 20000));

		// a bare file name is saved in the folder that the dialog proposed
		download(app, "Alpha Tone", "Alpha.wav");
		// The proposed folder is not fixed here, so only the file name and the size are matched.
		assertTrue(AppHarness.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().stream()
				.anyMatch(p -> p.endsWith("/Alpha.wav") && new File(p).length() == size), 20000));

		// Every source reports 600000 ms, so Robolectric's player can prepare whatever the
		// renderer hands it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		RendererQueueTest.addToQueue(app, "Charlie Tone", "Android Player");
		RendererQueueTest.click(app, R.id.browser_home_back);
		RendererQueueTest.row(app, R.id.playlist, "Android Player").findViewById(R.id.right_btn).performClick();
		RendererQueueTest.click(app, R.id.player_playlist_btn);
		RendererQueueTest.tap(app, R.id.player_playlist, 0);
		// The local renderer caches into UPnPlayCache. Its first file must be a whole .wav of the
		// served size.
		File cache = new File(Environment.getExternalStorageDirectory(), "UPnPlayCache");
		assertTrue(AppHarness.waitUntil(() -> cache.listFiles() != null && cache.listFiles().length > 0
				&& cache.listFiles()[0].getName().endsWith(".wav") && cache.listFiles()[0].length() == size, 20000));

		// the progress dialog: show, dismiss and show again from a worker, as a download does,
		// and the last dismiss leaves none up
		Thread worker = new Thread(() -> { app.showProgress("", "a"); app.dismissProgress(); app.showProgress("", "b"); });
		worker.start();
		worker.join();
		// The worker's show and dismiss calls are posted to the main looper. A second of idling
		// lets them all land before the final dismiss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		app.dismissProgress();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}
}
