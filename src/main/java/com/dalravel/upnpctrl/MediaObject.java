/*
 * Wraps one DIDL-Lite item or container node from a UPnP content directory and reads and writes
 * its elements and attributes through keys of the form "tag" or "tag@attribute". It also keeps
 * per-object state as bit flags, plus the name and UDN of the renderer playing it. Metadata comes
 * in through the constructors, setMetaData(Node) or didl2queue, which splits a DIDL string into
 * one object per container and item. Every getter goes through the static getMetaData, which
 * yields "" rather than null for anything absent. Before a URI goes to a renderer, matchRes or
 * matchCache prune the item's res children in place, and getMetaDataString wraps the node back
 * into a DIDL-Lite envelope, optionally reduced to simpleTags.
 */
package com.dalravel.upnpctrl;

import android.content.Context;
import android.net.Uri;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class MediaObject
{
    // dc: http://purl.org/dc/elements/1.1/
    public static final String TITLE = "dc:title";
    public static final String DATE = "dc:date";
    public static final String CREATOR = "dc:creator";
    public static final String PUBLISHER = "dc:publisher";
    public static final String DESCRIPTION = "dc:description";
    // upnp:
    public static final String CLASS = "upnp:class";
    public static final String ARTIST = "upnp:artist";
    /**
     * Keys holding '@' are split at the first '@' by getMetaData and setMetaData: the left part
     * names the element, the right part the attribute, here the role attribute of upnp:artist.
     */
    public static final String ARTIST_ROLE = ARTIST+"@role";
    public static final String WRITER = "upnp:writer";
    public static final String ALBUM = "upnp:album";
    public static final String ALBUM_ART = "upnp:albumArtURI";
    public static final String GENRE = "upnp:genre";
    public static final String PLAYBACK_CNT = "upnp:playbackCount";
    public static final String PLAYBACK_POS = "upnp:lastPlaybackPosition";
    public static final String AUTHOR = "upnp:author";
    public static final String DIRECTOR = "upnp:director";
    public static final String RATING = "upnp:rating";
    public static final String TRACK_NR = "upnp:originalTrackNumber";
    public static final String LONG_DESCR = "upnp:longDescription";
    // res
    public static final String RESOURCE = "res";
    /**
     * For res attribute keys, getMetaData reads the first res element and, if the value is empty,
     * falls back to the same attribute on the first container element.
     */
    public static final String DURATION = RESOURCE+"@duration";
    public static final String RESOLUTION = RESOURCE+"@resolution";
    public static final String PROTOCOL = RESOURCE+"@protocolInfo";
    public static final String BPS = RESOURCE+"@bitsPerSample";
    public static final String CHANNEL_NR = RESOURCE+"@nrAudioChannels";
    public static final String BITRATE = RESOURCE+"@bitrate";
    public static final String FREQUENCY = RESOURCE+"@sampleFrequency";
    // item
    public static final String ITEM_ID = "item@id";
    public static final String PARENT_ID = "item@parentID";
    public static final String REF_ID = "item@refID";
    public static final String RESTRICTED = "item@restricted";
    // container
    public static final String CHILD_COUNT = "container@childCount";
    public static final String SEARCHABLE = "container@searchable";
    // sil
    public static final String START_IDX = "sil:startIndex";
    public static final String SEARCH_ID = "sil:searchID";
    public static final String SERVER = "sil:serverUDN";
    public static final String SEARCH_CRITS = "sil:searchCrteria";
    public static final String SIL_URL = "sil:url";
    public static final String SIL_MIME_TYPE = "sil:mt";
    public static final String SIL_BITRATE = "sil:br";
    public static final String COUNTRY_ID = "CountryName";
    // bookmark
    public static final String BOOKMARK = "bookmark";
    // internal
    public static final String ARTIST_ID = "artist_id";
    public static final String ARTIST_NAME = "artist_name";
    public static final String GUIDE_ID = "guide_id";

    private static final String TAG = "MediaObject";
    public static final String mDefaultName = "Unknown Renderer";
    public static boolean mimematch = true;

    /**
     * Order here is the output order of toRawInfo, which prints only the keys that have a
     * non-empty value.
     */
    public static String rawMetaTags[] = {
        TITLE,
        CREATOR,
        DATE,
        DESCRIPTION,
        PUBLISHER,
        ALBUM,
        ALBUM_ART,
        ARTIST,
        AUTHOR,
        CLASS,
        DIRECTOR,
        GENRE,
        PLAYBACK_POS,
        LONG_DESCR,
        TRACK_NR,
        PLAYBACK_CNT,
        RATING,
        "microsoft:userRatingInStars",
        RESOURCE,
        "upnp:bpm",
        BITRATE,
        DURATION,
        CHANNEL_NR,
        PROTOCOL,
        FREQUENCY,
        BPS,
        RESOLUTION,
        ITEM_ID,
        PARENT_ID,
        RESTRICTED,
        CHILD_COUNT,
    };

    /**
     * Handed with the metadata node to the Node constructor in simplify, which builds the reduced
     * copy used for renderers where UpnpDeviceSpecifics.simplify returns true. Being a TreeSet,
     * iteration is in sorted key order, not in the order of the add calls.
     */
    public static final Set<String> simpleTags = new TreeSet<String>() {{
        add(TITLE);
        add(DATE);
        add(ALBUM);
        add(ARTIST);
        add(ARTIST_ROLE);
        add(CLASS);
        add(GENRE);
        add(TRACK_NR);
        add(RESOURCE);
        add(PROTOCOL);
        add(DURATION);
        add(BITRATE);
        add(FREQUENCY);
        add(BPS);
        add(CHANNEL_NR);
        add(RESOLUTION);
        add("item");
        add(ITEM_ID);
        add(PARENT_ID);
        add(REF_ID);
        }
    };
    /**
     * Pairs each key with a string resource id for toInfo, in display order. Both rating keys
     * share one label, and the dvc: keys produce output only when the node actually holds such
     * elements.
     */
    private static TagDescr metaTags[] = {
        new TagDescr(TITLE, R.string.dsc_title),
        new TagDescr(LONG_DESCR, R.string.dsc_ldescr),
        new TagDescr(DESCRIPTION, R.string.dsc_descr),
        new TagDescr(ARTIST, R.string.dsc_artist),
        new TagDescr(ALBUM, R.string.dsc_album),
        new TagDescr(GENRE, R.string.dsc_genre),
        new TagDescr(AUTHOR, R.string.dsc_author),
        new TagDescr(DIRECTOR, R.string.dsc_director),
        new TagDescr(DURATION, R.string.dsc_duration),
        new TagDescr(CHILD_COUNT, R.string.dsc_children),
        new TagDescr(PLAYBACK_POS, R.string.dsc_lastpos),
        new TagDescr(PLAYBACK_CNT, R.string.dsc_plays),
        new TagDescr(RATING, R.string.dsc_rating),
        new TagDescr("microsoft:userRatingInStars", R.string.dsc_rating),
        new TagDescr("dvc:modelName", R.string.dvc_modname),
        new TagDescr("dvc:modelDesc", R.string.dvc_moddesc),
        new TagDescr("dvc:modelNbr", R.string.dvc_modnbr),
        new TagDescr("dvc:modelUrl", R.string.dvc_modurl),
        new TagDescr("dvc:manu", R.string.dvc_manu),
        new TagDescr("dvc:manuUrl", R.string.dvc_manuurl),
        new TagDescr("dvc:UDN", R.string.dvc_udn),
        new TagDescr("dvc:serialNbr", R.string.dvc_sernbr),
        new TagDescr("dvc:type", R.string.dvc_type),
        new TagDescr("dvc:ip", R.string.dvc_ip),
        new TagDescr("dvc:urlBase", R.string.dvc_urlbase),
        new TagDescr("dvc:presUrl", R.string.dvc_presurl),
        new TagDescr("dvc:prodCode", R.string.dvc_prodcode)
    };
    /**
     * Immutable pair of a metadata key and the Android string resource id used as its label.
     */
    private static class TagDescr {
        String tag;
        int descr;
        TagDescr(String t, int d) {
            tag = t;
            descr = d;
        }
    };

    /**
     * Root node all accessors work on, normally an "item" or "container" element. Every
     * constructor except MediaObject(Node) guarantees it is non-null.
     */
    private Node mMetaData = null;
    private DeviceIfc mDevice = null;
    /**
     * Bit set over the constants below. Each flag has its own get/set pair that sets or clears
     * only its bit.
     */
    private int mFlags = 0;
    private static final int MARK = 0x0001, PLAYING = 0x0002, SEQUENCED = 0x0004, FINISHED = 0x0008, HIDDEN = 0x0010, LOCKED = 0x0020, EDITABLE = 0x0040, TRANSIENT = 0x0080, TEMPORARY = 0x0100;
    /**
     * Start as empty strings, and their setters ignore null, so the getters never return null.
     */
    private String mPlayingRendererName = "";
    private String mPlayingRendererUDN = "";

    /**
     * Declares the DIDL-Lite default namespace plus the dc and upnp prefixes. No other prefix is
     * bound, so sil: or dvc: elements in the node are emitted without a declaration.
     */
    private static final String PRE_MD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
    private static final String POST_MD = "</DIDL-Lite>";

    public Node getMetaData() { return mMetaData; }
    /**
     * Wraps the node as it stands; mMetaData must be non-null here.
     */
    public String getMetaDataString() { return PRE_MD+mMetaData.toString()+POST_MD; }
    /**
     * Device-specific handling applies only to the inner XML: transcode runs before the envelope
     * is added. The field itself is never replaced by the simplified copy.
     */
    public String getMetaDataString(String manu, String model, String ver)
    {
        Node md = mMetaData;
        if (UpnpDeviceSpecifics.simplify(manu, model, ver)) {
            md = simplify(this);
        }
        return PRE_MD+UpnpDeviceSpecifics.transcode(md.toString(), manu, model, ver)+POST_MD;
    }
    public String getAlbum() { return getMetaData(mMetaData, ALBUM); }
    public void setAlbum(String s) { setMetaData(mMetaData, ALBUM, s); }
    public String getAlbumArt() { return getMetaData(mMetaData, ALBUM_ART); }
    public void setAlbumArt(String s) { setMetaData(mMetaData, ALBUM_ART, s); }
    public String getArtist() { return getMetaData(mMetaData, ARTIST); }
    public void setArtist(String s) { setMetaData(mMetaData, ARTIST, s); }
    public DeviceIfc getDevice() { return mDevice; }
    public ServerIfc getServer() { return (ServerIfc)mDevice; }
    public void setDevice(DeviceIfc dev) { mDevice = dev; }
    public String getId() { return getMetaData(mMetaData, ITEM_ID); }
    public void setId(String s) { setMetaData(mMetaData, ITEM_ID, s); }
    public String getArtistId() { return getMetaData(mMetaData, ARTIST_ID); }
    public void setArtistId(String s) { setMetaData(mMetaData, ARTIST_ID, s); }
    public String getArtistName() { return getMetaData(mMetaData, ARTIST_NAME); }
    public void setArtistName(String s) { setMetaData(mMetaData, ARTIST_NAME, s); }
    public String getRating() {
        return getMetaData(mMetaData, RATING);
    }
    public String getRes() { return getMetaData(mMetaData, RESOURCE); }
    public void setRes(String res) { setMetaData(mMetaData, RESOURCE, res); }
    public Uri getResUri()
    {
        Uri uri;
        String res = getRes();
        if (res.startsWith("file://")) {
            uri = Uri.fromFile(new File(res.substring(7)));
            res.substring(7);
        } else {
            uri = Uri.parse(res);
        }
        return uri;
    }

    // strip fractional seconds and leading zeros/colons
    public String getDuration() {
        // Trace for "00:00:05.000": the regex drops ".000", and the loop then trims "00:00:05" to
        // "0:00:05", ":00:05", "00:05" and stops at "0:05", because it never shortens below 4
        // characters. An empty value stays empty.
        String duration = getMetaData(mMetaData, DURATION).replaceAll("\\.\\d+$", "");
        while ((duration.startsWith("0") || duration.startsWith(":")) && duration.length() > 4) {
            duration = duration.substring(1);
        }
        return duration;
    }
    public String getTitle() { return getMetaData(mMetaData, TITLE); }
    public void setTitle(String s) { setMetaData(mMetaData, TITLE, s); }
    public String getUpnpClass() { return getMetaData(mMetaData, CLASS); }
    public void setUpnpClass(String s) { setMetaData(mMetaData, CLASS, s); }
    public String getIcon() { return getMetaData(mMetaData, "upnp:icon"); }

    public String getLastPlaybackPosition() { return getMetaData(mMetaData, PLAYBACK_POS); }
    public boolean hasLastPlaybackPosition() {
        // Counts elements rather than reading a value, so an element that is present but empty
        // still counts, whereas getLastPlaybackPosition returns "" in both cases.
        return UpnpUtil.getNodesByTagName(mMetaData, PLAYBACK_POS).size() > 0;
    }
    public void setLastPlaybackPosition(String pos) { setMetaData(mMetaData, PLAYBACK_POS, pos); }
    /**
     * The millisecond position is turned into a UPnP time string by UpnpUtil.ms2upnp before it is
     * stored.
     */
    public void setLastPlaybackPosition(int millis) { setMetaData(mMetaData, PLAYBACK_POS, UpnpUtil.ms2upnp(millis)); }
    public void removeLastPlaybackPosition() { UpnpUtil.removeFirstNodeByTagName(mMetaData, PLAYBACK_POS); }

    /**
     * Examples: title "Song" with artist "Band" gives "Band - Song"; an empty title with artist
     * "Band" gives "Band". Only when both are empty does the album name become the result, which
     * may itself be "".
     */
    public String getNotifyInfo()
    {
        String title = getTitle();
        String artist = getArtist();
        if (title.equals("")) {
            title = artist;
        } else if (!artist.equals("")) {
            title = artist+" - "+title;
        }
        if (title.equals("")) {
            title = getAlbum();
        }
        return title;
    }

    public int getStartingIndex() {
        return Util.toInt(getMetaData(mMetaData, START_IDX));
    }

    public void setStartingIndex(int idx) {
        // remove existing starting index
        UpnpUtil.removeFirstNodeByTagName(mMetaData, START_IDX);
        // set the new one
        setMetaData(mMetaData, START_IDX, new Integer(idx).toString());
    }

    public String getMetaData(final String tag) { return getMetaData(mMetaData, tag); }
    /**
     * A '@' at position 0 fails the pos > 0 test, so such a key is looked up as a plain element
     * name. For "res@duration", tag0 is "res" and tag1 is "duration". A null node yields "".
     */
    public static String getMetaData(Node mdata, final String tag)
    {
        String val = "";
        if (mdata != null) {
            int pos = tag.indexOf('@');
            if (pos > 0) {
                String tag0 = tag.substring(0, pos);
                String tag1 = tag.substring(pos+1);
                val = UpnpUtil.getFirstItemAttr(mdata, tag0, tag1);
                if (val.equals("")) {
                    val = UpnpUtil.getFirstItemAttr(mdata, "container", tag1);
                }
            } else {
                val = UpnpUtil.getFirstItem(mdata, tag);
            }
        }
        return val;
    }

    public boolean emptyRes() {
        // True only when the node has no res element at all; an empty res element still counts as
        // present.
        NodeList resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
        Log.v(TAG, "resList size: "+resList.size());
        return resList.size() == 0;
    }

    /**
     * Prefix tests, so subclasses such as "object.item.audioItem.musicTrack" also count as audio.
     */
    public boolean isAudio() { return getUpnpClass().startsWith("object.item.audioItem"); }
    public boolean isImage() { return getUpnpClass().startsWith("object.item.imageItem"); }
    public boolean isVideo() { return getUpnpClass().startsWith("object.item.videoItem"); }

    public String matchRes(final String sink[], boolean withRenderer) {
        return matchRes(sink, new TreeSet<String>(), withRenderer);
    }

    /**
     * The joined pattern string is built only for logging. An object without an item element, such
     * as a container, returns "" and is left unchanged. Resources that are not kept are removed
     * from the item node, so later metadata strings no longer list them, and the MIME types of
     * removed resources are added to the caller's tis set.
     */
    public String matchRes(final String sink[], Set<String> tis, boolean withRenderer)
    {
        String patterns = "";
        for (int i = 0; i < sink.length; i++) {
            patterns += ","+sink[i];
        }
        Log.v(TAG, "sink patterns: "+patterns);
        Node item = UpnpUtil.getFirstNodeByTagName(mMetaData, "item");
        if (item == null) {
            return "";
        }
        String resURI = null;
        NodeList resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
        for (Node res: resList) {
            boolean ok = false;
            String protocolInfo = res.getAttributeValue("protocolInfo").toLowerCase();
            Log.v(TAG, "protocol: '"+protocolInfo+"' of "+res.getValue()+"'");
            for (int i = 0; i < sink.length; i++) {
                boolean match = true;
                if (match && resURI == null) {
                    resURI = res.getValue();
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                // remember the unsupported mime type and drop the resource
                try {
                    // Takes the third colon-separated field of protocolInfo. Example:
                    // "http-get:*:audio/mpeg:*" has colons at 8, 10 and 21, giving substring(11,
                    // 21) = "audio/mpeg". If the third colon is missing, pos2 is -1, substring
                    // throws, and nothing is recorded.
                    int pos1 = protocolInfo.indexOf(':', protocolInfo.indexOf(':')+1);
                    int pos2 = protocolInfo.indexOf(':', pos1+1);
                    final String ti = protocolInfo.substring(pos1+1, pos2);
                    tis.add(ti);
                } catch (Exception e) {
                }
                item.removeNode(res);
            }
        }
        // With a renderer, the URI is rewritten through Silanoid.app.getRemoteUri and written back
        // as the res value, so the returned URI and the metadata agree.
        if (resURI != null && withRenderer) {
            resURI = Silanoid.app.getRemoteUri(resURI);
            setRes(resURI);
        }
        if (resURI == null) resURI = "";
        return resURI;
    }

    // keep only the first resource whose protocol info matches one of the cache patterns
    public String matchCache(final String sink[], boolean withRenderer)
    {
        if (sink.length == 0) {
            return "";
        }
        String patterns = "";
        for (int i = 0; i < sink.length; i++) {
            patterns += ","+sink[i];
        }
        Log.v(TAG, "cache patterns: "+patterns);
        Node item = UpnpUtil.getFirstNodeByTagName(mMetaData, "item");
        if (item == null) {
            return "";
        }
        Node res0 = null;
        NodeList resList = UpnpUtil.getNodesByTagName(mMetaData, RESOURCE);
        for (Node res: resList) {
            // Stops at the first res that matched any pattern, so document order of the resources
            // decides which one wins.
            if (res0 != null) {
                break;
            }
            String protocolInfo = res.getAttributeValue("protocolInfo").toLowerCase();
            Log.v(TAG, "protocol: '"+protocolInfo+"' of "+res.getValue()+"'");
            for (int i = 0; i < sink.length; i++) {
                boolean ok = false;
                try {
                    // An invalid pattern throws PatternSyntaxException, which is caught here and
                    // treated as no match, so the remaining patterns are still tried.
                    ok = protocolInfo.matches(sink[i]);
                } catch (Exception e) {
                    ok = false;
                }
                if (ok) {
                    Log.i(TAG, "cache: '"+sink[i]+"' ~ '"+protocolInfo+"'");
                    res0 = res;
                    break;
                }
            }
        }
        // With no match, the method returns "" and leaves every res element in place. The pruning
        // below happens only once a resource has been chosen.
        if (res0 == null) {
            return "";
        }
        // Every res except the chosen one is detached from the item, leaving exactly one resource
        // in the node.
        for (Node res: resList) {
            if (res != res0) {
                item.removeNode(res);
            }
        }
        String resURI = res0.getValue();
        if (withRenderer) {
            resURI = Silanoid.app.getRemoteUri(resURI);
            setRes(resURI);
        }
        return resURI;
    }

    public String getCh() {
        // Example: nrAudioChannels "2" gives "2ch". A missing value or 0 gives "".
        int ch = Util.toInt(getMetaData(mMetaData, CHANNEL_NR), 0);
        return ch == 0 ? "" : String.format("%dch", ch);
    }

    public String getBps() {
        int br = Util.toInt(getMetaData(mMetaData, BITRATE), 0);
        // Example: 40000 bytes/s gives 40000/125 = 320, shown as "320kps". The integer division
        // truncates any remainder.
        return br == 0 ? "" : String.format("%dkps", br/125); /* bytes/s -> kbit/s */
    }

    public String getKhz() {
        int fr = Util.toInt(getMetaData(mMetaData, FREQUENCY), 0);
        // Example: 44100 gives "44.1kHz". String.format uses the default locale, so the decimal
        // separator may be a comma.
        return fr == 0 ? "" : String.format("%.1fkHz", fr/1000.0f);
    }

    public String getMime() {
        // Uses the protocolInfo of the first res and applies the same third-field extraction as
        // matchRes. Any malformed value leaves the result as "".
        String mt = getMetaData(mMetaData, PROTOCOL);
        String mime = "";
        try {
            int pos1 = mt.indexOf(':', mt.indexOf(':')+1);
            int pos2 = mt.indexOf(':', pos1+1);
            mime = mt.substring(pos1+1, pos2);
        } catch (Exception e) {
        }
        return mime;
    }

    /**
     * Example: "http-get:*:audio/mpeg:*" finds '/' at 16 and the next colon at 21, giving "MPEG".
     * Without a '/' after the second colon, the result stays "". A missing trailing colon makes
     * pos3 -1, so substring throws and the result also stays "".
     */
    public String getShortMime() {
        String mt = getMetaData(mMetaData, PROTOCOL);
        String mime = "";
        try {
            int pos1 = mt.indexOf(':', mt.indexOf(':')+1);
            int pos2 = mt.indexOf('/', pos1+1);
            int pos3 = mt.indexOf(':', pos2+1);
            if (pos2 >= 0) mime = mt.substring(pos2+1, pos3).toUpperCase();
        } catch (Exception e) {
        }
        return mime;
    }

    /**
     * Fills placeholder title and artist and a default audio/mpeg protocolInfo. Writing PROTOCOL
     * through setMetaData creates a res child when the node has none.
     */
    public void completeObjectInfo() {
        if (getTitle() == "") {
            setTitle("Unknown Title");
        }
        if (getMetaData(PROTOCOL) == "") {
            setMetaData(PROTOCOL, "http-get:*:audio/mpeg:*");
        }
        if (getArtist() == "") {
            setArtist("Unknown Artist");
        }
    }

    /**
     * Ignores this and works only on the node of the object passed in.
     */
    public Node simplify(MediaObject mo) {
        return new Node(mo.getMetaData(), simpleTags);
    }

    public void setMetaData(final String tag, final String value) { setMetaData(mMetaData, tag, value); }
    /**
     * For keys such as "res@protocolInfo", the first matching child is used, and if none exists an
     * empty child element is appended first, then the attribute is set on it. Item and container
     * keys set the attribute on mdata itself, which assumes mdata is that item or container. Plain
     * keys go through mdata.setNode. A null node is ignored.
     */
    public static void setMetaData(Node mdata, final String tag, final String value)
    {
        if (mdata != null) {
            int pos = tag.indexOf('@');
            if (pos > 0) {
                String tag0 = tag.substring(0, pos);
                String tag1 = tag.substring(pos+1);
                Node node = mdata;
                if (!tag0.equals("item") && !tag0.equals("container")) {
                    node = mdata.getNode(tag0);
                    if (node == null) {
                        node = new Node(tag0);
                        mdata.addNode(node);
                    }
                }
                node.setAttribute(tag1, value);
            } else {
                mdata.setNode(tag, value);
            }
        }
    }

    /**
     * Unlike setMetaData, this always appends a new element, so a tag can repeat, for example
     * several upnp:artist entries. Attribute keys and a null node add nothing and return null.
     */
    public static Node addMetaData(Node mdata, final String tag, final String value)
    {
        Node node = null;
        if (mdata != null) {
            int pos = tag.indexOf('@');
            if (pos <= 0) {
                node = new Node(tag);
                node.setValue(value);
                mdata.addNode(node);
            }
        }
        return node;
    }

    /**
     * Stores the given node by reference; later edits through this object change that node.
     */
    public void setMetaData(Node mdata) { mMetaData = mdata; }
    public MediaObject() { mMetaData = new Node("item"); }
    public MediaObject(Node data) { mMetaData = data; }
    /**
     * Only the first item element of the parsed document is kept, so a DIDL string holding only
     * containers ends up as an empty item. A parse failure also falls back to a fresh empty item.
     */
    public MediaObject(String xmlString)
    {
        Parser parser = new XmlPullParser();
        try {
            mMetaData = parser.parse(xmlString);
            mMetaData = UpnpUtil.getFirstNodeByTagName(mMetaData, "item");
        } catch (ParserException e) {
            Log.e(TAG, "parser exception: ", e);
        }
        if (mMetaData == null) {
            mMetaData = new Node("item");
        }
    }
    /**
     * The metadata tree is rebuilt with new Node(Node), and the device reference and flags are
     * carried over. The playing renderer name and UDN are not copied and start as "". A null
     * source gives an empty item.
     */
    public MediaObject(MediaObject mo)
    {
        if (mo != null) {
            mMetaData = new Node(mo.mMetaData);
            mDevice = mo.mDevice;
            mFlags = mo.mFlags;
        } else {
            mMetaData = new Node("item");
        }
    }

    public int getFlags() { return mFlags; }
    public void setFlags(int f) { mFlags = f; }
    public boolean isDownloadable() {
        // HIDDEN works inversely: setDownloadable(false) sets it. Broadcast classes are never
        // downloadable, whatever the flag says.
        return !getHidden() && !getUpnpClass().endsWith("Broadcast");
    }
    public boolean getEditable() { return (mFlags & EDITABLE) == EDITABLE; }
    public void setEditable(boolean f) { if (f) mFlags|=EDITABLE; else mFlags&=~EDITABLE; }
    public boolean getFinished() { return (mFlags & FINISHED) == FINISHED; }
    public void setLocked(boolean f) { if (f) mFlags|=LOCKED; else mFlags&=~LOCKED; }
    /**
     * Prefetchable exactly when the LOCKED bit is clear.
     */
    public boolean isPrefetchable() { return (mFlags & LOCKED) != LOCKED; }
    public void setFinished(boolean f) { if (f) mFlags|=FINISHED; else mFlags&=~FINISHED; }
    private boolean getHidden() { return (mFlags & HIDDEN) == HIDDEN; }
    public void setDownloadable(boolean f) { if (f) mFlags&=~HIDDEN; else mFlags|=HIDDEN; }
    public boolean getMark() { return (mFlags & MARK) == MARK; }
    public void setMark(boolean f) { if (f) mFlags|=MARK; else mFlags&=~MARK; }
    public boolean getTransient() { return (mFlags & TRANSIENT) == TRANSIENT; }
    public void setTransient(boolean f) { if (f) mFlags|=TRANSIENT; else mFlags&=~TRANSIENT; }
    public String getPlayingRendererUDN() { return mPlayingRendererUDN; }
    public void setPlayingRendererUDN(String udn) { if (udn != null) mPlayingRendererUDN = udn; }
    public String getPlayingRendererName() { return mPlayingRendererName; }
    /**
     * First five characters of the renderer name; shorter names are returned whole.
     */
    public String getPlayingRendererNameCut() {
        int len = mPlayingRendererName.length();
        if (len > 5) {
            len = 5;
        }
        return mPlayingRendererName.substring(0, len);
    }
    public void setPlayingRendererName(String name) { if (name != null) mPlayingRendererName = name; }
    public boolean getPlaying() { return (mFlags & PLAYING) == PLAYING; }
    public void setPlaying(boolean f) { if (f) mFlags|=PLAYING; else mFlags&=~PLAYING; }
    public boolean getSequenced() { return (mFlags & SEQUENCED) == SEQUENCED; }
    public void setSequenced(boolean f) { if (f) mFlags|=SEQUENCED; else mFlags&=~SEQUENCED; }
    public boolean getTemporary() { return (mFlags & TEMPORARY) == TEMPORARY; }
    public void setTemporary(boolean f) { if (f) mFlags|=TEMPORARY; else mFlags&=~TEMPORARY; }
    /**
     * Groups SEQUENCED, HIDDEN, LOCKED and EDITABLE; MARK, PLAYING, FINISHED, TRANSIENT and
     * TEMPORARY are left out.
     */
    static final int PERSISTENT_FLAGS = SEQUENCED | HIDDEN | LOCKED | EDITABLE;

    /**
     * Artists are bucketed by their role attribute. The firstRole bucket wins, then artists with
     * any other role, and the secondRole bucket is used only when both are empty. Example for the
     * performer call with B as "AlbumArtist" and C as "Composer": the first bucket is empty and
     * "other" holds C, so the result is "C". Names in the chosen bucket are joined with ", ".
     */
    public String getPreferredArtistRole(String firstRole, String secondRole)
    {
        List<String> first = new LinkedList<String>();
        List<String> second = new LinkedList<String>();
        List<String> other = new LinkedList<String>();
        NodeList artistList = UpnpUtil.getNodesByTagName(mMetaData, ARTIST);
        for (Node artistNode: artistList) {
            String artist = artistNode.getValue();
            String role = artistNode.getAttributeValue("role");
            if (role.equals(firstRole)) {
                first.add(artist);
            } else if (role.equals(secondRole)) {
                second.add(artist);
            } else {
                other.add(artist);
            }
        }
        List<String> checkList;
        if (first.size() > 0) {
            checkList = first;
        } else {
            if (other.size() > 0) {
                checkList = other;
            } else {
                checkList = second;
            }
        }
        return Util.join(", ", checkList);
    }

    public String getPerformerArtist()
    {
        return getPreferredArtistRole("Performer", "AlbumArtist");
    }

    public String getAlbumArtist()
    {
        return getPreferredArtistRole("AlbumArtist", "Performer");
    }

    /**
     * Plain-text dump with one "key:   value" entry per non-empty key, each followed by a blank
     * line.
     */
    public String toRawInfo()
    {
        String info = "";
        for (int i = 0; i < rawMetaTags.length; i++) {
            String val = getMetaData(rawMetaTags[i]);
            if (val != "") {
                info += rawMetaTags[i]+":   "+val+"\n\n";
            }
        }
        return info;
    }

    /**
     * Builds an HTML fragment: each non-empty key gets its label in italics from the app resources
     * and ends with "<br/>". Keys with no value are skipped.
     */
    public String toInfo(Context ctx)
    {
        String info = "";
        for (int i = 0; i < metaTags.length; i++) {
            TagDescr td = metaTags[i];
            String val = getMetaData(td.tag);
            if (val != "") {
                String descr = "<i>"+ctx.getResources().getString(td.descr)+"</i>";
                info += descr+": "+val+"<br/>";
            }
        }
        return info;
    }

    /**
     * Containers are always queued before items, whatever their order in the DIDL. Each object
     * shares the server device and uses its node from the parsed tree by reference. If parsing
     * fails, the error is logged and the loop errors are caught by the Throwable handler, so a
     * possibly empty or partial queue is still returned.
     */
    public static MediaQueue didl2queue(String didl, final DeviceIfc server)
    {
        MediaQueue queue = new MediaQueue();
        Node md = UpnpUtil.string2Node(didl);
        if (md == null) {
            Log.e(TAG, "string2node error");
        }
        try {
            NodeList clist = UpnpUtil.getNodesByTagName(md, "container");
            NodeList ilist = UpnpUtil.getNodesByTagName(md, "item");
            queue.ensureCapacity(clist.size()+ilist.size());
            for (Node m: clist) {
                MediaObject mo = new MediaObject();
                mo.setDevice(server);
                mo.setMetaData(m);
                queue.add(mo);
            }
            for (Node m: ilist) {
                MediaObject mo = new MediaObject();
                mo.setDevice(server);
                mo.setMetaData(m);
                queue.add(mo);
            }
        } catch (Throwable e) {
            Log.e(TAG, "exception: ", e);
        }
        return queue;
    }

    @Override
    public String toString() { return mMetaData.toString(); }

    @Override
    public void finalize()
    {
        String res = getRes();
        if (getTemporary() && res.startsWith("file://")) {
            Log.v(TAG, "delete file "+res);
            File file = new File(res.substring(7));
            try {
                file.delete();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
