/*
 * Activity that stores itself in the static `app` as it is created, so other code can reach the
 * latest instance, then shows the view_tabhost layout.
 */
package com.dalravel.util;

import android.app.Activity;
import android.os.Bundle;

import com.dalravel.upnpctrl.MediaBrowser;
import com.dalravel.upnpctrl.PlayList;
import com.dalravel.upnpctrl.Player;
import com.dalravel.upnpctrl.R;

public class ViewTabhost extends Activity {
	public static ViewTabhost app = null;

	private PlayList mPlayList;
	private MediaBrowser mBrowser;
	private Player mPlayer;
	
	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        app = this;
        
        setContentView(R.layout.view_tabhost);
    }
	
}
