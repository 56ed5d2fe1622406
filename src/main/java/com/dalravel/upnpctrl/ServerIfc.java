/*
 * Interface of a browsable media server. It adds browsing, playlist requests, rating and refresh
 * to DeviceIfc. The constants are the capability codes passed to getCapability.
 */
package com.dalravel.upnpctrl;

public interface ServerIfc extends DeviceIfc {
    void browse(MediaObject it, boolean level);
    MediaQueue requestPlaylist();

    int PASSIVE_RATING = 0;
    int ACTIVE_RATING = 1;
    int ALBUM_SEARCH = 2;
    int ARTIST_SEARCH = 3;
    int TITLE_SEARCH = 4;

    boolean getCapability(int capability);
    boolean setRating(MediaObject it, String newRating);
  	boolean refresh(MediaObject it);
}
