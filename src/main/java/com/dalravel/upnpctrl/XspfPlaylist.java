/*
 * Converts between a media queue and an XSPF playlist. Reading parses a URL or a stream into a
 * node tree, and read(Node) turns each track element into a MediaObject; writing turns each queue
 * entry into a track element and streams it as UTF-8. Both directions walk the same upnp_xspf
 * table, so adding a pair there makes a field both saved and loaded. A bad URL or a parse failure
 * ends in an empty queue.
 */
package com.dalravel.upnpctrl;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class XspfPlaylist {
	public static final String EXT = ".xspf";	
	private static final String TAG = "XspfPlaylist";

	/**
	 * Array of upnp - xspf tag matches
	 */
	static final String upnp_xspf[] = { 
		"location", 		"res",
		"title", 			"dc:title",
		"creator", 			"upnp:artist",
		"album", 			"upnp:album",
		"image", 			"upnp:albumArtURI",
		"duration", 		"res@duration", // millisec in xspf, upnp duration="h:mm:ss.fraction"
		"annotation", 		"dc:description",
		"identifier", 		"item@id",		
		"lastfm:trackauth", "item@id",
		"trackauth", 		"item@id",
		"meta:bitrate",		"res@bitrate", //eg.bitrate="56"
		"meta:protocolInfo","res@protocolInfo",//eg.protocolInfo="http-get:*:audio/mpeg:DLNA.ORG_OP=11;DLNA.ORG_FLAGS=81700000000000000000000000000000"
		"meta:sampleFrequency", "res@sampleFrequency", //eg.sampleFrequency="44100"
		"meta:composer", 	"upnp:writer",
		"meta:lastPosition","upnp:lastPlaybackPosition",
		"meta:rating", 		"upnp:rating",
		"meta:rating", 		"microsoft:userRatingInStars", //not standard
		"meta:genre", 		"upnp:genre",
		"meta:playbackCount","upnp:playbackCount",
        "meta:server_udn",  "sil:serverUDN",  //UDN of server where the item came from
        "meta:upnpclass",  "upnp:class",
	};

	/**
	 * A string that new URL rejects, or a parse failure, leaves playlist null and so produces an
	 * empty queue through read(Node).
	 */
	static MediaQueue read(String filename) {
		Parser parser = new XmlPullParser();
		Log.d(TAG, "trying to parse " + filename);
		Node playlist = null;
		URL url = null;
		try { 
			url = new URL(filename);
		} catch(Exception e) {
			Log.e(TAG, "malformed url: " + filename);
			return read(playlist);
		}
		try {
			playlist = parser.parse(url);
		} catch (ParserException e) {
			Log.e(TAG, "cannot parse " + filename);
		}
		Log.d(TAG, "parsed playlist");
		return read(playlist);
	}
	
	static MediaQueue read(InputStream in) {
		XmlPullParser parser = new XmlPullParser();
		Log.d(TAG, "trying to parse xspf playlist");
		Node playlist = null;
		
		try {
			playlist = parser.parseRelaxed(in);
		} catch (ParserException e) {
			Log.e(TAG, "cannot parse xspf playlist: ", e);
		}
		Log.d(TAG, "parsed playlist");
		return read(playlist);		
	}
	
	static void write(MediaQueue playlist, OutputStream out) throws IOException {
		OutputStreamWriter outw = new OutputStreamWriter(out, Charset.forName("UTF-8"));
		try {
			outw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\" xmlns:silanoid=\"http://media.example/nonsense\">\n" +
					"<trackList>\n");
			for (int i=0; i<playlist.size(); i++) {
				Node n = item2track(playlist.get(i));
				outw.write(n.toString()+"\n");
			}
			outw.write("</trackList>\n</playlist>\n");
			outw.close();
		} catch (IOException e) {
			Log.e(TAG, "ioexception: ", e);
			throw e;
		}
	}

	/**
	 * Only track elements found by UpnpUtil.getNodesByTagName become items; a null tree gives an
	 * empty queue.
	 */
	public static MediaQueue read(Node playlist) {
		MediaQueue queue = new MediaQueue();

		if (playlist!=null) {
			Log.v(TAG, "playlist:\n" + playlist.toString());
			NodeList tracks = UpnpUtil.getNodesByTagName(playlist, "track");
			Log.d(TAG, "nodelist of size " + tracks.size());
			for (Node track : tracks) {
				queue.add(track2item(track));
			}
			
			Log.d(TAG, "media queue of size: " + queue.size());		
			return queue;
		} else {
			return queue; //empty
		}
	}

	/**
	 * Entries of upnp_xspf come in pairs, the XSPF tag at an even index and the upnp metadata key
	 * right after it, so the loop steps by two. Only non-empty metadata is written, and because
	 * identifier, lastfm:trackauth and trackauth all map to item@id, the item id is passed to
	 * setNode under each of those three tags.
	 */
	private static Node item2track(MediaObject item) {
		Node track = new Node("track");
		for (int i=0; i<upnp_xspf.length; i+=2) {
			String tag = upnp_xspf[i];
			String v = item.getMetaData(upnp_xspf[i+1]);
			if (!v.equals("")) {
				// XSPF keeps times in milliseconds while upnp metadata uses h:mm:ss.fraction text,
				// so the duration and the last playback position are converted; for example
				// 0:03:25 is 3 × 60 + 25 = 205 s, which is 205000 ms.
				if (tag.equals("duration") || tag.equals("meta:lastPosition"))
					v = String.valueOf(UpnpUtil.upnp2ms(v));
				track.setNode(tag, v);			
			}
		}
		Log.v(TAG, track.toString());
		return track;
	}
	
	/**
	 * Reads the first value of each XSPF tag and stores it under the paired upnp key, turning
	 * milliseconds back into h:mm:ss text for the two time fields. Pairs are applied in table
	 * order, so when several present tags map to item@id, the one latest in the table is set last.
	 */
	private static MediaObject track2item(Node track) {
		MediaObject item = new MediaObject();
		for (int i=0; i<upnp_xspf.length; i+=2) {
			String tag = upnp_xspf[i];
			String v = UpnpUtil.getFirstItem(track, tag);
			if (!v.equals("")) {
				if (tag.equals("duration") || tag.equals("meta:lastPosition"))
					v = UpnpUtil.ms2upnp(v);
				item.setMetaData(upnp_xspf[i+1], v);
			}
		}
		Log.v(TAG, item.toString());
		return item;
	}
}
