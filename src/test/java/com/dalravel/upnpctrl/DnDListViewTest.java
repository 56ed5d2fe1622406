package com.dalravel.upnpctrl;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.dalravel.util.DnDListView;

/**
 * DnDListView through PlayList's own listeners: the menu item sort joins them to the list
 * (PlayList.toggleSort), whose rows are then the queue with their drag handles.
 */
@RunWith(RobolectricTestRunner.class)
public class DnDListViewTest {
	@Test public void sortModeDragsByTheHandleAndFlingsRowsAway() {
		Silanoid app = AppHarness.start();
		// a renderer found later puts the renderer rows back: let discovery settle first
		assertTrue(AppHarness.waitUntil(() -> AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));
		// and so do its state events: let its first one come (it may still play what another test
		// gave it), stop it, and let the stop's event come too
		CyberRenderer r = (CyberRenderer) app.getPlayer().getRendererMap().values().stream()
				.filter(x -> x.getFriendlyName().equals("TestRenderer")).findFirst().get();
		// The renderer's first state event can still refill the rows, so the test waits for it
		// before stopping.
		assertTrue(AppHarness.waitUntil(() -> r.getStateValue("TransportStatus") != null, 30000));
		r.stopCmd();
		assertTrue(AppHarness.waitUntil(() -> !r.isPlaying(), 10000));
		// Waits out the event for the stop as well, so no refresh lands mid-gesture.
		AppHarness.idle(500);
		for (String t : new String[] { "A", "B", "C", "D" }) {
			MediaObject mo = new MediaObject();
			mo.setTitle(t);
			mo.setUpnpClass("object.item.audioItem.musicTrack");
			app.addServerItem(mo);
		}
		// Back to the home view, whose list shows the queue.
		app.findViewById(R.id.browser_home_back).performClick();
		Menu menu = new RoboMenu(app);
		app.getMenuInflater().inflate(R.menu.playlist_option, menu);
		// Sort mode sets PlayList's drag, drop and remove listeners on the list.
		app.onOptionsItemSelected(menu.findItem(R.id.sort));
		// Robolectric does no layout by itself. Without this the rows have no size and
		// pointToPosition finds none.
		layout(app);
		DnDListView list = (DnDListView) app.findViewById(R.id.playlist);
		assertEquals(asList("A", "B", "C", "D"), AppHarness.titles(app, R.id.playlist));
		// Relies on PlayList being the list's click listener to reach its onDrag.
		PlayList playList = (PlayList) list.getOnItemClickListener();
		List<String> drags = new ArrayList<String>();
		// Wraps PlayList's listener to record each call while keeping its effect.
		list.setDragListener((from, to) -> { drags.add(from + ">" + to); playList.onDrag(from, to); });

		// A's handle dragged onto C's row: onDrag on each new row, PlayList.onDrop moves A there
		Rect h = rect(list, list.getChildAt(0).findViewById(R.id.dragger));
		// Four moves from row 0 to the centre of row 2 enter row 1 and row 2 once each, hence two
		// onDrag calls.
		gesture(list, h.centerX(), h.centerY(), h.centerX(), rect(list, list.getChildAt(2)).centerY());
		assertEquals(asList("0>1", "0>2"), drags);
		assertEquals(asList("B", "C", "A", "D"), AppHarness.titles(app, R.id.playlist));

		// a sideways fling on the second row: PlayList.onRemove takes it away
		layout(app);
		// The move reordered the rows, so they are laid out again before positions are taken.
		int y = rect(list, list.getChildAt(1)).centerY();
		// 300 px sideways in 50 ms is a fling that starts on row 1.
		gesture(list, 20, y, 320, y);
		assertEquals(asList("B", "A", "D"), AppHarness.titles(app, R.id.playlist));

		// without listeners (what toggleSort sets when sort mode ends) neither gesture does anything
		list.setDragListener(null);
		list.setDropListener(null);
		list.setRemoveListener(null);
		layout(app);
		h = rect(list, list.getChildAt(0).findViewById(R.id.dragger));
		gesture(list, h.centerX(), h.centerY(), h.centerX(), rect(list, list.getChildAt(2)).centerY());
		gesture(list, 20, y, 320, y);
		assertEquals(asList("B", "A", "D"), AppHarness.titles(app, R.id.playlist));
		// No new onDrag: drags still holds only the two calls from the first gesture.
		assertEquals(2, drags.size());
	}

	/**
	 * Same 480x800 frame as AppHarness.shot.
	 */
	private static void layout(Silanoid app) {
		AppHarness.idle(100);
		View v = app.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Where the view lies in the list's coordinates. */
	private static Rect rect(DnDListView list, View v) {
		Rect r = new Rect();
		v.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(v, r);
		return r;
	}

	/** A finger down at (x0,y0), moved in four quick steps to (x1,y1) and lifted. */
	private static void gesture(View v, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Multiplying before dividing keeps each step whole. Step i lies i/4 of the way, and step
		// 4 is exactly (x1,y1).
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
		AppHarness.idle(100);
	}
}
