/*
 * Acts as a media-server device that browses the RadioTime OPML web service at opml.radiotime.com
 * and turns its outline lists into MediaObject queues for the app's server list. browse dispatches
 * on the MediaObject id: an empty id yields a fixed top-level menu, an id containing the search
 * URL prompts for a query, and any other id is used as a URL that levelBrowse downloads on a
 * worker thread. Preset add and remove, login, registration and preset join each send an HTTPS
 * request built from the same constant pieces and read the reply's status element, treating "200"
 * or an empty status as success. The login state and the presets flag are static, so every
 * instance shares them. Static helpers download a stream or playlist body and pull a stream URL
 * out of it.
 */
package com.dalravel.upnpctrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;

import com.dalravel.upnputil.HttpUtil;
import com.dalravel.upnputil.UpnpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;

/**
 * Device entry for the RadioTime directory; several ServerIfc methods are empty or return a fixed
 * value, because browsing is driven only by URLs kept in item ids.
 */
public class TuneInRadio implements ServerIfc {
  public static final String TAG = "TuneInRiado";
  public static final String UDN = "UDN_TUNEIN_RADIO_SERVER";
  /**
   * Sent as the formats query parameter on every URL that is built from PARTNER_ID.
   */
  private static final String FORMAT = "&formats=mp3,aac";
  /**
   * Every URL built from PARTNER_ID ends in "&serial=", so Silanoid.mSerial must be appended straight
   * after it, as all callers do.
   */
  private static final String PARTNER_ID = FORMAT+"&partnerId=YOUR_PARTNER_ID&serial=";
  private static final String LOCAL = "http://opml.radiotime.com/Browse.ashx?c=local"+PARTNER_ID;
  private static final String MUSIC = "http://opml.radiotime.com/Browse.ashx?c=music"+PARTNER_ID;
  private static final String TALK = "http://opml.radiotime.com/Browse.ashx?c=talk"+PARTNER_ID;
  private static final String SPORTS = "http://opml.radiotime.com/Browse.ashx?c=sports"+PARTNER_ID;
  private static final String LOCATION = "http://opml.radiotime.com/Browse.ashx?id=r0"+PARTNER_ID;
  private static final String LANGUAGE = "http://opml.radiotime.com/Browse.ashx?c=lang"+PARTNER_ID;
  private static final String PODCAST = "http://opml.radiotime.com/Browse.ashx?c=podcast"+PARTNER_ID;
  private static final String PRESETS = "http://opml.radiotime.com/Browse.ashx?c=presets"+PARTNER_ID;
  /**
   * Used both as the id of the search menu entry and as the marker that browse looks for; it ends
   * in "?", so QUERY can follow it directly.
   */
  private static final String SEARCH = "http://opml.radiotime.com/Search.ashx?";
  private static final String BROWSE = "Browse.ashx?";
  private static final String BROWSE_QUERY = "Search.ashx?";
  public static final String QUERY = "query=";
  private static final String USERNAME = "&username=";
  private static final String PASSWORD = "&password=";
  public static final String PRESET_ASHX = "Preset.ashx?";
  private static final String PRESET_ADD = "c=add";
  private static final String PRESET_ADD_FOLDER = "c=add"+"&folderId=";
  private static final String PRESET_ADD_STATION_TO_FOLDER = "c=add"+"&folderId=";
  private static final String PRESET_REMOVE = "c=remove";
  private static final String PRESET_ID = "&id=";
  private static final String AUTHENTICATE = "Account.ashx?c=auth";
  private static final String ACCOUNT_CREATE = "Account.ashx?c=create";
  private static final String HTTP = "http://";
  private static final String HTTPS = "https://";
  private static final String RADIO_TIME = "opml.radiotime.com/";
  private static final String REPORT = "Report.ashx?wizard&id=";
  public static final String TUNE = "Tune.ashx";
  public static final String BOOKMARK = "http://opml.radiotime.com/Browse.ashx?c=bookmark"+PARTNER_ID;
  public static final String ENABLED="tunein_radio_enabled";
  public static final int TEXT_INDEX = 0;
  public static final int URL_INDEX = 1;
  public static final int IMAGE_INDEX = 2;
  public static final int ITEM_INDEX = 3;
  private Silanoid mApp;
  /**
   * Key whose value getPls extracts from a PLS body; the match is case-sensitive.
   */
  private static String PLS="File1=";
  private SharedPreferences mPrefs;
  private String mPrefix;
  /**
   * Set by tuneInLogin and register and read by onclick to choose between the relogin confirmation
   * and the login editor.
   */
  public static boolean mLogin=false;
  public static boolean mPresetFlag=false;
  /**
   * Built once in the constructor; levelBrowse adds these same two Node objects to the metadata of
   * every audio item it creates.
   */
  private Node mAlbumArtBig;
  private Node mAlbumArtSmall;
  /**
   * Loads the default shared preferences and sets up both album-art nodes, each with a value and a
   * profileID attribute. The value returned by getSerial is not kept here.
   */
  TuneInRadio(Silanoid app) {
    mApp=app;
    mApp.getSerial();
    mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    mAlbumArtBig = new Node("upnp:albumArtURI");
    mAlbumArtBig.setValue("@+shoutcast_big");
    mAlbumArtBig.setAttribute("profileID", "PNG_SM");

    mAlbumArtSmall = new Node("upnp:albumArtURI");
    mAlbumArtSmall.setValue("@+shoutcast");
    mAlbumArtSmall.setAttribute("profileID", "PNG_LRG_ICO");
 
  }
  public static MediaObject create(Silanoid app) {
    return mediaObject(app);
  }
  /**
   * The device entry gets an empty id, so browsing it reaches the top-level branch of browse.
   */
  public static MediaObject mediaObject(Silanoid app) {
    MediaObject mo = new MediaObject();
    TuneInRadio server=new TuneInRadio(app);
    mo.setDevice(server);
    mo.setTitle(server.getFriendlyName());
    mo.setUpnpClass("object.device.mediaServer");
    mo.setId("");
    return mo;
  }

  @Override
  public void browse(MediaObject mo, boolean level) {
    String id=mo.getId();
    if (id.equals("")) {
      mApp.setServerList(mo, toplevelBrowse(),level);
    } else if (id.indexOf(SEARCH)>=0) {
      searchBrowse(mo, level);
    } else {
      levelBrowse(mo, id, level);
    }
  }
  /**
   * Does nothing when mo is null or has an empty guide_id. The download runs on the calling
   * thread, and the confirmation dialog is shown only after a reply whose status counts as
   * success.
   */
  public void addPreset(final MediaObject mo) {
    //Adds station- or folder-id to preset.
    if (mo!=null) {
      String id=mo.getMetaData("guide_id");
      if (!id.equals("")) {
        String uri=HTTPS+RADIO_TIME+PRESET_ASHX+PRESET_ADD+PRESET_ID+UpnpUtil.urlencode(id)+PARTNER_ID+Silanoid.mSerial;
        try {
          Node dom=HttpUtil.downloadXmlNode(uri);
          // If the download fails, or throws, nothing is shown. A failing status shows its error and
          // returns. Success falls through to the dialog below.
          if (dom==null) {
            return;
          }
          String code=UpnpUtil.getFirstItem(dom, "status");
          String txt=UpnpUtil.getFirstItem(dom,"title");
          // A reply that has no status element is treated like "200".
          if (code.equals("200") || code.equals("")) {
          } else {
            AlertDialog dlg=new AlertDialog.Builder(mApp)
              .setTitle(mApp.getString(R.string.error2,code,txt))
              .setPositiveButton("Done",null)
              .create();
            dlg.show();
            return;
          }
        } catch(Exception ex) {
          return;
        }
        AlertDialog dlg=new AlertDialog.Builder(mApp)
          .setTitle(mApp.getString(R.string.add_bookmark_msg,mo.getTitle()))
          .setPositiveButton("Done",null)
          .create();
        dlg.show();
      }
    }
  }
  /**
   * Removes the preset that matches mo's guide_id. Replies are handled the same way as in
   * addPreset: a null reply or an exception returns silently, and a failing status shows code and
   * title.
   */
  public void deletePreset(final MediaObject mo) {
    String id=mo.getMetaData("guide_id");
    String uri=HTTPS+RADIO_TIME+PRESET_ASHX+PRESET_REMOVE+PRESET_ID+UpnpUtil.urlencode(id)+PARTNER_ID+Silanoid.mSerial;
    try {
      Node dom=HttpUtil.downloadXmlNode(uri);
      if (dom==null) {
        return;
      }

      String code=UpnpUtil.getFirstItem(dom, "status");
      String txt=UpnpUtil.getFirstItem(dom,"title");
      if (code.equals("200") || code.equals("")) {
      } else {
        AlertDialog dlg=new AlertDialog.Builder(mApp)
          .setTitle(mApp.getString(R.string.error2,code,txt))
          .setPositiveButton("Done",null)
          .create();
        dlg.show();
        return;
      }
    } catch(Exception ex) {
      return;
    }
    AlertDialog dlg=new AlertDialog.Builder(mApp)
      .setTitle(mApp.getString(R.string.add_bookmark_msg,mo.getTitle()))
      .setPositiveButton("Done",null)
      .create();
    dlg.show();
    // After a removal that succeeded, the presets list is reloaded so the removed entry
    // disappears. A null reply, an exception or a failing status returns before this.
    MediaObject mo2=new MediaObject();
    mo2.setTitle(mApp.getString(R.string.presets));
    String uri1=PRESETS+Silanoid.mSerial;
    mo2.setId(uri1);
    // Because this URL contains "c=presets", levelBrowse sets the presets flag, so the reloaded
    // stations again carry the bookmark mark.
    levelBrowse(mo2, uri1, false);
  }
  @Override
  public void release() {
  }
  @Override
  public int deviceType(){
    return SERVER;
  }
  @Override
  public String getFriendlyName(){
    return "TuneIn Radio \u2122";
  }
  @Override
  public String getUDN(){
    return UDN;
  }
  @Override
  public void subscribe() {
  }
  @Override
  public void unsubscribe() {
  }
  @Override
  public boolean getCapability(int cmd){
    return false;
  }

  @Override
  public void eventReceived(String var, String value){
  }
  @Override
  public boolean refresh(MediaObject it){
    it.setMetaData("sil:url", it.getId());
    try {
      PlsPlaylist.readStation(it);
    } catch (Exception e) {
    }
    return true;
  }

  @Override
  public MediaQueue requestPlaylist() {
    return null;
  }
  @Override
  public void createContextMenu(int position, ContextMenu menu) {
    MediaObject mo=mApp.getServerItem(position);
    String upnpClass=mo.getUpnpClass();
    // The server entry itself gets these items, which contextItemSelected handles. Other rows get
    // add or delete preset (21, 22), which MediaBrowser.contextItemSelected handles.
    if (upnpClass.startsWith("object.device")) {
      menu.add(0,Silanoid.CTXT_PRESENT,0,R.string.presentation);
      menu.add(0,Silanoid.CTXT_TOS,0,R.string.tos);
      menu.add(0,Silanoid.CTXT_EDIT,0,R.string.login);
    } else if (mo.getMetaData("bookmark").equals("")) {
      menu.add(0,Silanoid.CTXT_ADD_BOOKMARKS_TUNEIN,0,R.string.add_bookmarks);
    } else {
      menu.add(0,Silanoid.CTXT_DELETE_BOOKMARKS_TUNEIN,0,R.string.delete_bookmarks);
    }
  }
  @Override
  public boolean contextItemSelected(int itemid, int position) {
    switch (itemid) {
     case Silanoid.CTXT_PRESENT:
      break;
     case Silanoid.CTXT_TOS:
      break;
     case Silanoid.CTXT_EDIT:
      new AlertDialog.Builder(mApp).setTitle(R.string.login)
        .setPositiveButton("Login",onclick).setNegativeButton("Register",onclick).show();
      break;
    default:
      return false;
    }
    return true;
  }
  /**
   * Shows a select_renderer dialog that has no buttons.
   */
  public void test(){
    AlertDialog dlg=new AlertDialog.Builder(mApp)
      .setTitle(mApp.getString(R.string.select_renderer))
      .create();
    dlg.show();
  }
  @Override
  public boolean setRating(MediaObject item, String rating) {
    return false;
  }

  /**
   * Downloads the OPML at uri on a new thread and maps each outline element to a MediaObject. If
   * the download or the status check fails, the method dismisses the progress display, shows a
   * toast, and returns without touching the list. The ids that levelBrowse gives to containers are
   * URLs, so browse can pass them straight back here.
   */
  void levelBrowse(final MediaObject mo, final String uri, final boolean level) {
    // The index is tested with > 0 rather than >= 0 because in a full URL "c=presets" can never
    // sit at position 0. mPresetFlag is static and set here, before the worker thread starts; that
    // thread reads its own copy, so two browses running at once don't share one flag.
    if (uri.indexOf("c=presets")>0) {
      mPresetFlag=true;
    } else {
      mPresetFlag=false;
    }
    final boolean presetFlag=mPresetFlag;
    (new Thread(new Runnable() {
      @Override
      public void run() {
        // The progress display is started from the worker thread, and every path through run ends
        // by dismissing it.
        mApp.showProgress("",mApp.getString(R.string.loading1,mo.getTitle()));
        MediaQueue queue=new MediaQueue();
        Log.v(TAG, "== download == '" + uri + "'");
        try {
          Node dom=HttpUtil.downloadXmlNode(uri);
          if (dom==null) {
            mApp.dismissProgress();
            mApp.toast(R.string.download_failed);
            return;
          }
          Log.v(TAG, dom.toString());
          // For example, a status of "401" with title "X" shows the error2 toast with "401" and
          // "X" and leaves the list unchanged.
          String code=UpnpUtil.getFirstItem(dom, "status");
          String txt=UpnpUtil.getFirstItem(dom,"title");
          if (code.equals("200") || code.equals("")) {
          } else {
            mApp.dismissProgress();
            mApp.toast(R.string.error2,code,txt);
            return;
          }
          NodeList children=UpnpUtil.getNodesByTagName(dom,"outline");
          for(Node item :children) {
            MediaObject s=null;
            String type=item.getAttributeValue("type");
            String text=item.getAttributeValue("text");
            String url=item.getAttributeValue("URL");
            item.getAttributeValue("key");
            String guide_id=item.getAttributeValue("guide_id");
            // An audio outline becomes a playable broadcast item. Its URL serves as both the
            // resource and the id, which is why refresh can copy the id into sil:url.
            if (type.equals("audio")) {
              s=new MediaObject();
              String bitrate=item.getAttributeValue("bitrate");
              String genre_id=item.getAttributeValue("genre_id");
              item.getAttributeValue("formats");
              String img=item.getAttributeValue("image");
              s.setDownloadable(false);
              s.setTitle(text);
              s.setAlbum(text);
              s.setAlbumArt(img);
              s.setMetaData("upnp:genre",genre_id);
              s.setMetaData("guide_id",guide_id);
              s.setMetaData("upnp:type",TuneInRadio.TAG);
              s.setMetaData("res@bitrate",bitrate);
              // stations listed under the presets are marked as bookmarks
              if (presetFlag) {
                s.setMetaData("bookmark",TuneInRadio.TAG);
              }
              Node meta=s.getMetaData();
              meta.addNode(mAlbumArtSmall);
              meta.addNode(mAlbumArtBig);
              s.setRes(url);
              s.setId(url);
              s.setUpnpClass("object.item.audioItem.audioBroadcast");
              s.setDevice(TuneInRadio.this);
            } else if (type.equals("link")) {
              s=new MediaObject();
              s.setTitle(text);
              s.setUpnpClass("object.container."+type);
              s.setDevice(TuneInRadio.this);
              s.setAlbumArt("@" + R.drawable.link_icon);
              s.setMetaData("upnp:type",TuneInRadio.TAG);
              s.setMetaData("guide_id",guide_id);
              text=UpnpUtil.urlencode(text);
              s.setId(url);
            } else {
              s=new MediaObject();
              s.setTitle(text);
              s.setUpnpClass("object.container."+type);
              s.setDevice(TuneInRadio.this);
              s.setAlbumArt("@" + R.drawable.link_icon);
              s.setMetaData("upnp:type",TuneInRadio.TAG);
              s.setMetaData("guide_id",guide_id);
              text=UpnpUtil.urlencode(text);
              s.setId(url);
            }
            queue.add(s);
          }
        } catch(Exception ex) {
          Log.e(TuneInRadio.TAG,"exception ", ex);
        }
        Log.v(TuneInRadio.TAG,"found " + queue.size() + " object(s)\n");
        // The list is replaced only when at least one item was parsed; an empty result shows a
        // toast and keeps the current list.
        if (queue.size()==0) {
          mApp.toast(R.string.nostation_msg);
        } else {
          mApp.setServerList(mo, queue,level);
        }
        mApp.dismissProgress();
      }
    })).start();
  }
  void searchBrowse(final MediaObject obj, final boolean level) {
    mApp.edit(R.string.search, R.string.search_enter, "", new Silanoid.EditCallback(){
        @Override
        public void run() {
          String search=UpnpUtil.urlencode(mEditValue);
          String id=obj.getId();
          String cstr=getMimeTypePar("")+getBitRatePar("24");
          // The entered text is URL-encoded before it is appended after QUERY to the search
          // entry's id, which is SEARCH.
          levelBrowse(obj, obj.getId()+QUERY+search+cstr+PARTNER_ID+Silanoid.mSerial, level);
        } });
  }
  /**
   * Searches with an empty query term and never shows a dialog. A null obj does nothing.
   */
  public void searchBrowse(final MediaObject obj) {
    if (obj!=null) {
      String title=obj.getTitle();
      String uri=SEARCH+QUERY+PARTNER_ID+Silanoid.mSerial;
      levelBrowse(obj, uri, false);
     }
  }
  /**
   * Tries a silent login first (auto is true, so no dialog appears), on the calling thread, and
   * then builds nine fixed entries. Every id is a complete browse URL, except the search entry,
   * whose id is SEARCH itself.
   */
  MediaQueue toplevelBrowse(){
    tuneInLogin(true);
    MediaQueue queue=new MediaQueue();
    MediaObject s=new MediaObject();
    s.setTitle(mApp.getString(R.string.local));
    s.setId(LOCAL+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.music));
    s.setId(MUSIC+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.talk));
    s.setId(TALK+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.sports));
    s.setId(SPORTS+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.location));
    s.setId(LOCATION+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.language));
    s.setId(LANGUAGE+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.podcast));
    s.setId(PODCAST+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.presets));
    s.setId(PRESETS+Silanoid.mSerial);
    queue.add(s);

    s=new MediaObject();
    s.setTitle(mApp.getString(R.string.tune_radio_search));
    s.setId(SEARCH);
    queue.add(s);
    // The device is set on every entry so that selecting one routes back to this server's browse.
    for (MediaObject item : queue) {
      item.setDevice(this);
      item.setAlbumArt("@" + R.drawable.link_icon);
    }
    return queue;
  }
  /**
   * If the preference is unset, its default is "audio/mpeg"; dflt is used only when the stored
   * value is the empty string. When both are empty the result is "", otherwise "&mt=" plus the
   * value.
   */
  String getMimeTypePar(String dflt){
    String mime=mPrefs.getString("mimetype", "audio/mpeg");
    if (mime.equals("")) {
      mime=dflt;
    }
    if (mime.equals("")) {
      return "";
    }
    return "&mt="+mime;
  }
  /**
   * dflt serves both as the preference default and as the fallback for a stored empty string. For
   * example, with the preference unset and dflt "24" the result is "&br=24"; with both empty the
   * result is "".
   */
  String getBitRatePar(String dflt){
    String bt=mPrefs.getString("bitrate", dflt);
    if (bt.equals("")) {
      bt=dflt;
    }
    if (bt.equals("")) {
      return "";
    }
    return "&br="+bt;
  }
  public void reportSteam(MediaObject mo) {
    
  }
  // Returns the first line of the stream, without line breaks.
  public static String getUriStream(String uri) throws Exception {

    // Reads one byte at a time, so only the bytes up to the first newline are taken from the
    // stream before it is closed. An empty stream yields "". The bytes are turned into text with
    // the platform default charset.
    ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
    InputStream musicStream = null;
    try {
      URL music = new URL(uri);

      musicStream = music.openStream();

      byte[] readBuf = new byte[1];
      int readLen = musicStream.read(readBuf);
      if (readLen >= 0) {
        // With a one-byte buffer, read returns 1 for a byte or -1 at the end of the stream, so the
        // loop stops at the end of the stream or at a newline.
        while (readLen > 0 && readBuf[0] != '\n') {
          if (readBuf[0]!='\r') {
            lineBuf.write(readBuf[0]);
          }
          readLen = musicStream.read(readBuf);
        }
      }
      musicStream.close();
      lineBuf.close();
    } catch(Exception ex) {
      if (musicStream != null) musicStream.close();
      throw ex;
    }

    return lineBuf.toString();
  }
  // Returns the File1= entry of a PLS playlist, or the whole content if there is none.
  public static String getPls(String uri) throws Exception {

    ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
    ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
    InputStream musicStream = null;
    try {
      URL music = new URL(uri);

      musicStream = music.openStream();

      byte[] readBuf = new byte[1];
      int readLen = musicStream.read(readBuf);
      if (readLen >= 0) {
        while (readLen > 0) {
          outputBuf.write(readBuf[0]);
          readLen = musicStream.read(readBuf);
        }
      }
      musicStream.close();
      lineBuf.close();
    } catch(Exception ex) {
      Log.e(TuneInRadio.TAG,"exception ", ex);
      if (musicStream != null) musicStream.close();
      throw ex;
    }

    String output = outputBuf.toString();
    int idx = output.indexOf(PLS);
    ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
    if (idx >= 0) {
      idx+=PLS.length();
      // The copy stops at a CR, at an LF, or at the end of the text, so both Windows and Unix line
      // endings give the bare URL.
      while(idx < output.length() && output.charAt(idx)!='\n' && output.charAt(idx)!='\r') {
        buf2.write(output.charAt(idx++));
      }
      output=buf2.toString();
    }
    return output;
  }

  // Returns the first http: line of an M3U playlist.
  public static String getM3u(String uri) throws Exception {

    ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
    ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
    InputStream musicStream = null;
    try {
      URL music = new URL(uri);

      musicStream = music.openStream();

      byte[] readBuf = new byte[1];
      int readLen = musicStream.read(readBuf);
      if (readLen >= 0) {
        while (readLen > 0) {
          outputBuf.write(readBuf[0]);
          readLen = musicStream.read(readBuf);
        }
      }
      musicStream.close();
      lineBuf.close();
    } catch(Exception ex) {
      Log.e(TuneInRadio.TAG,"exception ", ex);
      if (musicStream != null) musicStream.close();
      throw ex;
    }

    String output = outputBuf.toString();
    String PRE="http:";
    // The first "http:" anywhere in the body is taken, up to the end of its line. Lines starting "https:"
    // are not matched unless "http:" also appears. If there is no match the result is "".
    int idx = output.indexOf(PRE);
    ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
    if (idx >= 0) {
      while(idx < output.length() && output.charAt(idx)!='\n' && output.charAt(idx)!='\r') {
        buf2.write(output.charAt(idx++));
      }
    }
    return buf2.toString();
  }
  /**
   * Shows the stored id as logged in; Relogin leads through onclick1 to the login editor.
   */
  protected void confirmLogin() {
    String id=mPrefs.getString(mPrefix+"tunein_id","");
    AlertDialog dlg=new AlertDialog.Builder(mApp)
      .setTitle(mApp.getString(R.string.tunein_logged,id))
      .setNegativeButton("Cancel",null)
      .setPositiveButton("Relogin",onclick1)
      .create();
    dlg.show();
  }
  /**
   * The positive button opens the relogin confirmation when logged in, and the login editor
   * otherwise. The negative button starts registration. The login dialog of the server's context
   * menu attaches it to both; the other dialogs in this class attach it to a neutral button, which
   * falls to default and does nothing.
   */
  DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Which button was clicked.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          if (mLogin) {
            confirmLogin();
          } else {
            editLogin();
          }
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          register();
          break;
        default: 
          break;
        }
      }
  };
  /**
   * Only the positive button does anything: it reopens the login editor.
   */
  DialogInterface.OnClickListener onclick1 = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Which button was clicked.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          editLogin();
          break;
        default: 
          break;
        }
      }
  };
  /**
   * Returns at once, leaving mLogin as it was, when either stored credential is empty. With auto
   * true no dialog is shown and joinPreset is not called. A null reply clears mLogin without any
   * message, even when auto is false.
   */
  public void tuneInLogin(boolean auto) {
    String id=mPrefs.getString(mPrefix+"tunein_id","");
    String pw=mPrefs.getString(mPrefix+"tunein_pw","");
    if (id.equals("") || pw.equals("")) {
      return;
    }
    String uri=HTTPS+RADIO_TIME+AUTHENTICATE+PARTNER_ID+Silanoid.mSerial+
      USERNAME+UpnpUtil.urlencode(id)+PASSWORD+UpnpUtil.urlencode(pw);
    Node dom=HttpUtil.downloadXmlNode(uri);
    if (dom==null) {
      mLogin=false;
      return;
    }

    String code=UpnpUtil.getFirstItem(dom, "status");
    UpnpUtil.getFirstItem(dom,"titel");
    if (code.equals("200") || code.equals("")) {
      mLogin=true;
    } else {
      mLogin=false;
      if (!auto) {
        AlertDialog dlg=new AlertDialog.Builder(mApp)
          .setTitle(R.string.tunein_login_error)
          .setNeutralButton("Done",onclick)
          .create();
        dlg.show();
      }
      return;
    }
    if (!auto) {
    AlertDialog dlg=new AlertDialog.Builder(mApp)
      .setTitle(R.string.tunein_login_successful)
      .setNeutralButton("Done",onclick)
      .create();
    dlg.show();
    // The preset join runs only after an interactive login that succeeded, on the same thread and
    // right after the success dialog is shown.
    joinPreset();
    }
    return;
  }
  /**
   * Sends the stored credentials to Account.ashx?c=join. A null reply is ignored, and only a
   * status that is neither "200" nor empty shows a toast.
   */
  private void joinPreset() {
    String id=mPrefs.getString(mPrefix+"tunein_id","");
    String pw=mPrefs.getString(mPrefix+"tunein_pw","");
    String uri=HTTPS+RADIO_TIME+"Account.ashx?c=join"+PARTNER_ID+Silanoid.mSerial+
      USERNAME+UpnpUtil.urlencode(id)+PASSWORD+UpnpUtil.urlencode(pw);
    Node dom=HttpUtil.downloadXmlNode(uri);
    if (dom==null) {
        return;
    }
    String code=UpnpUtil.getFirstItem(dom, "status");
    if (!code.equals("200") && !code.equals("")) {
      mApp.toast("Preset join failed",false);
    }
  }
  public void editLogin() {
    mApp.tuneInLoginEdit(R.string.login,R.string.id,mPrefs.getString(mPrefix+"tunein_id",""),
                         R.string.pw,mPrefs.getString(mPrefix+"tunein_pw",""),
                         new Silanoid.AuthCallback(){
      @Override
      public void run() {
        SharedPreferences.Editor editor=mPrefs.edit();
        editor.putString(mPrefix+"tunein_id",mIdValue);
        editor.putString(mPrefix+"tunein_pw",mPwValue);
        // commit writes synchronously, so the tuneInLogin call on the next line reads the values
        // just entered.
        editor.commit();
        tuneInLogin(false);
      } });
  }
  /**
   * All four text fields must be non-empty before any request is sent; mCountryId is appended
   * without URL encoding. A successful reply sets mLogin, but the new credentials are not saved to
   * the preferences.
   */
  protected void register() {
    mApp.tuneInRegisterEdit(new Silanoid.AuthCallback(){
      @Override
      public void run() {
        if (mUserName.equals("") || mPassword.equals("") ||
            mEmail.equals("") || mCity.equals("")) {
          AlertDialog dlg=new AlertDialog.Builder(mApp)
            .setTitle(R.string.tunein_register_empty_input)
            .setNeutralButton("Done",onclick)
            .create();
          dlg.show();
          return;
        }
        String uri=HTTPS+RADIO_TIME+ACCOUNT_CREATE+PARTNER_ID+Silanoid.mSerial+
          USERNAME+UpnpUtil.urlencode(mUserName)+PASSWORD+UpnpUtil.urlencode(mPassword)+
          "&email="+UpnpUtil.urlencode(mEmail)+"&city="+UpnpUtil.urlencode(mCity)+"&countryId="+mCountryId;
        Node dom=HttpUtil.downloadXmlNode(uri);
        if (dom==null) {
          AlertDialog dlg=new AlertDialog.Builder(mApp)
            .setTitle(R.string.download_failed)
            .setNeutralButton("Done",onclick)
            .create();
          dlg.show();
        } else {
          String code=UpnpUtil.getFirstItem(dom, "status");
          UpnpUtil.getFirstItem(dom,"titel");
          if (code.equals("200") || code.equals("")) {
            mLogin=true;
            AlertDialog dlg=new AlertDialog.Builder(mApp)
              .setTitle(R.string.tunein_register_successful)
              .setNeutralButton("Done",onclick)
              .create();
            dlg.show();
          } else {
            mLogin=false;
            AlertDialog dlg=new AlertDialog.Builder(mApp)
              .setTitle(R.string.tunein_register_error)
              .setNeutralButton("Done",onclick)
              .create();
            dlg.show();
          }
        }
      } });
  }
  /**
   * Returns null when the download fails. Otherwise it returns a queue, which may be empty, with
   * one item per outline whose text and guide_id are stored as CountryName and guide_id metadata.
   */
  public MediaQueue getCountryData(){
    MediaQueue queue;
    String uri="http://opml.radiotime.com/Describe.ashx?c=countries";
    Node dom=HttpUtil.downloadXmlNode(uri);
    if (dom==null) {
      queue=null;
    } else {
      queue=new MediaQueue();
      int cnt=0;
      NodeList children=UpnpUtil.getNodesByTagName(dom,"outline");
      for(Node item :children) {
        MediaObject s=null;
        String text=item.getAttributeValue("text");
        String guide_id=item.getAttributeValue("guide_id");
        s=new MediaObject();
        s.setDownloadable(false);
        s.setTitle(text);
        s.setMetaData("CountryName",text);
        s.setMetaData("guide_id",guide_id);
        queue.add(s);
        cnt++;
      }
    }
    return queue;
  }
}
