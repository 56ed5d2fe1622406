package com.dalravel.upnpctrl;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/** Starts the app's own Silanoid under Robolectric and lets its threads and main looper run. */
class AppHarness {
	/**
	 * The app of the latest start, shared across tests so the next start can end it.
	 */
	static ActivityController<Silanoid> controller;

	static Silanoid start() {
		// an app a test left running would still answer SSDP as a device of this test
		if (controller != null && !controller.get().isDestroyed())
			try { controller.pause().stop().destroy(); } catch (RuntimeException e) { }
		// setup runs create, start and resume. The idle lets the startup work posted to the main
		// looper run.
		controller = Robolectric.buildActivity(Silanoid.class).setup();
		idle(200);
		return controller.get();
	}

	/** Runs the main looper for about ms milliseconds of real time. */
	static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Robolectric's main looper runs posted tasks only when idled. The sleep gives the
			// app's own threads real time to post them.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
		// A last idle, so tasks posted during the final sleep still run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls done about every 100 ms while the looper runs, and returns false once ms have passed.
	 * done is read on the test thread.
	 */
	static boolean waitUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			idle(100);
		}
		return true;
	}

	/** The titles of the rows of a list, as its adapter holds them. */
	static List<String> titles(Activity a, int listId) {
		Adapter ad = ((ListView) a.findViewById(listId)).getAdapter();
		List<String> l = new ArrayList<String>();
		// A list with no adapter gives an empty list.
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			l.add(((MediaObject) ad.getItem(i)).getTitle());
		return l;
	}

	static void shot(Activity a, String file) throws Exception {
		View v = a.getWindow().getDecorView();
		// A fixed 480x800 frame, the same size the tests lay the window out at.
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		v.draw(new Canvas(bm));
		try (FileOutputStream o = new FileOutputStream(file)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}

	/** The app's main queue (PlayList's), which the add, replace and save-as controls fill. */
	static MediaQueue mainQueue(Silanoid app) {
		try {
			// mPlayList is private and reached by reflection. Renaming it breaks this only at run
			// time.
			java.lang.reflect.Field f = Silanoid.class.getDeclaredField("mPlayList");
			f.setAccessible(true);
			return ((PlayList) f.get(app)).getPlaylist();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
