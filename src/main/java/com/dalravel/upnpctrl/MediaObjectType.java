package com.dalravel.upnpctrl;

import java.util.Map;
import java.util.TreeMap;

/**
 * This class keeps a list of file types (music, photos or ideos) that the
 * framework recognize and associations between the UPNP classes and the default
 * icons used in the interface
 */
public class MediaObjectType {
	private static final String TAG = "MediaObjectType";
	// Definition of the different type of objects recognized by the platform
	protected static final String AUDIO = "music";
	protected static final String IMAGE = "pictures";
	protected static final String VIDEO = "movies";

	// The protocols recognized by the platform, definition of the file
	// extension and destination directory (media type)
	public static class Protocol {
		String pattern;
		String extension;
		String directory;

		/**
		 * Pattern is a regular expression. Directory is one of AUDIO, IMAGE or VIDEO.
		 */
		Protocol(String pat, String extension, String directory) {
			this.pattern = pat;
			this.extension = extension;
			this.directory = directory;
		}
	}

	static private class IconPat {
		String pattern;
		int icon;

		IconPat(String p, int i) {
			this.pattern = p;
			this.icon = i;
		}
	};

	// The icons used by default for specific and generic UPNP classes (the
	// pattern matching is case sensitive at the moment)
	private static final Map<String, Integer> mIconsEq = new TreeMap<String, Integer>() {
		{
			put("object.item.imageItem.photo", R.drawable.image_emb);
			put("object.item.audioItem.musicTrack", R.drawable.audio_emb);
			put("object.item.audioItem.audioBroadcast", R.drawable.broadcast);
			put("object.item.audioItem.audioBook", R.drawable.audio_emb);
			put("object.item.videoItem.movie", R.drawable.video_emb);
			put("object.item.videoItem.videoBroadcast", R.drawable.video_emb);
			put("object.item.videoItem.musicVideoClip", R.drawable.video_emb);
			put("object.item.playlistItem", R.drawable.folder);
			put("object.item.textItem", R.drawable.document);
			put("object.container.person.musicArtist", R.drawable.face_monkey);
			put("object.container.playlistContainer", R.drawable.audio_folder);
			put("object.container.album.musicAlbum", R.drawable.icon_s);
			put("object.container.album.photoAlbum", R.drawable.image_emb);
			put("object.container.genre.musicGenre", R.drawable.audio_folder);
			put("object.container.genre.movieGenre", R.drawable.folder);
			put("object.container.storageSystem", R.drawable.folder);
			put("object.container.storageVolume", R.drawable.folder);
			put("object.container.storageFolder", R.drawable.folder);
			put("object.container.channelGroup.AudioChannelGroup",
					R.drawable.folder);
			put("object.container.channelGroup.VideoChannelGroup",
					R.drawable.folder);
			put("object.container.epgContainer", R.drawable.folder);
			put("object.container.bookmarkFolder", R.drawable.folder);
		}
	};

	// The icons used for generic UPNP classes, include iconless object classes
	// (the pattern matching is case sensitive at the moment)
	private static final IconPat[] mIconsPat = {
			new IconPat("object.item.imageItem.*", R.drawable.image_emb),
			new IconPat("object.item.audioItem.*", R.drawable.audio_emb),
			new IconPat("object.item.videoItem.*", R.drawable.video_emb),
			new IconPat("object.item.*", R.drawable.document),
			new IconPat("object.container.album.*", R.drawable.folder),
			new IconPat("object.container.genre.*", R.drawable.folder),
			new IconPat("object.container.person.*", R.drawable.face_monkey),
			new IconPat("object.container.*", R.drawable.folder),
			new IconPat("object.*", R.drawable.folder) };

	/**
	 * Keys keep the "@+" prefix. Each name has a plain and a "_big" variant, and both radiotime
	 * entries share one drawable.
	 */
	public static final Map<String, Integer> iconNames = new TreeMap<String, Integer>() {
		{
			put("@+radiotime", R.drawable.dlna02_list_icon01y);
			put("@+radiotime_big", R.drawable.dlna02_list_icon01y);
			put("@+rokuradio", R.drawable.rokuradio);
			put("@+rokuradio_big", R.drawable.rokuradio_big);
			put("@+shoutcast", R.drawable.shoutcast);
			put("@+shoutcast_big", R.drawable.shoutcast_big);
		}
	};

	/**
	 * Looks up the icon for the object's UPNP class: the exact table first, then the patterns in
	 * order, then the folder icon. A null class fails at the first lookup, because a TreeMap with
	 * natural ordering rejects null keys.
	 */
	public static int getDefaultIcon(MediaObject obj) {

		System.out.println("---> getDefaultIcon title:" + obj.getTitle());
		String cls = obj.getUpnpClass();
		// Try the exact match first
		Integer icon = mIconsEq.get(cls);
		System.out.println("---> getDefaultIcon icon:" + icon);
		if (icon == null) { 
			// Then try with the patterns
			System.out.println("---> getDefaultIcon mIconsPat.length:" + mIconsPat.length);
			for (int i = 0; i < mIconsPat.length; i++) {
				// String.matches needs the whole class to match, and "." in a pattern matches any
				// character. The first matching pattern wins, so the specific patterns must stay
				// ahead of "object.item.*", "object.container.*" and "object.*". For example,
				// "object.item.imageItem.foo" gets image_emb, not document.
				if (cls.matches(mIconsPat[i].pattern)){
					System.out.println("---> getDefaultIcon mIconsPat[i].icon:" + mIconsPat[i].icon);
					return mIconsPat[i].icon;
				}
			}
			// Fall back to the default icon
			System.out.println("---> getDefaultIcon R.drawable.folder:" + R.drawable.folder);
			// Reached only when the class does not start with "object" and one more character,
			// since "object.*" matches everything else.
			return R.drawable.folder;
		}
		// An exact entry always overrides the patterns. For example,
		// "object.container.album.musicAlbum" gets icon_s, not the folder from
		// "object.container.album.*".
		return icon.intValue();
	}

	/*
	 * The list of protocols recognized by the framework, with the file
	 * extension and destination directory. If more protocol are going to be
	 * recognized by the system they have to be added here.
	 */
	public static Protocol protocols[] = {
			// Audio formats
			new Protocol("http-get:.*:audio/amr:.*", "amr", AUDIO),
			new Protocol("http-get:.*:audio/midi:.*", "mid", AUDIO),
			new Protocol("http-get:.*:audio/mpeg:.*", "mp3", AUDIO),
			new Protocol("http-get:.*:audio/ogg:.*", "ogg", AUDIO),
			new Protocol("http-get:.*:audio/x-ogg:.*", "ogg", AUDIO),
			new Protocol("http-get:.*:application/ogg:.*", "ogg", AUDIO),
			new Protocol("http-get:.*:audio/x-aac:.*", "m4a", AUDIO),
			new Protocol("http-get:.*:audio/mp4:.*", "m4a", AUDIO),
			new Protocol("http-get:.*:audio/x-ms-wma:.*", "wma", AUDIO),
			new Protocol("http-get:.*:audio/x-wav:.*", "wav", AUDIO),
			new Protocol("http-get:.*:audio/wav:.*", "wav", AUDIO),
			// Image formats
			new Protocol("http-get:.*:image/jpeg:.*", "jpg", IMAGE),
			new Protocol("http-get:.*:image/gif:.*", "gif", IMAGE),
			new Protocol("http-get:.*:image/png:.*", "png", IMAGE),
			// Video formats
			new Protocol("http-get:.*:video/3gpp:.*", "3gp", VIDEO),
			new Protocol("http-get:.*:video/mp4:.*", "mp4", VIDEO),
			new Protocol("http-get:.*:video/x-ms-wmv:.*", "wmv", VIDEO),
			new Protocol("http-get:.*:video/x-msvideo:.*", "avi", VIDEO),
			new Protocol("http-get:.*:video/ogg:.*", "ogv", VIDEO),
			new Protocol("http-get:.*:video/x-flv:.*", "flv", VIDEO),
			new Protocol("http-get:.*:video/3gpp2:.*", "3g2", VIDEO) };
}
