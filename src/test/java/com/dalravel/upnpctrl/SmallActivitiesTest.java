/*
 * Writes one-track playlists as .didl files into the app's files directory and starts
 * LauncherShortcuts with ACTION_CREATE_SHORTCUT. The test picks an entry in its dialog and checks
 * the result intent: the Silanoid intent carrying the playlist name, the shortcut name, and an
 * icon that is a bitmap when the playlist's track has album art and the app's icon resource
 * otherwise. A second test starts HtmlView with a VIEW intent and ViewTabhost and checks what each
 * shows. Native graphics mode makes Bitmap creation and PNG compression real, so the album art
 * file holds an actual image.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dalravel.util.ViewTabhost;

/** The small activities: LauncherShortcuts (CREATE_SHORTCUT), HtmlView and ViewTabhost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallActivitiesTest {
	/**
	 * Each call writes one file, name.didl, holding a one-item queue; with a null albumArt the
	 * track keeps no album art.
	 */
	private static void playlist(String name, String albumArt) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Only the first track of the file matters here, because its album art decides the
		// shortcut icon.
		MediaObject mo = PlayerExtrasTest.track(name + " song", "Ann");
		if (albumArt != null) mo.setAlbumArt(albumArt);
		MediaQueue q = new MediaQueue();
		q.add(mo);
		XmlPlaylist.write(q, new FileOutputStream(new File(c.getFilesDir(), name + ".didl")));
	}

	/** The launcher asks for a shortcut, the user picks playlist i of the dialog. */
	private static Intent shortcut(List<String> expected, int i) {
		// setup() runs the activity up to resumed, so its playlist dialog is already showing when
		// the next line looks for it.
		Activity a = Robolectric.buildActivity(LauncherShortcuts.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects the names without the .didl suffix, in sorted order, and no entry for
		// the file named .playlist.
		assertEquals(expected, Arrays.asList(shadowOf(d).getItems()));
		// Clicking an item must finish the activity with RESULT_OK; the returned intent is what
		// the launcher would receive.
		shadowOf(d).clickOnItem(i);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	@Test public void launcherShortcutListsPlaylistsAndOpensTheChosenOneWithItsIcon() throws Exception {
		// A small 8 by 8 ARGB bitmap is enough to give a decodable PNG.
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		File art = new File(RuntimeEnvironment.getApplication().getCacheDir(), "art.png");
		try (FileOutputStream o = new FileOutputStream(art)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
		// The album art is given as a file URI to that PNG, so the activity has to load a local
		// file.
		playlist("Rock", "file://" + art);
		playlist("Jazz", null);
		playlist(".playlist", null);

		// In the sorted list ["Jazz", "Rock"], index 1 picks Rock, the playlist that has album
		// art.
		Intent result = shortcut(List.of("Jazz", "Rock"), 1);
		// EXTRA_SHORTCUT_INTENT is the intent the launcher fires when the shortcut is tapped.
		Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Silanoid.class.getName(), open.getComponent().getClassName());
		assertEquals("Rock", open.getStringExtra(Silanoid.EXTRA_PLAYLIST));
		assertEquals("Rock", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// Album art present: the icon comes as a bitmap extra rather than as an icon resource.
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

		// without album art the app's icon stands for the playlist
		Intent.ShortcutIconResource icon = shortcut(List.of("Jazz", "Rock"), 0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// Compared by resource name, because ShortcutIconResource carries a name and not an id.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getResourceName(R.drawable.icon_s), icon.resourceName);
	}

	@Test public void htmlViewLoadsItsIntentsUrl_viewTabhostShowsItsLayout() {
		// The WebView shadow only records the URL it was given, so this loopback address is never
		// fetched.
		String url = "http://127.0.0.1/info.html";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(RuntimeEnvironment.getApplication(),
				"com.dalravel.upnpctrl.HtmlView"); // as Silanoid.htmlView starts it
		// HtmlView is expected to load its intent's data URI into its webkit view.
		HtmlView html = Robolectric.buildActivity(HtmlView.class, intent).setup().get();
		// getLastLoadedUrl must return exactly the intent's URL, with nothing added.
		assertEquals(url, shadowOf((WebView) html.findViewById(R.id.webkit)).getLastLoadedUrl());

		ViewTabhost tabs = Robolectric.buildActivity(ViewTabhost.class).setup().get();
		ViewGroup content = (ViewGroup) tabs.findViewById(android.R.id.content);
		// The first child of the content frame is the layout the activity set.
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
		// Creating ViewTabhost stores the instance in its static app field.
		assertSame(tabs, ViewTabhost.app);
	}
}
