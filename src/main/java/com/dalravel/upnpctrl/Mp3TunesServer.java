/*
 * Presents a remote music locker as a browsable media server, reached over HTTP with XML replies
 * instead of UPnP. browse() builds a root menu from the category table, turns a chosen category
 * into a locker query URI, and hands full URIs to levelBrowse(), which downloads on a background
 * thread. requestQueue() maps each returned item to a MediaObject whose id is the next query URI,
 * so browsing continues by feeding ids back into browse(). A session id from handshake() is
 * embedded in every query, and the login is stored in shared preferences under mPrefix.
 */
package com.dalravel.upnpctrl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import com.dalravel.upnputil.HttpUtil;
import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;

public class Mp3TunesServer implements ServerIfc {
    private static final String TAG = "Mp3TunesServer";
    public static final String ENABLED = "mp3tunes_server_enabled";
    public static final String UDN = "UDN_MP3TUNES_MEDIA_SERVER";
    private String mUDN;
    private static final String MP3TUNES_TOKEN = "YOUR_PARTNER_TOKEN";
    public static final String MP3TUNES_DATA_URL = "http://ws.mp3tunes.com/api/v1/";
    public static final String MP3TUNES_AUTH_URL = "https://shop.mp3tunes.com/api/v1/";
    private static final String MP3TUNES_STORAGE_URL = "http://content.mp3tunes.com/storage/";
    private static final String MP3TUNES_ART_URL = "http://content.mp3tunes.com/storage/albumartget/";
    private static final String HOME_URL = "http://www.mp3tunes.com/"; 
    private String mFriendlyName;
    private String mPartnerToken;
    private Silanoid mApp;
    /**
     * Base query URI, ending in "?" so the patterns can append "sid=..." directly.
     */
    private String mDataUri;
    private String mPutUri;
    private String mGetUri;
    private String mSearchUri;
    /**
     * When null, handshake() reports success without a network call, so a configuration without a
     * login URI never requests a session.
     */
    private String mLoginUri = null;
    private String mXmlOutput = "&output=xml";
    private String mSession;
    private SharedPreferences mPrefs;
    /**
     * Namespaces the stored credentials, giving keys such as "mp3tunes_id" and "mp3tunes_pw", so
     * the two configurations keep separate logins.
     */
    private String mPrefix;
    /**
     * When true, the root menu also lists the categories whose basic flag is false.
     */
    private boolean mExtended = false;
    
    /**
     * One root category: a string resource that gives both its label and its container id, a query
     * pattern, and whether it appears without extended mode.
     */
    private static class UriT {
    	int title;
    	String pattern;
    	boolean basic;
    	
		UriT(int title, String pattern, boolean basic) {
			this.title = title;
			this.pattern = pattern;
			this.basic = basic;
		}    	
    };
    
    /**
     * Each pattern takes, in order, the base URI, session id, partner token, XML output flag and,
     * for "&s=%s" entries, the URL-encoded search term. With data URI "...lockerData?" and session
     * S, the albums entry yields "...lockerData?sid=S&partner_token=...&output=xml&type=album".
     */
    private static final UriT mp3TunesUri[] = new UriT[] { 
    	new UriT(R.string.abc_aartists, "%ssid=%s%s%s&type=aartist_token", false),
    	new UriT(R.string.abc_albums, "%ssid=%s%s%s&type=album_token", true),
    	new UriT(R.string.abc_artists, "%ssid=%s%s%s&type=artist_token", true),
    	new UriT(R.string.aartists, "%ssid=%s%s%s&type=aartist", false),
    	new UriT(R.string.albums, "%ssid=%s%s%s&type=album", true),
    	new UriT(R.string.artists, "%ssid=%s%s%s&type=artist", true),
    	new UriT(R.string.playlists, "%ssid=%s%s%s&type=playlist", true),
    	new UriT(R.string.rating, "%ssid=%s%s%s&type=rating_token", false),
    	new UriT(R.string.genres, "%ssid=%s%s%s&type=genre", false),
    	new UriT(R.string.composers, "%ssid=%s%s%s&type=writer", false),
    	new UriT(R.string.albums_s, "%ssid=%s%s%s&type=album&s=%s", true),
    	new UriT(R.string.artists_s, "%ssid=%s%s%s&type=artist&s=%s", true),
    	new UriT(R.string.composers_s, "%ssid=%s%s%s&type=writer&s=%s", false),
    	new UriT(R.string.titles_s, "%ssid=%s%s%s&type=track&s=%s", true),
    };
    
    Mp3TunesServer(Silanoid app) {
    	mApp = app;
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    public static MediaObject create(Silanoid app) {
    	return mp3Tunes(app);
    }

    /* create an MyTunes Media Server */
    public static MediaObject mediaObject(Silanoid app) {
    	// This configuration sets no login or search URI, so handshake() succeeds at once.
    	MediaObject mo = new MediaObject();
    	Mp3TunesServer server = new Mp3TunesServer(app);
    	server.mDataUri = "http://mytunes.example/mytunes/lockerDataSil.php?";
    	server.mUDN = "udn:mytunes";
    	server.mFriendlyName = "MyTunes";
		server.mPartnerToken = "&partner_token=user@mytunes.example";
		server.mPrefix = "mytunes_";
		server.mExtended = true;
    	mo.setDevice(server);    	
    	mo.setTitle("MyTunes");
    	mo.setId("");
    	mo.setAlbumArt("@" + R.drawable.mp3tunes);
    	mo.setUpnpClass("object.device.mediaServer");
    	return mo;
    }

    
    /* create an Mp3TunesServer */
    public static MediaObject mp3Tunes(Silanoid app) {
    	MediaObject mo = new MediaObject();
    	Mp3TunesServer server = new Mp3TunesServer(app);
    	server.mLoginUri = MP3TUNES_AUTH_URL+"login?"; 
    	server.mDataUri = MP3TUNES_DATA_URL+"lockerData?"; 
    	server.mPutUri = MP3TUNES_STORAGE_URL+"lockerPut?";
    	server.mSearchUri = MP3TUNES_DATA_URL+"lockerSearch?";
    	server.mUDN = UDN;
    	server.mFriendlyName = app.getString(R.string.mp3tunes_server);
		server.mPartnerToken = "&partner_token="+Mp3TunesServer.MP3TUNES_TOKEN;
		server.mPrefix = "mp3tunes_";
    	mo.setDevice(server);    	
    	mo.setTitle(server.mFriendlyName);
    	mo.setId("");
    	mo.setAlbumArt("@" + R.drawable.logo_mp3tunes);
    	mo.setUpnpClass("object.device.mediaServer");
    	return mo;
    }

    public void eventReceived(String sid, String value) {
    }


    /**
     * @return the mFriendlyName
     */
    public String getFriendlyName() {
        return mFriendlyName;
    }


    /**
     * @return the mUDN
     */
    public String getUDN() {
        return mUDN;
    }
    
    // tables are pairs of (locker tag, metadata key), terminated by null
    static final String playlistTable[]  = new String[] { "playlistTitle", "dc:title", "playlistId", "item@id", null, null };
    private static final String ALBUM_ID = "sil:albumId";
    private static final String HAS_ART = "sil:hasArt";
    static final String writerTable[]  = new String[] { "writerName", "dc:title", "writerId", "item@id", null, null };
    static final String ratingTable[]  = new String[] { "tokenTitle", "dc:title", "tokenId", "item@id", null, null };
    static final String genreTable[]  = new String[] { "genreName", "dc:title", "genreId", "item@id", null, null };
    /**
     * The fields read from each locker item, in pairs. The last two pairs feed the album-art
     * fallback in requestQueue().
     */
    static final String trackTable[] = new String[] {
        "trackTitle", "dc:title",
        "TrackFileMimeType", "res@protocolInfo",
        "trackId", "item@id",
        "playURL", "res",
        "albumTitle", "upnp:album",
        "artistName", "upnp:artist",
        "trackLength", "res@duration",
        "trackBitrate", "res@bitrate",
        "albumArtURL", "upnp:albumArtURI",
        "writer", "upnp:writer",
        "genre", "upnp:genre",
        "opus", "upnp:opus",
        "rating", "upnp:rating",
        "class", "upnp:class",
        "albumId", ALBUM_ID,
        "hasArt", HAS_ART,
        null, null
    };
    static final String artistTable[] = new String[] { "artistName", "dc:title", "artistId", "item@id", null, null };
    static final String albumTable[]  = new String[] {
    	"albumTitle", "dc:title",
    	"albumId", "item@id",
    	"albumArtist", "upnp:artist",
    	"albumArtURL", "upnp:albumArtURI",
    	null, null
    };
    /**
     * The token value becomes both the title and the id that is appended to the next query.
     */
    static final String tokenTable[] = new String[] { "token", "dc:title", "token", "item@id", null, null };

	@Override
	public void createContextMenu(int position, ContextMenu menu) {
		MediaObject mo = mApp.getServerItem(position);
    	// Only the server entry itself gets the edit-login and presentation menu entries.
    	if (mo.getUpnpClass().startsWith("object.device")) {
    		menu.add(0, Silanoid.CTXT_EDIT, 0, R.string.edit);    		
    		menu.add(0, Silanoid.CTXT_PRESENT, 0, R.string.presentation);    		
	    }
	}

	@Override
	public boolean contextItemSelected(int item, int position) {
		// Returns true only for the two entries this server adds.
		switch (item) {
		case Silanoid.CTXT_PRESENT: {
			mApp.view(HOME_URL);
			break;
		}
		case Silanoid.CTXT_EDIT: {
			editLogin();
			break;
		}
		default:
			return false;
		}
		return true;
	}

	@Override
	public int deviceType() {
		return SERVER;
	}

	@Override
	public MediaQueue requestPlaylist() {
		return null;
	}

	@Override
	public void release() {
	}

	@Override
	public void subscribe() {
	}

	@Override
	public void unsubscribe() {
	}

	@Override
	public boolean getCapability(int key) {
		return false;
	}

	@Override
	public boolean setRating(MediaObject item, String rating) {
		return false;
	}

	@Override
	public void browse(MediaObject mo, boolean level) {
        String id = mo.getId();
        MediaQueue mq = new MediaQueue();
       	Log.v(TAG, "browse id: "+id);
        
       	// The id may be empty (the root), a category resource id in decimal form, or a full query
       	// URI built earlier.
       	if (!id.equals("")) {
       		for (UriT uriT : mp3TunesUri) {
       			if (id.equals(String.valueOf(uriT.title))) {
       				Log.v(TAG, "title found: "+uriT.title);
       				String buf = uriT.pattern;
       				// Search categories ask for a term first, and the query is built inside the
       				// dialog callback, so browse() returns before any search runs.
       				if (buf.contains("&s=%s")) {
       					final String format = buf;
       					mApp.edit(R.string.search, R.string.search_enter, "", new Silanoid.EditCallback() {
							public void run() {
								String search = mEditValue;
		       					mEditValue = ""; // clear content from Edit once it is processed
		       					MediaBrowser.searchTerm = search;
		       					search = UpnpUtil.urlencode(search);
		   						// Search queries use the search URI, not the data URI, and take
		   						// the encoded term as the fifth argument.
		   						String uri = String.format(format, mSearchUri, mSession, mPartnerToken, mXmlOutput, search);
		   						MediaObject tempMo = new MediaObject();
		   						tempMo.setId(uri);
		   						levelBrowse(tempMo, uri, level);
							}       						
       					});
       					return;
       				} else {
           				// Overwrites the caller's id with the full URI. The recursive call then
           				// finds no matching title and goes to levelBrowse().
           				buf = String.format(buf, mDataUri, mSession, mPartnerToken, mXmlOutput); 
           				Log.v(TAG, "formatted: "+buf);
           				mo.setId(buf);
           				browse(mo, level);
       				}
       				return;
       			}
       		}
       		// No category matched, so the id is taken to be a ready query URI.
       		levelBrowse(mo, id, level);
       		return;
       	} else {
       		// no uri set, yet -> prepare it
       		String userId = mPrefs.getString(mPrefix+"id", "");
       		if (userId.equals("")) {
       			editLogin();
       		} else {
       			if (handshake()) {
    	        	for (UriT uriT : mp3TunesUri) {
    	        		// Basic categories are always listed, and the others only when mExtended
    	        		// is set.
    	        		if (uriT.basic || mExtended) {
    		                MediaObject amo = new MediaObject();
    		                amo.setUpnpClass("object.container");
    		                amo.setDevice(this);
    		                amo.setId(String.valueOf(uriT.title));
    		                amo.setTitle(mApp.getString(uriT.title));
    		                mq.add(amo);
    	        		}
    	        	}
        	        Log.v(TAG, "found " + mq.size() + " object\n");
        	        mApp.setServerList(mo, mq, level);
        	        return;
    			} else
    				mApp.toast(R.string.failed_login);
       		}
       	}
	}	

	/**
	 * Adds a container whose query is the session query plus the constraint. The constraint must
	 * begin with "&", as in "&type=track&artist_id=7".
	 */
	private void addMediaContainer(String text, String constraint, MediaQueue mq) {
		MediaObject amo = new MediaObject();
		mq.add(amo);
		amo.setDevice(this);
		amo.setId(mDataUri+"sid="+mSession+mPartnerToken+mXmlOutput+constraint);
		amo.setTitle(text);
        amo.setUpnpClass("object.container");		
	}
	
	void levelBrowse(final MediaObject mo, final String uri, final boolean level) {
    	// The download runs off the calling thread, with progress shown until setServerList() has
    	// received the queue.
    	Thread thread = new Thread(new Runnable() {
			public void run() {
				mApp.showProgress("", mApp.getString(R.string.loading1, mo.getTitle()));
				MediaQueue mq = requestQueue(uri);
				mApp.setServerList(mo, mq, level);
				mApp.dismissProgress();
			}
    	});
    	thread.start();		
	}

	private MediaQueue requestQueue(String uri) {
		MediaQueue mq = null;
		Log.v(TAG, "lockerData_uri: "+uri);
		mq = new MediaQueue();
		try {
			Node locker = HttpUtil.downloadXmlNode(uri);
			if (locker != null) {
				// The order of these tests matters: "type=artist" also matches inside
				// "type=artist_token" and "type=album" inside "type=album_token", so the token
				// forms are tested first.
				if (uri.indexOf("type=aartist_token") >= 0)
					requestQueue(locker, "type=aartist&token", "object.container", tokenTable, mq);
				else if (uri.indexOf("type=artist_token") >= 0)
					requestQueue(locker, "type=artist&token", "object.container", tokenTable, mq);
				else if (uri.indexOf("type=album_token") >= 0)
					requestQueue(locker, "type=album&token", "object.container", tokenTable, mq);
				else if (uri.indexOf("type=rating_token") >= 0)
					requestQueue(locker, "type=artist&rating_id", "object.container", ratingTable, mq);
				else if (uri.indexOf("type=aartist") >= 0)
					requestQueue(locker, "type=album&aartist_id", "object.container", artistTable, mq);
				else if (uri.indexOf("type=artist") >= 0) {
					// Reached from a rating listing. For "...&type=artist&rating_id=5" the
					// constraint is "&rating_id=5", taken as everything after that point. An "All
					// Tracks" container is added, and each artist then queries
					// "type=track&rating_id=5&artist_id=<id>".
					int pos = uri.indexOf("rating_id=");
					if (pos >= 0) {
						String constraint = "&"+uri.substring(pos);  
						addMediaContainer("All Tracks", "&type=track"+constraint, mq);
						requestQueue(locker, "type=track"+constraint+"&artist_id", "object.container", artistTable, mq);
					} else
						requestQueue(locker, "type=album&artist_id", "object.container", artistTable, mq);
				} else if (uri.indexOf("type=genre") >= 0)
					requestQueue(locker, "type=album&genre_id", "object.container", genreTable, mq);
				else if (uri.indexOf("type=writer") >= 0)
					requestQueue(locker, "type=album&writer_id", "object.container", writerTable, mq);
				else if (uri.indexOf("type=album") >= 0) {
					// For "...&type=album&artist_id=7" the album queries become
					// "artist_id=7&type=track&album_id=<id>", with an "All Tracks" container for
					// "&type=track&artist_id=7". Without an artist_id, only "type=track&album_id"
					// is used.
					String constraint = "type=track&album_id";
					int pos = uri.indexOf("artist_id=");
					if (pos >= 0) {
						constraint = uri.substring(pos)+"&"+constraint; 
						addMediaContainer("All Tracks", "&type=track&"+uri.substring(pos), mq);
					}	
					requestQueue(locker, constraint, "object.container", albumTable, mq);
				} else if (uri.indexOf("type=playlist") >= 0)
					requestQueue(locker, "type=track&playlist_id", "object.container", playlistTable, mq);
				else if (uri.indexOf("type=track") >= 0)
					requestQueue(locker, "", "object.item", trackTable, mq);
			} else
				mApp.toast(R.string.download_failed);
		} catch (Exception e) {
			// On failure the user is told, and whatever items were added before the exception are
			// still returned.
			mApp.toast(R.string.exception1, e.getMessage());
		}
		return mq;
	}


	@Override
	public boolean refresh(MediaObject mo) {
		return true;
	}


	/**
	 * idType names the query and key that the item's id is appended to. It is ignored for items of
	 * class object.item.
	 */
	private void requestQueue(Node locker, String idType, String upnpType, String [] table, MediaQueue mq) {
		NodeList items = UpnpUtil.getNodesByTagName(locker, "item");
        for (Node item : items) {
    		Log.v(TAG, "download item: "+item.toString());
            MediaObject amo = new MediaObject();
            amo.setDevice(this);
            mq.add(amo);
            // Walks the table two entries at a time until the null tag, so every table must end
            // with a null pair. Empty values are not stored.
            for (int i = 0; table[i] != null; i += 2) {
        		String val = UpnpUtil.getFirstItem(item, table[i]);
        		if (!val.equals(""))
        			amo.setMetaData(table[i+1], val);
            }
        	// Builds an art URL only when the item gave no art URL, has an album id, and its
        	// hasArt value is neither empty nor "0".
        	if (amo.getAlbumArt().equals("")) {
        		String hasArt = amo.getMetaData(HAS_ART);
        		String albumId = amo.getMetaData(ALBUM_ID);
        		if (!albumId.equals("") && !hasArt.equals("0") && !hasArt.equals("")) {
        			String uri = MP3TUNES_ART_URL+albumId+"?sid="+mSession+mPartnerToken;
        			amo.setAlbumArt(uri);
        		}
        	}
        	
    		if (amo.getUpnpClass().equals(""))
    			amo.setUpnpClass(upnpType);
        	// Playable items get their class from the MIME type: "video..." becomes a movie and
        	// anything else a music track.
        	if (upnpType.startsWith("object.item")) {
        		String type = amo.getMetaData("res@protocolInfo");
        		if (type.startsWith("video"))
        			amo.setUpnpClass("object.item.videoItem.movie");
        		else
        			amo.setUpnpClass("object.item.audioItem.musicTrack");
        		amo.setLocked(true);
        		amo.setTransient(true);
        		// A missing MIME type is assumed to be audio/mpeg before it is wrapped as
        		// "http-get:*:audio/mpeg:*".
        		if (type.equals(""))
        			type = "audio/mpeg";
        		amo.setMetaData("res@protocolInfo", "http-get:*:"+type+":*");
        		if (!amo.getMetaData("res@duration").equals(""))
        			amo.setMetaData("res@duration", UpnpUtil.ms2upnp(amo.getMetaData("res@duration")));
        		amo.completeObjectInfo();
        		Log.v(TAG, amo.toString());
        	} else {
        		// Containers replace the locker id with the next query. With idType
        		// "type=album&artist_id" and id "42", this gives
        		// "...&output=xml&type=album&artist_id=42".
        		Log.v(TAG, "unencoded: "+amo.getId());
        		String buf = amo.getId();
        		buf = UpnpUtil.urlencode(buf);
        		buf = String.format("%ssid=%s%s%s&%s=%s", mDataUri, mSession, mPartnerToken, mXmlOutput, idType, buf);
        		amo.setId(buf);
        		Log.v(TAG, "encoded:   "+amo.getId());
        	}
        }  		
	}

	public void editLogin() {
		// The dialog is filled with the stored credentials, and the callback saves the edited ones
		// before logging in again.
		mApp.authEdit(R.string.login, R.string.id, mPrefs.getString(mPrefix+"id", ""), R.string.pw, mPrefs.getString(mPrefix+"pw", ""), new Silanoid.AuthCallback() {
			public void run() {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(mPrefix+"id", mIdValue);
				editor.putString(mPrefix+"pw", mPwValue);
				editor.commit();
				// Without clearing the session, handshake() would return true at once and the new
				// credentials would never be tried.
				mSession = null; // force (re-)login
	    		if (!handshake())
	    			mApp.toast(R.string.failed_login);
	    		else
	    			mApp.toast(R.string.successful_login);
			}
		});
	}
	
    private boolean handshake() {
    	boolean result = false;
    	// Returns true without a request if no login URI is configured or a session is already
    	// held.
    	if (mLoginUri == null || mSession != null)
    		result = true;
    	else {
	        // The username and password are URL-encoded, and the partner token and the XML output
	        // flag are appended.
	        String handshake_uri = mLoginUri + "username=" +
					   UpnpUtil.urlencode(mPrefs.getString(mPrefix+"id", "")) + "&password=" + UpnpUtil.urlencode(mPrefs.getString(mPrefix+"pw", "")) + 
					   mPartnerToken + mXmlOutput;
	        Log.v(TAG, "handshake_uri: "+mLoginUri);
	        Node login = HttpUtil.downloadXmlNode(handshake_uri);
	        if (login != null) {
	           	Log.v(TAG, "login: "+login.toString());
	        	String status = UpnpUtil.getFirstItem(login, "status");
	        	// Only status "1" counts as success, and it stores session_id for all later
	        	// queries.
	        	if (status.equals("1")) {
	        		mSession = UpnpUtil.getFirstItem(login, "session_id");
	        		result = true;
	        	}
	        }
    	}
		return result;
    }

}
