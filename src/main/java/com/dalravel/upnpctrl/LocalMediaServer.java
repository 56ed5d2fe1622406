package com.dalravel.upnpctrl;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPRequestListener;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.http.HTTPServerList;
import org.cybergarage.http.HTTPStatus;

/**
 * Plays two roles: the app's server device through ServerIfc, and the listener of its own HTTP
 * server. mediaObject makes one instance and links it to the MediaObject it returns.
 */
public class LocalMediaServer implements ServerIfc, HTTPRequestListener {
    private Silanoid mApp;
    private ContentResolver mCR;
    private HTTPServerList mHttpServerList;
    /**
     * Set as soon as setupHttp runs, even when opening the port fails, so later calls do not retry
     * until release clears it.
     */
    private boolean mHttpInitialized;
    private static final String TAG = "LocalMediaServer";
    private static final int SERVER_PORT = 8080;
    /**
     * Metadata key that carries an audio row's album id; requestQueue reads it to look up album
     * art.
     */
    private static final String ALBUM_ID = "sil:albumId";
    /**
     * Metadata key that holds the search text; the artist, title and album queries in browse turn
     * it into a LIKE filter, and an empty value means no filter.
     */
    private static final String SEARCH = "sil:search";
    public static final String ENABLED = "local_server_enabled";
    /**
     * Fixed identifier that mediaObject assigns to every instance and that getUDN returns.
     */
    public static final String UDN = "UDN_LOCAL_MEDIA_SERVER";

    /**
     * One MediaStore query that browse builds and requestQueue consumes. table holds pairs of
     * column name and metadata key, and proj is filled from its even entries.
     */
    static class QueryArg {
	String[] table; // meta data columns
	String[] proj; // columns of interest
	String[] selectionArgs;
	Uri uri;
	String selection = "";
	String newClass = "";
	/**
	 * Last id seen while distinct is set; requestQueue changes it, so each QueryArg serves a
	 * single query.
	 */
	String prevId = "";
	String sort = "";
	boolean distinct = false;
	boolean sorted = false;
	/**
	 * Entries placed ahead of the query results, such as the all-tracks entry shown for an artist;
	 * it is used only when non-empty.
	 */
	MediaQueue queuePrefix = new MediaQueue();
    }

    private static final String OBJECT_CONTAINER_AUDIO_MEDIA =
	"object.container.audio.media";
    private static final String OBJECT_CONTAINER_AUDIO =
	"object.container.audio";
    private static final String OBJECT_CONTAINER_AUDIO_GENRE =
	"object.container.audio.genre";
    private static final String OBJECT_CONTAINER_AUDIO_PERSON =
	"object.container.audio.person";
    private static final String OBJECT_CONTAINER_AUDIO_ALBUM =
	"object.container.audio.album";
    private static final String OBJECT_CONTAINER_AUDIO_PLAYLIST =
	"object.container.audio.playlist";
    private static final String OBJECT_CONTAINER_IMAGE_IMAGES =
	"object.container.image.images";
    private static final String OBJECT_CONTAINER_IMAGE_ALBUM =
	"object.container.image.album";
    private static final String OBJECT_CONTAINER_VIDEO =
	"object.container.video";
    private static final String OBJECT_CONTAINER_IMAGE =
	"object.container.image";


    /**
     * A fixed menu entry: a string resource for the title and the id that browse later matches.
     */
    private static class UriT {
	UriT(int t, String p) { title = t; pattern = p; }
	int title;
	String pattern;
    }

    /**
     * Root menu, shown for the empty id that mediaObject gives the device.
     */
    private static final UriT[] topLevelUri = {
	new UriT(R.string.audio, OBJECT_CONTAINER_AUDIO),
	new UriT(R.string.image, OBJECT_CONTAINER_IMAGE),
	new UriT(R.string.video, OBJECT_CONTAINER_VIDEO)
    };

    /**
     * Audio menu. The last three ids end in "Search", which sends browse to the edit dialog; those
     * six characters are stripped before the real query runs.
     */
    private static final UriT[] audioLevelUri = {
	new UriT(R.string.albums, OBJECT_CONTAINER_AUDIO_ALBUM),
	new UriT(R.string.artists, OBJECT_CONTAINER_AUDIO_PERSON),
	new UriT(R.string.genres, OBJECT_CONTAINER_AUDIO_GENRE),
	new UriT(R.string.playlists, OBJECT_CONTAINER_AUDIO_PLAYLIST),
	new UriT(R.string.albums_s, OBJECT_CONTAINER_AUDIO_ALBUM + "Search"),
	new UriT(R.string.artists_s, OBJECT_CONTAINER_AUDIO_PERSON + "Search"),
	new UriT(R.string.titles_s, OBJECT_CONTAINER_AUDIO_MEDIA + "Search")
    };

    /**
     * Image menu. Video has no menu of its own: browse queries all videos directly for the video
     * id.
     */
    private static final UriT[] imageLevelUri = {
	new UriT(R.string.all_images, OBJECT_CONTAINER_IMAGE_IMAGES),
	new UriT(R.string.image_cover, OBJECT_CONTAINER_IMAGE_ALBUM),
    };

    /**
     * Even indexes are MediaStore columns and odd indexes are metadata keys. Order matters because
     * requestQueue reads cursor column i/2 for pair i, so this table projects ALBUM, _ID, ARTIST,
     * ALBUM_ART in that order.
     */
    static final String[] audioAlbumTable = {
	MediaStore.Audio.Albums.ALBUM, "dc:title",
	MediaStore.Audio.Albums._ID, "item@id",
	MediaStore.Audio.Albums.ARTIST, "upnp:artist",
	MediaStore.Audio.Albums.ALBUM_ART, "upnp:albumArtURI"
    };

    static final String[] audioArtistTable = {
	MediaStore.Audio.Artists.ARTIST, "dc:title",
	MediaStore.Audio.Artists._ID, "item@id",
    };

    static final String[] audioGenreTable = {
	MediaStore.Audio.Genres.NAME, "dc:title",
	MediaStore.Audio.Genres._ID, "item@id",
    };

    static final String[] playlistTable = {
	MediaStore.Audio.Playlists.NAME, "dc:title",
	MediaStore.Audio.Playlists._ID, "item@id",
    };

    static final String[] audioTable = {
	MediaStore.Audio.Media.TITLE, "dc:title",
	MediaStore.Audio.Media.MIME_TYPE, "res@protocolInfo",
	MediaStore.Audio.Media._ID, "item@id",
	MediaStore.Audio.Media.DATA, "res",
	MediaStore.Audio.Media.ALBUM, "upnp:album",
	MediaStore.Audio.Media.ARTIST, "upnp:artist",
	MediaStore.Audio.Media.DURATION, "res@duration",
	MediaStore.Audio.Media.ALBUM_ID, ALBUM_ID,
    };

    /**
     * The same bucket appears once per image, which is why the photo album query sets distinct.
     */
    static final String[] imageAlbumTable = {
	MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "dc:title",
	MediaStore.Images.ImageColumns.BUCKET_ID, "item@id",
    };

    static final String[] imageTable = {
	MediaStore.Images.ImageColumns.TITLE, "dc:title",
	MediaStore.Images.ImageColumns.MIME_TYPE, "res@protocolInfo",
	MediaStore.Images.ImageColumns._ID, "item@id",
	MediaStore.Images.ImageColumns.DATA, "res",
	MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "upnp:album",
	MediaStore.Images.ImageColumns.DESCRIPTION, "dc:description",
    };

    static final String[] videoTable = {
	MediaStore.Video.VideoColumns.TITLE, "dc:title",
	MediaStore.Video.VideoColumns.MIME_TYPE, "res@protocolInfo",
	MediaStore.Video.VideoColumns._ID, "item@id",
	MediaStore.Video.VideoColumns.DATA, "res",
	MediaStore.Video.VideoColumns.ALBUM, "upnp:album",
	MediaStore.Video.VideoColumns.ARTIST, "upnp:artist",
	MediaStore.Video.VideoColumns.DURATION, "res@duration",
	MediaStore.Video.VideoColumns.RESOLUTION, "res@resolution",
	MediaStore.Video.VideoColumns.DESCRIPTION, "dc:description",
	MediaStore.Video.VideoColumns.CATEGORY, "upnp:genre",
    };

    /**
     * Single-column projections used by the album art and thumbnail lookups.
     */
    static final String[] albumArtProj = {
	MediaStore.Audio.Albums.ALBUM_ART
    };

    static final String[] thumbnailProj = {
	MediaStore.Images.Thumbnails.DATA
    };

    static final String[] videoThumbnailProj = {
	MediaStore.Video.Thumbnails.DATA
    };

    private String mUDN;
    private String mName;
    /**
     * Maps an album id to its art URI, or to null when none exists. A cached null still counts,
     * because lookups test with containsKey. The map is synchronized because requestQueue runs on
     * background threads.
     */
    private Map<String, String> mAlbumArtCache;

    /**
     * Opens no network port; HTTP starts only when setupHttp is first called.
     */
    LocalMediaServer(Silanoid app) {
	mApp = app;
	mCR = mApp.getContentResolver();
	mCoverFilter = new CoverFilenameFilter();
	mAlbumArtCache = Collections.synchronizedMap(new HashMap<String, String>());
	mHttpServerList = null;
	mHttpInitialized = false;
	mBindAddr = null;
    }

    public static MediaObject create(Silanoid app) {
	return mediaObject(app);
    }

    /**
     * The empty id makes browse show the root menu. Album art is "@" plus a drawable resource id,
     * and the UDN and name are set on the server after construction.
     */
    public static MediaObject mediaObject(Silanoid app) {
	String title = app.getString(R.string.local_server);
	MediaObject mo = new MediaObject();
	LocalMediaServer server = new LocalMediaServer(app);
	mo.setDevice(server);
	mo.setTitle(title);
	mo.setId("");
	mo.setAlbumArt("@" + R.drawable.icon_device_48);
	mo.setUpnpClass("object.device.mediaServer");
	server.mUDN = UDN;
	server.mName = title;

	Log.v(TAG, "udn: " + server.mUDN);
	return mo;
    }

    // initialize http if not yet done
    // return true if we have a bind address
    boolean setupHttp() {
	if (!mHttpInitialized) {
	    mHttpInitialized = true;
	    mHttpServerList = new HTTPServerList();
	    SharedPreferences prefs =
		PreferenceManager.getDefaultSharedPreferences(mApp);
	    // The start_server preference defaults to true. When it is false, no server opens and the
	    // result depends only on a bind address left from before.
	    if (prefs.getBoolean("start_server", true)) {
		if (mHttpServerList.open(SERVER_PORT)) {
		    mHttpServerList.addRequestListener(this);
		    // Keeps the address of the last server that is not link-local; if every server is
		    // link-local, mBindAddr keeps its earlier value, possibly null, and the method returns
		    // false.
		    for (int i = 0; i < mHttpServerList.size(); i++) {
			HTTPServer httpServer
			    = mHttpServerList.getHTTPServer(i);
			// link-local addresses keep the previous address and port
			if (httpServer.getBindAddress().indexOf("fe80") < 0)
			{
			    mBindAddr = httpServer.getBindAddress();
			    mBindPort = httpServer.getBindPort();
			}
		    }
		    Log.v(TAG, "HTTPServer at " + mBindAddr + ":" + mBindPort);
		    // Started only after the listener is registered, so the first request already reaches
		    // httpRequestRecieved.
		    mHttpServerList.start();
		} else {
		    mApp.toast(R.string.no_http_server);
		}
	    }
	}
	return mBindAddr == null ? false : true;
    }

    /**
     * Makes one generic container per entry, with the entry's id, so the next browse of it matches
     * the branches that expect class "object.container".
     */
    public MediaQueue topLevelBrowse(UriT[] table) {
	MediaQueue queue = new MediaQueue();
	for(UriT entry: table) {
	    MediaObject obj = new MediaObject();
	    obj.setTitle(mApp.getString(entry.title));
	    obj.setId(entry.pattern);
	    obj.setUpnpClass("object.container");
	    obj.setDevice(this);
	    queue.add(obj);
	}
	return queue;
    }

    /**
     * Written by setupHttp and read by getRemoteUri; null means there is no usable server address.
     */
    private String mBindAddr;
    private int mBindPort;

    /**
     * Picks a result by id first, then by class. Fixed menus are set directly on the calling
     * thread; query cases return early and leave setServerList to levelBrowse.
     */
    @Override
    public void browse(final MediaObject mo, final boolean level) {
    	System.out.println("Local browse uri:" + mo.getResUri());

	String id = mo.getId();
	String curClass = mo.getUpnpClass();
	final QueryArg arg;
	MediaQueue queuePrefix = new MediaQueue();
	MediaQueue queue = new MediaQueue();

	Log.v(TAG, "id: " + id + " class: " + curClass);
	if(id.equals("")) {
	    queue = topLevelBrowse(topLevelUri);
	} else if(id.equals(OBJECT_CONTAINER_AUDIO) &&
		  (curClass.equals("object.container"))) {
	    // Matches only with the plain container class, so another object carrying this id but a
	    // different class falls through to the query branches.
	    queue = topLevelBrowse(audioLevelUri);
	} else if(id.equals(OBJECT_CONTAINER_IMAGE) &&
		  (curClass.equals("object.container"))) {
	    queue = topLevelBrowse(imageLevelUri);
	} else {
	    arg = new QueryArg();
	    arg.queuePrefix = queuePrefix;
	    if(id.endsWith("Search")) {
		// The dialog is prefilled with the last term, and its callback runs later. It copies the
		// object, stores the term, strips "Search", turning "object.container.audio.albumSearch"
		// into "object.container.audio.album", and browses again. Returning at once means nothing
		// is listed until the user confirms.
		mApp.edit("Search", "", MediaBrowser.searchTerm, new Silanoid.EditCallback() {
			@Override
			public void run() {
			    MediaBrowser.searchTerm = mEditValue;
			    MediaObject obj = new MediaObject(mo);
			    obj.setMetaData(SEARCH, mEditValue);
			    obj.setId(id.substring(0, id.length() - 6));
			    Log.v(TAG, "Search " + mEditValue + " in " +
					obj.getId());
			    LocalMediaServer.this.browse(obj, level);
			}
		    });
		return;
	    } else if(id.equals(OBJECT_CONTAINER_AUDIO_PERSON)) {
		arg.uri = MediaStore.Audio.Artists.getContentUri("external");
		arg.table = audioArtistTable;
		arg.newClass = "object.container.person.musicArtist";
		arg.sort = arg.table[0];
		String search = mo.getMetaData(SEARCH);
		if(!search.equals("")) {
		    arg.selection = MediaStore.Audio.Albums.ARTIST + " LIKE ?";
		    arg.selectionArgs = new String[] { "%" + search + "%" };
		}
	    } else if(id.equals(OBJECT_CONTAINER_AUDIO_GENRE)) {
		arg.uri = MediaStore.Audio.Genres.getContentUri("external");
		arg.table = audioGenreTable;
		arg.newClass = "object.container.genre.musicGenre";
		arg.sort = arg.table[0];
	    } else if(id.equals(OBJECT_CONTAINER_AUDIO_MEDIA)) {
		arg.uri = MediaStore.Audio.Media.getContentUri("external");
		arg.table = audioTable;
		arg.newClass = "object.item.audioItem.musicTrack";
		String search = mo.getMetaData(SEARCH);
		arg.sort = arg.table[0];
		if(!search.equals("")) {
		    arg.selection =
			MediaStore.Audio.Media.TITLE + " LIKE ?";
		    arg.selectionArgs = new String[] { "%" + search + "%" };
		}
	    } else if(id.equals(OBJECT_CONTAINER_AUDIO_ALBUM)) {
		arg.uri = MediaStore.Audio.Albums.getContentUri("external");
		arg.table = audioAlbumTable;
		arg.newClass = "object.container.album.musicAlbum";
		String search = mo.getMetaData(SEARCH);
		arg.sort = arg.table[0];
		if(!search.equals("")) {
		    arg.selection =
			MediaStore.Audio.Albums.ALBUM + " LIKE ?";
		    arg.selectionArgs = new String[] { "%" + search + "%" };
		}
	    } else if(id.equals(OBJECT_CONTAINER_AUDIO_PLAYLIST)) {
		arg.uri = MediaStore.Audio.Playlists.getContentUri("external");
		arg.table = playlistTable;
		arg.newClass = "object.container.playlistContainer";
		arg.sort = arg.table[0];
	    } else if(id.equals(OBJECT_CONTAINER_VIDEO)) {
		arg.uri = MediaStore.Video.Media.getContentUri("external");
		arg.table = videoTable;
		arg.newClass = "object.item.videoItem.movie";
		arg.sort = arg.table[0];
	    } else if(id.equals(OBJECT_CONTAINER_IMAGE_ALBUM)) {
		// Image folders are built from the images' own bucket columns, minus files whose path
		// contains /music/ or /audio/.
		arg.uri = MediaStore.Images.Media.getContentUri("external");
		arg.table = imageAlbumTable;
		// Filter out music related images
		arg.selection =
		"_data NOT LIKE \"%/music/%\" AND " +
		    "_data NOT LIKE \"%/audio/%\"";
		arg.newClass = "object.container.album.photoAlbum";
		// Sorts by bucket name and then bucket id, so rows of one bucket sit next to each other
		// and requestQueue's skip of consecutive duplicates leaves one entry per bucket.
		arg.sort = arg.table[0] + ",\"" + arg.table[2] + "\"";
		arg.distinct = true;
	    } else if(id.equals(OBJECT_CONTAINER_IMAGE_IMAGES)) {
		arg.uri = MediaStore.Images.Media.getContentUri("external");
		arg.table = imageTable;
		arg.newClass = "object.item.imageItem.photo";
		arg.sort = arg.table[0];
	    } else if(curClass.equals("object.container.album.musicAlbum")) {
		arg.uri = MediaStore.Audio.Media.getContentUri("external");
		arg.table = audioTable;
		arg.newClass = "object.item.audioItem.musicTrack";
		arg.selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
		arg.selectionArgs = new String[1];
		arg.selectionArgs[0] = id;
		arg.sort = MediaStore.Audio.Media.TRACK;	
		arg.sorted = false;
	    } else if(curClass.equals("object.container.playlistContainer")) {
		// Util.toLong turns the id into the numeric playlist id that the members URI needs.
		long pid = Util.toLong(id);
		arg.uri = MediaStore.Audio.Playlists.Members.getContentUri("external", pid);
		arg.table = audioTable;
		arg.newClass = "object.item.audioItem.musicTrack";
		arg.sorted = false;
	    } else if(curClass.equals("object.container.person.musicArtist")) {

		// An all-tracks entry keeps the artist's id but takes class artistAlbum; browsing it
		// selects tracks by ARTIST_ID. The artist's albums follow it in the list.
		MediaObject obj = new MediaObject();
		obj.setTitle(mApp.getString(R.string.all_tracks));
		obj.setId(id);
		obj.setUpnpClass("object.container.album.artistAlbum");
		obj.setDevice(this);
		queuePrefix.add(obj);

		long aid = Util.toLong(id);
		arg.uri = MediaStore.Audio.Artists.Albums.getContentUri("external", aid);
		arg.table = audioAlbumTable;
		arg.newClass = "object.container.album.musicAlbum";
	    } else if(curClass.equals("object.container.album.artistAlbum")) {
		arg.uri = MediaStore.Audio.Media.getContentUri("external");
		arg.table = audioTable;
		arg.newClass = "object.item.audioItem.musicTrack";
		arg.selection = MediaStore.Audio.Media.ARTIST_ID + "=?";
		arg.selectionArgs = new String[1];
		arg.selectionArgs[0] = id;
	    } else if(curClass.equals("object.container.genre.musicGenre")) {
		long gid = Util.toLong(id);
		arg.uri = MediaStore.Audio.Genres.Members.getContentUri("external", gid);
		    
		arg.table = audioTable;
		arg.newClass = "object.item.audioItem.musicTrack";
	    } else if(curClass.equals("object.container.album.photoAlbum")) {
		arg.uri = MediaStore.Images.Media.getContentUri("external");
		arg.table = imageTable;
		arg.newClass = "object.item.imageItem.photo";
		arg.selection = MediaStore.Images.Media.BUCKET_ID + "=?";
		arg.selectionArgs = new String[1];
		arg.selectionArgs[0] = id;
		arg.sorted = false;
	    } else {
		// An unknown id and class combination leaves the displayed list unchanged.
		Log.v(TAG, "no match!");
		return;
	    }
	    // Takes every even entry of the table, so audioTable's 16 entries give 8 projected
	    // columns.
	    arg.proj = new String[arg.table.length /2];
	    for(int i = 0; i < arg.proj.length; i++) {
		arg.proj[i] = arg.table[i*2];
	    }
	    levelBrowse(mo, arg, level);
	    return;
	}
	mApp.setServerList(mo, queue, level);	
    }

    /**
     * Performs the same cached album art lookup as getAlbumArt.
     */
    String testGetAlbumArt(String album_id, String filename) {
	String albumArt;
	if(mAlbumArtCache.containsKey(album_id)) {
	    albumArt = mAlbumArtCache.get(album_id);
	} else {
	    albumArt = null;
	    Uri uri = MediaStore.Audio.Albums.getContentUri("external");
	    String selection = MediaStore.Audio.Albums._ID + "=" + album_id;
	    Cursor c = mCR.query(uri, albumArtProj, selection, null, null);
	    if(c.moveToFirst()) {
		albumArt = c.getString(0);
		if(albumArt != null) {
		    albumArt = "file://" + albumArt;
		}
	    }
	    c.close();
	    mAlbumArtCache.put(album_id, albumArt);
	}
	return albumArt;
    }


    String getAlbumArt(String album_id, String filename) {
	String albumArt;
	if(mAlbumArtCache.containsKey(album_id)) {
	    albumArt = mAlbumArtCache.get(album_id);
	} else {
	    albumArt = null;
	    Uri uri = MediaStore.Audio.Albums.getContentUri("external");
	    String selection = MediaStore.Audio.Albums._ID + "=" + album_id;
	    Cursor c = mCR.query(uri, albumArtProj, selection, null, null);
	    if(c.moveToFirst()) {
		albumArt = c.getString(0);
		if(albumArt != null) {
		    albumArt = "file://" + albumArt;
		}
	    }
	    c.close();
	    mAlbumArtCache.put(album_id, albumArt);
	}
	return albumArt;
    }

    String getImageThumbnail(String imageId) {
	Uri uri = MediaStore.Images.Thumbnails.getContentUri("external");
	String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId +
	    " AND " + MediaStore.Images.Thumbnails.KIND + "=" +
	    MediaStore.Images.Thumbnails.MICRO_KIND;

	String thumbnail = null;
	Cursor c = mCR.query(uri, thumbnailProj, selection, null, null);
	if(c.moveToFirst()) {
	    thumbnail = c.getString(0);
	    if(thumbnail != null) {
		Log.v(TAG, "Images Thumbnail: " + thumbnail);
		thumbnail = "file://" + thumbnail;
	    }
	}
	c.close();
	return thumbnail;
    }

    /**
     * Unlike the image lookup, it does not filter by thumbnail kind and takes the first row
     * returned.
     */
    String getVideoThumbnail(String imageId) {
	Uri uri = MediaStore.Video.Thumbnails.getContentUri("external");
	String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + imageId;

	String thumbnail = null;
	Cursor c = mCR.query(uri, videoThumbnailProj, selection, null, null);
	if(c.moveToFirst()) {
	    thumbnail = c.getString(0);
	    if(thumbnail != null) {
		Log.v(TAG, "Video Thumbnail: " + thumbnail);
		thumbnail = "file://" + thumbnail;
	    }
	}
	c.close();
	return thumbnail;
    }

    /**
     * Each call starts its own thread, so several queries can run at once. The progress dialog
     * stays up until the queue has been handed to setServerList.
     */
    void levelBrowse(final MediaObject mo, final QueryArg arg,
		     final boolean level) {
	new Thread(new Runnable() {
		@Override
		public void run() {
		    mApp.showProgress("", mApp.getString(R.string.loading1,
							   mo.getTitle()));
		    MediaQueue queue = requestQueue(arg);
		    mApp.setServerList(mo, queue, level);
		    mApp.dismissProgress();
		}
	    }).start();
    }

    MediaQueue requestQueue(QueryArg arg) {
	MediaQueue queue = new MediaQueue();
	Log.v(TAG, arg.uri.toString());
	Cursor c = mCR.query(arg.uri, arg.proj, arg.selection,
			     arg.selectionArgs, arg.sort);
	// A null cursor yields an empty queue, and the prefix entries are dropped.
	if (c == null) {
	    return queue;
	}

	if(c.moveToFirst()) {
	    do {
		MediaObject obj = new MediaObject();
		// Pair i reads cursor column i/2: at i=0 it reads column 0 into the key at table[1]. Null
		// column values leave that key unset.
		for(int i = 0; i < arg.table.length; i += 2) {
		    String val = c.getString(i/2);
		    if(val != null) {
			obj.setMetaData(arg.table[i+1], val);
		    }
		}

		// skip consecutive rows carrying the same id
		if (    arg.distinct) {
		    String cid = obj.getId();
		    // Within do-while, continue jumps to c.moveToNext(), so the duplicate row is skipped
		    // without ending the loop. prevId starts empty, so the first row is always kept.
		    if(arg.prevId.equals(cid)) {
			continue;
		    }
		    arg.prevId = cid;
		}
		obj.setDevice(this);
		obj.setUpnpClass(arg.newClass);

		String albumArt = obj.getAlbumArt();
		if(!albumArt.equals("")) {
		    albumArt = "file://" + albumArt;
		    obj.setAlbumArt(albumArt);
		}

		obj.setDownloadable(false);
		if(arg.newClass.startsWith("object.item.audioItem")) {
		    // The MIME type is wrapped as protocol info, defaulting to audio/mpeg, which gives
		    // "http-get:*:audio/mpeg:*".
		    String pi = obj.getMetaData("res@protocolInfo");
		    if(pi.equals("")) {
			pi = "audio/mpeg";
		    }
		    obj.setMetaData("res@protocolInfo", "http-get:*:" + pi + ":*");
		    if(!obj.getMetaData("res@duration").equals("")) {
			obj.setMetaData("res@duration",
					UpnpUtil.ms2upnp(obj.getMetaData("res@duration")));
		    }
		    String resource = obj.getRes();
		    // The raw path is read before it is prefixed. The cached album lookup replaces the art
		    // only when it finds one.
		    albumArt = getAlbumArt(obj.getMetaData(ALBUM_ID),
					   resource);

		    resource = "file://" + resource;
		    obj.setRes(resource);
		    if(albumArt != null) {
			obj.setAlbumArt(albumArt);
		    }

		} else if(arg.newClass.startsWith("object.item.videoItem")) {
		    String pi = obj.getMetaData("res@protocolInfo");
		    if(pi.equals("")) {
			pi = "video/mpeg";
		    }
		    obj.setMetaData("res@protocolInfo", "http-get:*:" + pi + ":*");

		    if(!obj.getMetaData("res@duration").equals("")) {
			obj.setMetaData("res@duration",
					UpnpUtil.ms2upnp(obj.getMetaData("res@duration")));
		    }
		    String resource = "file://" + obj.getRes();
		    obj.setRes(resource);
		} else if(arg.newClass.startsWith("object.item.imageItem")) {
		    String pi = obj.getMetaData("res@protocolInfo");
		    if(pi.equals("")) {
			pi = "image/jpeg";
		    }
		    obj.setMetaData("res@protocolInfo", "http-get:*:" + pi + ":*");
		    String resource = "file://" + obj.getRes();
		    obj.setRes(resource);
		}
		queue.add(obj);
	    } while(c.moveToNext());
	    c.close();

	    if(arg.sorted) {
		MediaQueue.sort(queue);
	    }

	    // The prefix list itself becomes the result, with the query rows appended after its
	    // entries.
	    if(!arg.queuePrefix.isEmpty()) {
		arg.queuePrefix.addAll(queue);
		queue = arg.queuePrefix;
	    }
	} else {
	    // When no rows come back the prefix is not added, so an artist with no albums shows an
	    // empty list.
	    c.close();
	}
	return queue;
    }


    @Override
    public boolean getCapability(int cap) {
	boolean ok;

	switch(cap) {
	case ALBUM_SEARCH:
	case ARTIST_SEARCH:
	    ok = true;
	    break;
	default:
	    ok = false;
	    break;
	}
	return ok;
    }

    @Override
    public boolean refresh(MediaObject it) {
	return false;
    }

    @Override
    public void createContextMenu(int groupId, ContextMenu menu) {
    }

    @Override
    public boolean contextItemSelected(int groupId, int itemId) {
	return false;
    }

    @Override
    public boolean setRating(MediaObject item, String rating) {
	return false;
    }

    @Override
    public int deviceType() {
	return SERVER;
    }

    @Override
    public void eventReceived(String var, String value) {
    }

    @Override
    public String getFriendlyName() {
	return mName;
    }

    @Override
    public String getUDN() {
	return mUDN;
    }

    /**
     * Clears mHttpInitialized so the next setupHttp builds a new server list. The list is stopped
     * and closed only when a bind address was recorded.
     */
    @Override
    public void release() {
	mHttpInitialized = false;
	if (mBindAddr != null) {
	    mHttpServerList.stop();
	    mHttpServerList.close();
	    mHttpServerList.clear();
	    mBindAddr = null;
	}
    }

    @Override
    protected void finalize() {
	release();
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public MediaQueue requestPlaylist() {
	return null;
    }

    public String getRemoteUri(String uri) {
    	System.out.println("---> getRemoteUri uri:" + uri);
	if(uri.startsWith("file://")) {
	    if(setupHttp() == false) {
		uri = "";
	    } else {
		Log.v(TAG, "mBindAddr: " + mBindAddr);
		uri = "http:/" + mBindAddr + ":" + mBindPort + "/"
		    + UpnpUtil.urlencode(uri.substring(7));
	    }
	}
	return uri;
    }

    /**
     * Accepts a name whose lowercase part before the first dot is in COVER_BASE, so "Folder.png"
     * passes while "a.folder.png" (base "a") and names without a dot fail.
     */
    class CoverFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
	    int dot = name.indexOf('.');
	    if(dot < 0) {
		return false;
	    }
	    String ext = name.substring(dot + 1).toLowerCase();
	    int i;
	    for(i = 0; i < COVER_EXT.length; i++) {
		if(COVER_EXT[i].equals(ext)) {
		    break;
		}
	    }
	    String fn = name.substring(0, dot).toLowerCase();
	    for(i = 0; i < COVER_BASE.length; i++) {
		if(COVER_BASE[i].equals(fn)) {
		    return true;
		}
	    }
	    return false;
	}
    }

    private static final String[] COVER_EXT = {
	"gif", "png", "bmp",
    };

    private static final String[] COVER_BASE = {
	"folder", "cover", "album art",
    };

    private CoverFilenameFilter mCoverFilter;


    /**
     * Serves only GET and HEAD. The URI is decoded and its first character, the slash that
     * precedes the encoded path from getRemoteUri, is dropped to give the file path.
     */
    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {
	if (httpReq.isGetRequest() == false &&
	    httpReq.isHeadRequest() == false) {
	    Log.v(TAG, "Bad Request Received");
	    httpReq.returnBadRequest();
	    return;
	}

	String uri = httpReq.getURI();
	uri = UpnpUtil.urldecode(uri).substring(1);
	Log.v(TAG, "uri: " + uri);
	File file = new File(uri);

	try {
	    // only the media of the external storage are offered
	    if (!file.getCanonicalPath().startsWith(
		    Environment.getExternalStorageDirectory().getCanonicalPath() + "/"))
		throw new FileNotFoundException(uri);
	    InputStream fileStream = new FileInputStream(file);
	    HTTPResponse httpRes = new HTTPResponse();
	    httpRes.setStatusCode(HTTPStatus.OK);
	    // Advertises byte ranges so renderers can seek within the file.
	    httpRes.setHeader("Accept-Ranges", "bytes");
	    long fileLen = file.length();
	    long length = fileLen;

	    if(httpReq.hasContentRange()) {
		long[] range = httpReq.getContentRange();
		Log.v(TAG, "Range: " + range[0] + "-" + range[1] + "/" +
			range[2]);
		// An end of 0 is taken to mean the last byte, so for a 1000-byte file 200-0 becomes
		// 200-999/1000.
		if(range[1] == 0) {
		    range[1] = fileLen - 1;
		}
		httpRes.setContentRange(range[0], range[1], fileLen);
		Log.v(TAG, "ContentRange: " + range[0] + "-" + range[1] +
			"/" + fileLen);
		// the whole length stays: HTTPRequest.post cuts the range out of it
	    }

	    httpRes.setContentLength(length);
	    httpRes.setContentInputStream(fileStream);
	    httpReq.post(httpRes);
	} catch (Exception e) {
	    Log.e(TAG, "Exception: bad request");
	    httpReq.returnBadRequest();
	}
    }

    /**
     * The id has no "Search" suffix, so browse goes straight to the album query with the name as
     * its LIKE filter and skips the dialog.
     */
    public void searchAlbum(String name) {
	Log.v(TAG, "load album: " + name);
	MediaObject mo = new MediaObject();
	mo.setDevice(this);
	mo.setTitle(name);
	mo.setUpnpClass(OBJECT_CONTAINER_AUDIO_ALBUM);
	mo.setId(OBJECT_CONTAINER_AUDIO_ALBUM);
	mo.setMetaData(SEARCH, name);
	browse(mo, true);
    }

    /**
     * Same flow as searchAlbum, but matching artists by name.
     */
    public void searchArtist(String name) {
	Log.v(TAG, "load album: " + name);
	MediaObject mo = new MediaObject();
	mo.setDevice(this);
	mo.setTitle(name);
	mo.setUpnpClass(OBJECT_CONTAINER_AUDIO_PERSON);
	mo.setId(OBJECT_CONTAINER_AUDIO_PERSON);
	mo.setMetaData(SEARCH, name);
	browse(mo, true);
    }

    /**
     * browse matches this id before any class test, so the query is a track title LIKE search
     * whatever class is set.
     */
    public void searchTitle(String name) {
	Log.v(TAG, "load album: " + name);
	MediaObject mo = new MediaObject();
	mo.setDevice(this);
	mo.setTitle(name);
	mo.setUpnpClass(OBJECT_CONTAINER_AUDIO_PERSON);
	mo.setId(OBJECT_CONTAINER_AUDIO_MEDIA);
	mo.setMetaData(SEARCH, name);
	browse(mo, true);
    }
}
