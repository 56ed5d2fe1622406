/*
 * Tests the playlist readers for XML (.didl), XSPF, M3U and PLS on text written to temp files,
 * byte streams and URLs, and the XML and XSPF writers by reading their output back. Each test
 * checks item count, titles, res URLs and res@duration. Bad input must give an empty queue rather
 * than an exception. The station readers fill an existing MediaObject and return whether they
 * found a URL; the PLS one fetches its sil:url from a local HttpServer.
 */
package com.dalravel.upnpctrl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

/** The playlist readers (and writers) of XML (.didl), XSPF, M3U and PLS, through files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFormatsTest {
	/**
	 * JUnit deletes these files after each test, so file names can repeat across tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes(StandardCharsets.UTF_8)); }
		return f;
	}

	private static InputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static MediaObject item(String title, String res, String duration) {
		MediaObject mo = new MediaObject();
		mo.setTitle(title);
		mo.setUpnpClass("object.item.audioItem.musicTrack");
		mo.setRes(res);
		mo.setMetaData("res@duration", duration);
		return mo;
	}

	@Test public void didlWrittenAndReadBackKeepsItemsAndSavedFlags() throws Exception {
		MediaQueue q = new MediaQueue();
		// The & in the title and the URL query checks that XML escaping survives writing and
		// reading back.
		q.add(item("Rock & Roll", "http://h/1.mp3?a=1&b=2", "0:03:25.000"));
		q.add(item("Second", "http://h/2.mp3", "0:01:00.000"));
		q.get(1).setFlags(0xFF);
		File f = tmp.newFile("q" + XmlPlaylist.EXT);
		XmlPlaylist.write(q, new FileOutputStream(f));

		MediaQueue r = XmlPlaylist.read(new FileInputStream(f));
		assertEquals(2, r.size());
		assertEquals("Rock & Roll", r.get(0).getTitle());
		assertEquals("http://h/1.mp3?a=1&b=2", r.get(0).getRes());
		// 0xFF was written and 0x74 comes back, so only flag bits 2, 4, 5 and 6 are saved.
		assertEquals(0x74, r.get(1).getFlags());
	}

	@Test public void didlErrorsGiveAnEmptyQueue() throws Exception {
		assertEquals(0, XmlPlaylist.read(in("")).size());
		assertEquals(0, XmlPlaylist.read(in("<playlist><trackList><item>")).size());
		assertEquals(0, XmlPlaylist.read(new FileInputStream(file("bad.didl", "not xml at all"))).size());
		// Besides broken streams, the String overload is given a value that is not a URL.
		assertEquals(0, XmlPlaylist.read("no url").size());
	}

	@Test public void xspfTracksBecomeItemsWithUpnpDurations() throws Exception {
		// The XSPF duration of 205000 ms must become a UPnP res@duration that upnp2ms turns back
		// into 205000. The second track has no creator and no duration.
		File f = file("p.xspf", "<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
				+ "<track><location>http://h/a.mp3</location><title>A & B</title><creator>Art</creator><duration>205000</duration></track>"
				+ "<track><location>http://h/b.ogg</location><title>B</title></track></trackList></playlist>");
		MediaQueue q = XspfPlaylist.read(new FileInputStream(f));
		assertEquals(2, q.size());
		assertEquals("A & B", q.get(0).getTitle());
		assertEquals("Art", q.get(0).getArtist());
		assertEquals("http://h/a.mp3", q.get(0).getRes());
		assertEquals(205000, com.dalravel.upnputil.UpnpUtil.upnp2ms(q.get(0).getMetaData("res@duration")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XspfPlaylist.write(q, out);
		// XSPF written to bytes and read back must keep both tracks and the res of the one without
		// a duration.
		MediaQueue back = XspfPlaylist.read(in(out.toString("UTF-8")));
		assertEquals(2, back.size());
		assertEquals("http://h/b.ogg", back.get(1).getRes());
	}

	@Test public void xspfErrorsGiveAnEmptyQueue() throws Exception {
		assertEquals(0, XspfPlaylist.read(in("")).size());
		assertEquals(0, XspfPlaylist.read(in("<playlist><trackList><track>")).size());
		assertEquals(0, XspfPlaylist.read("::").size());
	}

	@Test public void m3uSkipsCommentsAndBlankLinesAndReadsCrlf() throws Exception {
		// Mixed CRLF and LF line ends, an #EXTINF comment and blank lines must leave exactly the
		// two URLs.
		File f = file("p.m3u", "#EXTM3U\r\n#EXTINF:10,x\r\nhttp://h/1.mp3\r\n\r\nhttp://h/2.mp3\n\n");
		MediaQueue q = M3uPlaylist.read(new FileInputStream(f));
		assertEquals(2, q.size());
		assertEquals("http://h/1.mp3", q.get(0).getRes());
		assertEquals("http://h/2.mp3", q.get(1).getRes());
		assertEquals(0, M3uPlaylist.read(in("")).size());

		MediaObject station = new MediaObject();
		station.setMetaData("sil:br", "128");
		assertTrue(M3uPlaylist.readStation(station, in("#c\nhttp://s/stream\n")));
		assertEquals("http://s/stream", station.getRes());
		// sil:br 128 kbit/s becomes res@bitrate 16000, that is, 128 × 1000 / 8 bytes per second.
		assertEquals("16000", station.getMetaData("res@bitrate"));
		assertFalse(M3uPlaylist.readStation(new MediaObject(), in("#only a comment\n\n")));
	}

	@Test public void plsEntriesTakeTheirLengthAndTitle() throws Exception {
		// Length is in seconds: 215 gives 215000 ms, and -1 (a stream) gives the duration
		// "0:00:00".
		File f = file("p.pls", "[playlist]\nFile1=http://h/1.mp3\nTitle1=One\nLength1=215\n"
				+ "File2=http://h/radio\nTitle2=Radio\nLength2=-1\nNumberOfEntries=2\n");
		MediaQueue q = PlsPlaylist.read(new FileInputStream(f));
		assertEquals(2, q.size());
		assertEquals("One", q.get(0).getTitle());
		assertEquals(215000, com.dalravel.upnputil.UpnpUtil.upnp2ms(q.get(0).getMetaData("res@duration")));
		assertEquals("http://h/radio", q.get(1).getRes());
		assertEquals("0:00:00", q.get(1).getMetaData("res@duration"));
		assertEquals(0, PlsPlaylist.read(in("[playlist]\nNumberOfEntries=0\n")).size());
		assertEquals(0, PlsPlaylist.read(in("")).size());
	}

	@Test public void plsStationGetsAResPerFileOrRefLineOfItsUrl() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/s.pls", ex -> {
			// One File line and one Ref line: each must add its own res to the station.
			byte[] b = "[playlist]\nFile1=http://h/a\nTitle1=A\nRef2=http://h/b\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			MediaObject station = new MediaObject(); // as TuneInRadio.refresh hands it on
			station.setMetaData("sil:url", base + "/s.pls");
			station.setMetaData("sil:mt", "audio/aacp");
			station.setMetaData("sil:br", "64");
			assertTrue(PlsPlaylist.readStation(station));
			org.cybergarage.xml.NodeList res = com.dalravel.upnputil.UpnpUtil.getNodesByTagName(station.getMetaData(), "res");
			assertEquals(2, res.size());
			assertEquals("http://h/b", res.getNode(1).getValue());
			assertEquals("http-get:*:audio/aacp:*", res.getNode(1).getAttributeValue("protocolInfo"));
			// sil:mt and sil:br are copied onto each res: audio/aacp goes into protocolInfo, and
			// 64 kbit/s becomes 8000 bytes per second.
			assertEquals("8000", res.getNode(1).getAttributeValue("bitrate"));

			MediaObject missing = new MediaObject();
			missing.setMetaData("sil:url", base + "/none.pls");
			// The server has no context for this path, so it answers 404, and the reader must
			// return false.
			assertFalse(PlsPlaylist.readStation(missing));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			http.stop(0);
		}
	}
}
