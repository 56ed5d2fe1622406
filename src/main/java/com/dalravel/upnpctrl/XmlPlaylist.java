/*
 * Loads and saves a playlist as XML whose entries are DIDL-Lite item elements, the .didl format.
 * Both read methods parse with the cybergarage pull parser, collect every item node, wrap each in
 * a MediaObject and restore its flags from the sil:flags metadata, so a saved queue comes back
 * with its persistent flags. A bad URL or a parse failure gives an empty queue instead of an
 * exception, while write passes IOExceptions on to the caller.
 */
package com.dalravel.upnpctrl;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;
import com.dalravel.util.Util;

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

public class XmlPlaylist {
	public static final String EXT = ".didl";
	private static final String TAG = "XmlPlaylist";
	/**
	 * Metadata key under which write stores the persistent flag bits and both read methods take
	 * them back.
	 */
	private static final String FLAGS = "sil:flags";

	/**
	 * Takes the playlist location as a URL string; a string that new URL rejects gives an empty
	 * queue.
	 */
	static MediaQueue read(String filename) {
		MediaQueue queue = new MediaQueue();
		
		Parser parser = new XmlPullParser();
		Log.d(TAG, "trying to parse " + filename);
		Node playlist = null;
		
		URL url = null;
		try { 
			url = new URL(filename);
		} catch(Exception e) {
			Log.e(TAG, "malformed url: " + filename);
			return queue;
		}
		
		try {
			playlist = parser.parse(url);
		} catch (ParserException e) {
			Log.e(TAG, "cannot parse " + filename);
			return queue;
		}
		
		try {
			// Any exception while building the items ends the loop silently, but the items added
			// before it stay in the returned queue.
			NodeList plist = UpnpUtil.getNodesByTagName(playlist, "item");
			for (Node item : plist) {
				MediaObject obj = new MediaObject(item);
				// The flags come from the saved sil:flags text, with 0 given to Util.toInt as the
				// fallback.
				obj.setFlags(Util.toInt(obj.getMetaData(FLAGS),0));

				queue.add(obj);
			}
		} catch(Exception e) {}
		
		Log.d(TAG, "media queue of size: " + queue.size());		
		return queue;
	}
	
	static MediaQueue read(InputStream in) {
		MediaQueue queue = new MediaQueue();
		
		XmlPullParser parser = new XmlPullParser();
		Log.d(TAG, "trying to parse xml playlist");
		Node playlist = null;
		
		try {
			// Relaxed parsing of the stream; a null result yields an empty queue.
			playlist = parser.parseRelaxed(in);
			if (playlist==null) return queue; //nothing to parse 
		} catch (ParserException e) {
			Log.e(TAG, "cannot parse xml playlist: ", e);
			return queue;
		}
		
		Log.d(TAG, "parsed playlist");
		Log.v(TAG, playlist.toString());
		
		try {
			NodeList plist = UpnpUtil.getNodesByTagName(playlist, "item");
			for (Node item : plist) {
				MediaObject obj = new MediaObject(item);
				obj.setFlags(Util.toInt(obj.getMetaData(FLAGS),0));
				queue.add(obj);
			}
		} catch(Exception e) {}
		
		Log.d(TAG, "media queue of size: " + queue.size());		
		return queue;		
	}

	/**
	 * Writes the queue as UTF-8 XML whose item elements are the items' own metadata nodes. Each
	 * item is changed before it is written: the server UDN is stored only when the item has a
	 * device, and sil:flags is set to the flags masked with PERSISTENT_FLAGS, so no other flag
	 * bits are saved.
	 */
	static void write(MediaQueue playlist, OutputStream out) throws IOException {
		OutputStreamWriter outw = new OutputStreamWriter(out, Charset.forName("UTF-8"));
		try {
			outw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<playlist version=\"1\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
					"xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
					"xmlns:sil=\"http://playlist.media.example/silanoid/\" " +
					"xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"" +
					">" +
					"<trackList>\n");
			for (int i=0; i<playlist.size(); i++) {
				MediaObject item = playlist.get(i);
				if (item.getDevice()!=null)
					item.setMetaData("sil:serverUDN", item.getDevice().getUDN());
				item.setMetaData(FLAGS, String.valueOf(item.getFlags() & MediaObject.PERSISTENT_FLAGS));
				Node n = item.getMetaData();
				outw.write(n.toString()+"\n");
			}
			outw.write("</trackList>\n</playlist>\n");
			// Closing the writer also closes the caller's stream; an IOException skips this close
			// and reaches the caller, which closes the stream itself.
			outw.close();
		} catch (IOException e) {
			Log.e(TAG, "ioexception: ", e);
			throw e;
		}
	}
}
