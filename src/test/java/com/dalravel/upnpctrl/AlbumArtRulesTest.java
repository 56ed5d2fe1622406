/*
 * Checks three parts of album art handling. The first is which upnp:albumArtURI MediaAlbumArt
 * picks for each size, based on its dlna:profileID. The second is which drawable
 * BitmapCache.fillView shows for icon names that start with "@". The third is that BitmapCache
 * drops bitmaps once their total size passes the threshold.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalravel.util.BitmapCache;

/** The rules album art rests on: the choice by DLNA profile, "@" icons, the cover cache size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtRulesTest {
	/**
	 * Arguments come in pairs of URI and profile; each pair becomes one albumArtURI element with
	 * that profile attribute, so an odd count fails on the missing profile.
	 */
	private static MediaObject art(String... uriAndProfile) {
		MediaObject mo = new MediaObject();
		for (int i = 0; i < uriAndProfile.length; i += 2)
			MediaObject.addMetaData(mo.getMetaData(), "upnp:albumArtURI", uriAndProfile[i])
					.setAttribute("dlna:profileID", uriAndProfile[i + 1]);
		return mo;
	}

	@Test public void albumArtIsChosenByDlnaProfileForEachSize() {
		// ICON takes the PNG_LRG_ICO entry, SMALL the JPEG_SM one and BIG the JPEG_LRG one. With
		// unknown profiles BIG falls back to the first URI, a lone entry serves any size, and an
		// object without art gives the empty string.
		MediaObject mo = art("tn", "JPEG_TN", "sm", "JPEG_SM", "lrg", "JPEG_LRG", "ico", "PNG_LRG_ICO");
		assertEquals("ico", MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON));
		assertEquals("sm", MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.SMALL));
		assertEquals("lrg", MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.BIG));
		assertEquals("a", MediaAlbumArt.getAlbumArtURI(art("a", "X", "b", "Y"), MediaAlbumArt.BIG));
		assertEquals("only", MediaAlbumArt.getAlbumArtURI(art("only", "JPEG_TN"), MediaAlbumArt.BIG));
		assertEquals("", MediaAlbumArt.getAlbumArtURI(new MediaObject(), MediaAlbumArt.ICON));
	}

	@Test public void atIconsDrawTheirDrawables() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ImageView v = new ImageView(a);
		// "@+name" through MediaObjectType.iconNames; "@<number>" as the devices of the app write them
		Map<String, Integer> icons = Map.of("@+shoutcast", R.drawable.shoutcast, "@+rokuradio_big", R.drawable.rokuradio_big,
				"@2130837626", R.drawable.folder, "@2130837630", R.drawable.icon_s, "@2130837637", R.drawable.link_icon,
				"@2130837761", R.drawable.wan_server, "@2130837656", R.drawable.mp3tunes, "@2130837652", R.drawable.logo_mp3tunes,
				"@" + R.drawable.icon_device_48, R.drawable.icon_device_48);
		for (Map.Entry<String, Integer> e : icons.entrySet()) {
			// The same ImageView is reused for every key, so each fill must replace the drawable,
			// and the shadow tells which resource that drawable was made from.
			BitmapCache.fillView(a, v, e.getKey(), null, false, MediaObjectType.iconNames);
			assertEquals(e.getKey(), (int) e.getValue(), shadowOf(v.getDrawable()).getCreatedFromResId());
		}
	}

	@Test public void coverCacheKeepsItsBitmapsWithinTheSizeThreshold() throws Exception {
		String[] urls = new String[3];
		for (int i = 0; i < urls.length; i++) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), i + ".png");
			try (FileOutputStream o = new FileOutputStream(f)) {
				Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			urls[i] = "file://" + f;
		}
		// Clearing first keeps bitmaps cached by other tests from counting against the threshold.
		BitmapCache.clear();
		BitmapCache.setSizeThreshold(500 * 1600); // pref covercache 500, as Silanoid sets it
		Bitmap first = BitmapCache.getImageBitmapWithHeight(urls[0], 40);
		assertEquals(40, first.getHeight());
		BitmapCache.getImageBitmapWithHeight(urls[1], 40);
		// Under the large threshold both 40x40 bitmaps fit, so the first comes back as the very
		// same instance.
		assertSame(first, BitmapCache.getImageBitmapWithHeight(urls[0], 40));

		BitmapCache.setSizeThreshold(2 * 1600); // two icons of 40x40 at most
		// With room for only two, loading the third has to evict the first, which is then decoded
		// anew as a different instance.
		BitmapCache.getImageBitmapWithHeight(urls[2], 40);
		assertNotSame(first, BitmapCache.getImageBitmapWithHeight(urls[0], 40));
	}
}
