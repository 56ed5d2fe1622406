/*
 * Drives the activity's view flipper between its browser (child 0), renderer list (child 1) and
 * player (child 2) screens through the home-back buttons and the renderer rows' left and right
 * buttons. It also checks that the back key only opens a quit dialog, that the dialog's neutral
 * button finishes the activity, and that destroying it frees the control point's HTTP port. The
 * click helper asserts that a listener took the click and then lets the app's queued work run;
 * rendererRow forces a layout so the list has child views to search; free probes a port by binding
 * to it.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;

import org.cybergarage.upnp.ControlPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/** Moving between the three screens, and quitting by the back key. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test public void homeBackAndRendererRowButtonsMoveBetweenTheScreens() {
		Silanoid app = AppHarness.start();
		ViewFlipper flipper = (ViewFlipper) app.findViewById(R.id.fixed_flipper);
		// A fresh start shows the browser.
		assertEquals(0, flipper.getDisplayedChild());
		click(app, app.findViewById(R.id.browser_home_back));
		assertEquals(1, flipper.getDisplayedChild());
		// The row must be a laid-out child of the list, so rendererRow measures the window before
		// searching.
		click(app, rendererRow(app, "Android Player").findViewById(R.id.right_btn));
		assertEquals(2, flipper.getDisplayedChild());
		// The player screen's title names the renderer whose row was used.
		assertEquals("Android Player", ((TextView) app.findViewById(R.id.top_title)).getText().toString());
		click(app, app.findViewById(R.id.player_home_back));
		assertEquals(1, flipper.getDisplayedChild());
		// The left button of a renderer row leads back to the browser, not to the player.
		click(app, rendererRow(app, "Android Player").findViewById(R.id.left_btn));
		assertEquals(0, flipper.getDisplayedChild());

		// hiding the main icon, which no layout has, is harmless (it is hidden about 5 s later)
		app.closeMainIcon();
		// Idles past the delay so that the delayed hide runs while the activity is still alive; a
		// failure there would surface in this test.
		AppHarness.idle(5500);
	}

	@Test public void backKeyAsksAndQuittingReleasesTheDevices() {
		Silanoid app = AppHarness.start();
		// The port is read while the app runs, so it can still be probed once the activity is
		// gone.
		int port = ((ControlPoint) app.mCtrlPoint).getHTTPPort();
		// A failed bind means something already listens on the port.
		assertFalse("the control point listens for events", free(port));
		// Only ACTION_DOWN is sent; that alone must open the quit dialog.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle(200);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		// The dialog by itself does not finish the activity.
		assertFalse(app.isFinishing());
		// The neutral button is the quit choice of this dialog.
		quit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHarness.idle(200);
		assertTrue(app.isFinishing());
		// Finishing alone is not enough: the port is only expected free after the controller has
		// destroyed the activity.
		AppHarness.controller.pause().stop().destroy();
		assertTrue("the control point is stopped", free(port));
	}

	private static void click(Silanoid app, View v) {
		// performClick returns true only when a click listener handled the click, so a button with
		// no listener fails here.
		assertTrue(v.performClick());
		AppHarness.idle(300);
	}

	/** The row of the renderer list that shows the renderer, after a layout so rows exist. */
	private static View rendererRow(Silanoid app, String name) {
		View d = app.getWindow().getDecorView();
		// Without a measure and layout pass the list has no child views; a fixed 480 by 800 pixel
		// window is used.
		d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 480, 800);
		ListView list = (ListView) app.findViewById(R.id.playlist);
		// Children are indexed from the first visible row, so child i shows adapter position
		// getFirstVisiblePosition() + i.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((MediaObject) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getTitle().equals(name))
				return list.getChildAt(i);
		// Also reached when the renderer's row is scrolled out of the laid-out rows.
		throw new AssertionError(name + " not in the renderer list");
	}

	private static boolean free(int port) {
		// Binding succeeds only when nothing else holds the port; try-with-resources closes the
		// socket at once, so the probe does not keep the port.
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			// Any IOException counts as in use, not only a bind conflict.
			return false;
		}
	}
}
