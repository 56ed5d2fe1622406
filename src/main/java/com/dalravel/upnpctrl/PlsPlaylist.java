/*
 * Parses PLS-style "key=value" playlists, fetched over HTTP or read from a stream. It either
 * builds broadcast items from them or attaches stream URLs to an existing station object. Both URL
 * readers open a GET connection with a 10-second read timeout and delegate to the stream variants.
 * The stream variants pull lines through the byte-wise readLine.
 */
package com.dalravel.upnpctrl;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cybergarage.xml.Node;

public class PlsPlaylist
{
	private static final String TAG = "PlsPlaylist";
	static final String[] upnp_pls = new String[] {};
	public static final String EXT = ".pls";

	/**
	 * The queue is replaced only after read(InputStream) returns, so any connection or read
	 * exception yields an empty queue.
	 */
	static MediaQueue read(URL url)
	{
		MediaQueue queue = new MediaQueue();
		try
		{
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("Content-Length", "0");
			urlCon.setReadTimeout(10000);
			if (url.getHost() != null)
			{
				urlCon.setRequestProperty("HOST", url.getHost());
			}
			InputStream urlIn = urlCon.getInputStream();
			queue = read(urlIn);
			urlIn.close();
			urlCon.disconnect();
		}
		catch (Exception exc)
		{}
		return queue;
	}

	static MediaQueue read(InputStream in)
	{
		// read one by one
		MediaQueue queue = new MediaQueue();

		BufferedInputStream bin = new BufferedInputStream(in, 8192);
		String line;

		String duration = "0:00:00";
		String title = "";
		String file = null;

		while (null != (line = readLine(bin)))
		{
			Log.v(TAG, "pls: " + line);
			// Prefix matching accepts numbered keys such as "Length1=" and "Length2=".
			if (line.startsWith("Length"))
			{
				duration = line.substring(line.indexOf('=') + 1);
				// Any '-' (for example "-1") maps to zero duration. Otherwise seconds become
				// milliseconds by appending "000": "245" becomes "245000", which ms2upnp converts.
				if (duration.indexOf('-') >= 0)
				{
					// invalid or "persistent" radio stream
					duration = "0:00:00";
				}
				else
				{
					// xml uses milliseconds
					duration = UpnpUtil.ms2upnp(duration + "000");
				}

			}
			else if (line.startsWith("Title"))
			{
				title = line.substring(line.indexOf('=') + 1);
			}
			else if (line.startsWith("File"))
			{
				// Each File line flushes the previous file with the duration and title read so
				// far. Length and Title lines placed after a File line are therefore applied to
				// that file when the next File or end of input arrives.
				if (null != file)
				{
					queue.add(completeObject(file, duration, title));
				}
				file = line.substring(line.indexOf('=') + 1);
			}
		}
		// The last file has no following File line, so it is flushed here.
		if (null != file)
		{
			queue.add(completeObject(file, duration, title));
		}

		return queue;
	}

	static boolean readStation(MediaObject it)
	{
		Log.v(TAG, "it=" + it);
		boolean ret = false;
		try
		{
			// The station URL comes from the "sil:url" metadata; a malformed value throws and the
			// method returns false.
			String url_tmp = it.getMetaData("sil:url");
			Log.v(TAG, "url_tmp=" + url_tmp);
			URL url = new URL(it.getMetaData("sil:url"));
			Log.v(TAG, "url=" + url);
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("Content-Length", "0");
			urlCon.setReadTimeout(10000);
			if (url.getHost() != null)
			{
				urlCon.setRequestProperty("HOST", url.getHost());
			}
			InputStream urlIn = urlCon.getInputStream();
			ret = readStation(it, urlIn);
			urlIn.close();
			urlCon.disconnect();
		}
		catch (Exception exc)
		{
			ret = false;
		}
		return ret;
	}

	static boolean readStation(MediaObject it, InputStream in)
	{
		BufferedInputStream bin = new BufferedInputStream(in, 8192);
		String line;

		boolean ret = false;

		String proto = null;
		String mime = it.getMetaData("sil:mt");
		// A non-empty "sil:mt" MIME type becomes a protocolInfo such as "http-get:*:audio/mpeg:*"
		// on every added res node.
		if (!mime.equals(""))
		{
			// add the proto
			proto = "http-get:*:" + mime + ":*";
		}

		String bw = null;
		String bitrate = it.getMetaData("sil:br");
		if (!bitrate.equals(""))
		{
			// in bytes/sec
			bw = String.valueOf(125 * Util.toInt(bitrate, 0));
		}

		while (null != (line = readLine(bin)))
		{
			Log.v(TAG, "pls: " + line);
			// Both "File…=" and "Ref…=" lines add a res entry, and the result is true when at
			// least one was added.
			if (line.startsWith("File") || line.startsWith("Ref"))
			{
				String file = line.substring(line.indexOf('=') + 1);
				Node res = MediaObject.addMetaData(it.getMetaData(), "res", file);
				if (proto != null) res.addAttribute("protocolInfo", proto);
				if (bw != null) res.addAttribute("bitrate", bw);
				res.addAttribute("duration", "0:00:00");
				ret = true;
			}
		}
		return ret;
	}

	static MediaObject completeObject(String file, String duration, String title)
	{
		MediaObject it = new MediaObject();
		it.setId(file);
		it.setTitle(title);
		// The PLS URL serves as the id and the res, and the class marks the item as a broadcast.
		it.setUpnpClass("object.item.audioItem.audioBroadcast");
		it.setRes(file);
		it.setMetaData("res@duration", duration);
		return it;
	}

	/**
	 * Reads one byte at a time, drops '\r', and stops at '\n' or end of input. It returns null at
	 * end of input before any byte, or on any IOException, which also discards a partial line. A
	 * last line without '\n' is still returned. The bytes are decoded with the platform default
	 * charset.
	 */
	static String readLine(BufferedInputStream in)
	{
		String ret = null;

		ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
		byte[] readBuf = new byte[1];
		try
		{
			int readLen = in.read(readBuf);
			if (readLen < 0) return ret;

			while ((readLen > 0) && (readBuf[0] != '\n'))
			{
				if (readBuf[0] != '\r')
				{
					lineBuf.write(readBuf[0]);
				}
				readLen = in.read(readBuf);
			}
		}
		catch (IOException e)
		{
			return ret;
		}
		ret = lineBuf.toString();

		return ret;
	}
}
