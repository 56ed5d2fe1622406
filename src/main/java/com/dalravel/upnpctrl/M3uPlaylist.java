/*
 * Turns M3U text into media entries, either fetched over HTTP or read from a stream. read builds a
 * new queue with one broadcast item per entry line. readStation instead adds each entry line as a
 * res node to an existing station object. Its protocol and bitrate attributes come from the
 * station's metadata, and duration is set to "0:00:00". Both parse through readLine and swallow
 * failures, returning an empty queue or false.
 */
package com.dalravel.upnpctrl;

import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cybergarage.xml.Node;

/**
 * Reads M3U playlists and station lists; comment lines starting with "#" and blank lines are
 * skipped.
 */
public class M3uPlaylist {
    private static final String TAG = "M3uPlaylist";
    public static final String EXT = ".m3u";
    static final String[] upnp_pls = {
    };

    /**
     * Sends a GET with a 10 second read timeout; any failure, including a URL that is not HTTP,
     * returns the empty queue.
     */
    static MediaQueue read(URL url) {
	MediaQueue mqueue = new MediaQueue();
	
	try {
	    HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
	    urlCon.setRequestMethod("GET");
	    urlCon.setRequestProperty("Content-Length", "0");
	    urlCon.setReadTimeout(10000);
	    if(url.getHost() != null) {
		urlCon.setRequestProperty("HOST", url.getHost());
	    }
		
	    InputStream in = urlCon.getInputStream();
	    mqueue = read(in);
	    in.close();
	    urlCon.disconnect();
	} catch(Exception e) {
	}
	
	return mqueue;
    }

    static MediaQueue read(InputStream in) {
	MediaQueue mqueue = new MediaQueue();
	
	BufferedInputStream bin = new BufferedInputStream(in, 8192);
	String duration = "0:00:00";
	String title = "Unknown Title";
	boolean search = false;
	
	while(true) {
	    String line = readLine(bin);
	    if(line == null) break;
	    Log.v(TAG, "m3u: " + line);

	    if(line.startsWith("#") || line.equals("")) {
		continue;
	    }
	    // Every entry gets the same title and duration, since both keep their initial values.
	    mqueue.add(completeObject(line, duration, title));		
	}

	return mqueue;
    }

    /**
     * Takes the playlist URL from the item's "sil:url" metadata and returns true only if at least
     * one res was added.
     */
    static boolean readStation(MediaObject it) {
	boolean ret = false;

	try {
	    URL url = new URL(it.getMetaData("sil:url"));
	    
	    HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
	    urlCon.setRequestMethod("GET");
	    urlCon.setRequestProperty("Content-Length", "0");
	    urlCon.setReadTimeout(10000);
	    if(url.getHost() != null) {
		urlCon.setRequestProperty("HOST", url.getHost());
	    }
		
	    InputStream in = urlCon.getInputStream();
	    ret = readStation(it, in);
	    in.close();
	    urlCon.disconnect();
	} catch(Exception e) {
	}
	
	return ret;
    }

    static boolean readStation(MediaObject it, InputStream in) {
	boolean ret = false;

	BufferedInputStream bin = new BufferedInputStream(in, 8192);
	String line;

	// Without a "sil:mt" type, audio/mpeg is assumed.
	String mimeType = it.getMetaData("sil:mt");
	String protocolInfo;
	if(!mimeType.equals("")) {
	    protocolInfo = "http-get:*:" + mimeType + ":*";
	} else {
	    protocolInfo = "http-get:*:audio/mpeg:*";
	}
	
	String bitrate = it.getMetaData("sil:br");
	if(bitrate.equals("")) {
	    bitrate = null;
	} else {
	    // Converts kbit/s to bytes per second, so "128" gives "16000"; 0 is the default passed to
	    // Util.toInt.
	    bitrate = Integer.toString(Util.toInt(bitrate, 0) * 125);
	}



	while(true) {
	    line = readLine(bin);
	    if(line == null) break;
	    Log.v(TAG, "m3u: " + line);

	    if(line.startsWith("#") || line.equals("")) {
		continue;
	    }
	    Node node = MediaObject.addMetaData(it.getMetaData(), "res", line);
		
	    if(protocolInfo != null) {
		node.addAttribute("protocolInfo", protocolInfo);
	    }
	    
	    if(bitrate != null) {
		node.addAttribute("bitrate", bitrate);
	    }
	    node.addAttribute("duration", "0:00:00");

	    ret = true;
	}

	return ret;
    }

    static MediaObject completeObject(String file, String duration, String title) {
	MediaObject mobj = new MediaObject();
	
	mobj.setId(file);
	mobj.setTitle(title);
	mobj.setUpnpClass("object.item.audioItem.audioBroadcast");
	mobj.setRes(file);
	mobj.setMetaData("res@duration", duration);

	return mobj;
    }
    
    /**
     * Reads one byte at a time up to a newline and drops carriage returns. Returns null on an
     * IOException or when the stream ends before any byte; a last line without a newline is still
     * returned.
     */
    static String readLine(BufferedInputStream in) {
	ByteArrayOutputStream line = new ByteArrayOutputStream();
	byte[] cnt = new byte[1];
	
	try {
	    int n = in.read(cnt);
	    if(n < 0) return null;
	    
	    while(n > 0 && cnt[0] != '\n') {
		if(cnt[0] != '\r')
		    line.write(cnt[0]);
		n = in.read(cnt);
	    }
	} catch(IOException e) {
	    return null;
	}
	
	// Decodes the bytes with the platform default charset.
	return line.toString();
    }
}
