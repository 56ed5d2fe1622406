package com.dalravel.upnpctrl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Starts Silanoid as the launcher does, inside the test namespace with minidlna and gmediarender
 * running, prints what each screen lists and saves a picture of each (target/screens). With
 * -Dstart.seconds=N it lets the app run N seconds first (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test public void startsAndShowsItsThreeScreens() throws Exception {
		Silanoid app = AppHarness.start();
		// start.seconds defaults to 0; 1000L makes the product a long, so a large N cannot
		// overflow an int.
		AppHarness.idle(1000L * Integer.getInteger("start.seconds", 0));
		assertTrue("minidlna and gmediarender found", AppHarness.waitUntil(() ->
				AppHarness.titles(app, R.id.serverlist).contains("TestMiniDLNA")
				&& AppHarness.titles(app, R.id.playlist).contains("TestRenderer"), 30000));

		List<String> servers = AppHarness.titles(app, R.id.serverlist);
		List<String> renderers = AppHarness.titles(app, R.id.playlist);
		assertTrue(renderers.contains("Android Player"));
		assertTrue(servers.contains("Local media"));

		new File("target/screens").mkdirs();
		ViewFlipper flipper = (ViewFlipper) app.findViewById(R.id.fixed_flipper);
		AppHarness.shot(app, "target/screens/browser.png");
		// Shows the renderer list directly, without its button.
		flipper.setDisplayedChild(1);
		AppHarness.idle(300);
		AppHarness.shot(app, "target/screens/renderers.png");
		// the renderer row's right button makes TestRenderer the player's renderer
		ListView list = (ListView) app.findViewById(R.id.playlist);
		// Only rows on screen are children, so the list index is taken relative to the first
		// visible position.
		list.getChildAt(renderers.indexOf("TestRenderer") - list.getFirstVisiblePosition())
				.findViewById(R.id.right_btn).performClick();
		// A second for the switch to the player.
		AppHarness.idle(1000);
		assertEquals(2, flipper.getDisplayedChild());
		String player = ((TextView) app.findViewById(R.id.top_title)).getText().toString();
		AppHarness.shot(app, "target/screens/player.png");
		System.out.println("servers:   " + servers);
		System.out.println("renderers: " + renderers);
		System.out.println("player:    " + player);
		// Checked after the prints, so the lists are printed even when this fails.
		assertEquals("TestRenderer", player);
	}
}
