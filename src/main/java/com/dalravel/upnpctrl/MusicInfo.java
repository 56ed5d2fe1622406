/*
 * Opens artist information in the app's viewer, either directly from a web address or through an
 * artist search page built from the name.
 */
package com.dalravel.upnpctrl;

import com.dalravel.upnputil.UpnpUtil;

class MusicInfo {

	private static final String TAG = "MusicInfo";
	private Silanoid mApp;

	protected static final String SEARCH_BIO = "http://www.allmusic.com/cg/amg.dll?p=amg&sql=%s~T1";	
	protected static final String SEARCH_ARTIST = "http://www.allmusic.com/search/artist/%s";

	public MusicInfo(Silanoid app) {
		mApp = app;
	}
	
	public void artistInfo(String artist) {
        if (!artist.equals("")) {
            if (artist.startsWith("http://"))
            	mApp.view(artist);
            else if (artist.startsWith("www."))
            	mApp.view("http://"+artist);
            else if (artist.startsWith("&artist=")) {
            	// The search for '&' starts at index 1, which skips the leading one. For
            	// "&artist=Foo&x=1" the name is "Foo". With no second '&', nothing opens.
            	int pos = artist.indexOf('&', 1);
            	if (pos > 0) {
           			String artistName = artist.substring("&artist=".length(), pos);
        			String uri = String.format(SEARCH_ARTIST, artistName);
            		mApp.view(uri);
            	}
            } else {
           		// Several artists separated by ";" each open their own search.
           		String [] arr = artist.split(";");
        		for (String aartist: arr) {
        			aartist = UpnpUtil.urlencode(aartist);
        			String uri =  String.format(SEARCH_ARTIST, aartist);
		            mApp.view(uri);
        		}
        	}
        }
	}

	public void albumInfo(String albumName) {
		if (!albumName.equals("")) {
		}
	}
}
