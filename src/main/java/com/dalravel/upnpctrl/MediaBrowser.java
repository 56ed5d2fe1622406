/*
 * Drives the browse list: a ListView shows a queue of MediaObjects through a ServerlistAdapter,
 * clicking a container descends into it, and going back climbs a stack of Parent entries held in
 * the spinner's adapter. Index 0 of that stack is the level now shown and the bottom entry is the
 * root built by the constructor; each entry keeps the list's scroll position and, when the history
 * cache preference is on, the adapter it showed, so going back can skip a new browse. Contents
 * arrive through setMediaObjectQueue, which pushes a level when asked. A three-state check mode,
 * saved in preferences, controls check buttons and the marks that getPlaylist filters on. cd and
 * setMediaObjectQueue use mList and mBackButton, which setupGui assigns, so setupGui must run
 * first.
 */
package com.dalravel.upnpctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalravel.util.BitmapCache;
import com.dalravel.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class MediaBrowser implements AdapterView.OnItemClickListener
{
    private static final String                   TAG = "MediaBrowser";
    static String searchTerm = "";
    private ListView                              mList;
    private LinearLayout                          mLogo_linear;
    private Spinner                               mSpinner;
    /**
     * Stack of levels, newest at index 0; cd pops it and setMediaObjectQueue pushes onto it.
     */
    private ArrayAdapter<Parent>                  mParents;
    private int                                   mCheck = 0; // cycles 0..2; 0 hides the check buttons, 2 leaves items unmarked
    private Silanoid                              mApp;
    private SharedPreferences                     mPrefs;
    private ServerlistAdapter                     mAdapter;
    private ImageButton                           mBackButton,mHomeButton;
    /**
     * Server list shown at the root level; setServerList replaces it and cd falls back to it when
     * the chosen object has no server.
     */
    private MediaQueue                            mServers;

    /**
     * Servers built by reflection in enableServer; the boolean is the enabled value used when no
     * preference has been stored yet.
     */
    private static final ServerDefault []  serverClassName = {
	new ServerDefault ("com.dalravel.upnpctrl.LocalMediaServer",      true),
	new ServerDefault ("com.dalravel.upnpctrl.TuneInRadio",           true),
	new ServerDefault ("com.dalravel.upnpctrl.PlaylistServer",        true),
	new ServerDefault ("com.dalravel.upnpctrl.Mp3TunesServer",        true),
    };


    /**
     * For each listed class it reads the public static ENABLED field as a preference key and UDN
     * as the device id, then creates the server through its static create(Silanoid) when enabled
     * but not yet present, or removes the device when disabled but present; an exception for one
     * class is logged and the loop moves to the next.
     */
    void enableServer()
    {
	for (ServerDefault serverDflt : serverClassName) {
	    try {

		Class<?>            server = Class.forName(serverDflt.className);
		if(serverDflt.className == "com.dalravel.upnpctrl.AUPEO" && Silanoid.VERSON_11){
			mApp.toast(R.string.aupeo_hide);
			return;
		}
		Field               enabledField = server.getField("ENABLED");
		Field               udnField = server.getField("UDN");
		Method              createMethod = server.getMethod("create", Silanoid.class);
		String              enabledPref = (String)enabledField.get(null);
		String              udn = (String)udnField.get(null);
		boolean             enabled = mPrefs.getBoolean(enabledPref, serverDflt.enabled);
		boolean             exists = mApp.isCreatedDevice(udn);

		if (enabled && !exists)
		    mApp.addServer((MediaObject)createMethod.invoke(null, mApp));
		else if (!enabled && exists)
		    mApp.removeDevice(udn);
	    } catch (Exception e) {
		Log.e(TAG, "invoke error: " + serverDflt.className, e);
	    }
	}
    }


    /**
     * Seeds the stack with a titled root entry at scroll (0,0), which is the level cd returns to
     * when going all the way back.
     */
    MediaBrowser(Silanoid app)
    {
	mApp = app;
	mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	mAdapter = new ServerlistAdapter(mApp);
	mServers = new MediaQueue();

	mParents = new ArrayAdapter<Parent>(mApp, R.layout.spinner_item);
	mParents.setDropDownViewResource(R.layout.spinner_dropdown_item);	
	MediaObject    base = new MediaObject();
	base.setDevice(null);
	base.setTitle(mApp.getString(R.string.server));
	mParents.insert(new Parent(base, new Point(0, 0)), 0);
	// Restores the check mode saved by flipCheck, 1 when none is stored.
	mCheck = mPrefs.getInt("server_check", 1);
    }


    protected void setupGui()
    {
	System.out.println("MediaBrowser setupGui");
	// setupGui can run more than once, so the old list is unregistered from context menus before
	// the view is looked up again.
	if (mList != null) {
	    mApp.unregisterForContextMenu(mList);
	    getPosition(mList);
	}


	// reset gui
	mList         = (ListView)    mApp.findViewById(R.id.serverlist);
	mBackButton   = (ImageButton) mApp.findViewById(R.id.media_back);
	mBackButton.setOnClickListener(mApp);
	// Hidden at first; cd shows it on descending and hides it again once only the root remains.
	mBackButton.setVisibility(View.INVISIBLE);
	mHomeButton   = (ImageButton) mApp.findViewById(R.id.browser_home_back);
	mHomeButton.setOnClickListener(mApp);
	mList.setAdapter(mAdapter);
	mList.setOnItemClickListener(this);
	mApp.registerForContextMenu(mList);
    }


    /**
     * Marks follow the check mode (mode 2 leaves them unmarked). The visible list is replaced only
     * at the root, so a new server list arriving while inside a server leaves that view as it is.
     */
    public void setServerList(MediaQueue list)
    {
	Log.v(TAG, "setServerList :" + list.toString());
	for (MediaObject obj : list)
	    obj.setMark(mCheck != 2);

	mServers = list;
    if(mParents.getCount() <= 1)
    {
    	setMediaObjectQueue(mServers);
    }
    }


    public void removeItem(int idx)
    {
	ServerlistAdapter   adapter = mAdapter;
	adapter.remove(adapter.getItem(idx));
    }


    /**
     * An empty queue only shows a toast, leaving list and stack unchanged. With level true the
     * current scroll is saved into the head and a new entry with null position is pushed, so the
     * setPosition below does nothing and the new list starts at the top; e.g. stack [root] becomes
     * [album, root]. With level false the head keeps its saved position and it is restored.
     */
    public void setMediaObjectQueue(MediaObject mo, MediaQueue queue, boolean level)
    {
    if (queue.size() == 0) {
        mApp.toast(R.string.nocontent_msg);
    }else{
	if (level) {
	    mParents.getItem(0).position = getPosition(mList);
	    mParents.insert(new Parent(mo, null), 0);
	}
	setMediaObjectQueue(queue);
	    if(mPrefs.getBoolean("historycache", false))
	        mParents.getItem(0).adapter = mAdapter;
	setPosition(mList, mParents.getItem(0).position);
	mApp.showScreen(0);
	}
    }


    /**
     * Replacing mAdapter matters: getItem, getPlaylist and the click handlers all read the current
     * adapter.
     */
    private void setMediaObjectQueue(MediaQueue queue)
    {	
	for (int i=0 ; i<queue.size() ; i++)
	    queue.get(i).setMark(mCheck != 2);
	mAdapter = new ServerlistAdapter(mApp, queue);
	mList.setAdapter(mAdapter);
    }


    /**
     * A non-negative idx descends into that row of the current list; a negative idx goes back -idx
     * levels. cd itself never pushes a level, it passes newLevel to the server's browse. Example:
     * stack [b, a, root] with cd(-2) pops b and a, hides the back button and shows the root.
     */
    public boolean cd(int idx)
    {

	boolean                 result = false;
	MediaObject             mo = null;
	ServerlistAdapter       cache = null, adapter;
	Point                   p;
	boolean                 newLevel = (idx >= 0);
	System.out.println("---------------> CD  MediaBrowser idx:"+idx);
	System.out.println("----> newLevel :"+newLevel);
	if (idx >= 0) {
	    mBackButton.setVisibility(View.VISIBLE);
	    adapter = mAdapter;
	    mo = adapter.getItem(idx);
	}
	else {
	System.out.println("---------------> CD  idx < 0");

	    for (int i=0 ; i<mParents.getCount() ; i++) {
		p = mParents.getItem(i).position;
		Log.v(TAG, "parent (" + i + "): " + mParents.getItem(i).parent.getId() + "  " + (p == null ? "null" : p.x + "," + p.y));
	    }

	    // Pops at most down to the root; if more levels were asked for than exist, idx stays
	    // negative and false is returned with the list unchanged.
	    while (idx < 0 && mParents.getCount() > 1) {
		idx++;
		mParents.remove(mParents.getItem(0));
	    }
	    if (mParents.getCount() == 1)
		mBackButton.setVisibility(View.INVISIBLE);
	    if (idx < 0)
		return result;
	    mo = mParents.getItem(0).parent;
	    // Only set on the way back, so descending always calls browse.
	    cache = mParents.getItem(0).adapter;
	}

	if (mo != null) {
	    ServerIfc server = mo.getServer();
	    // An object without a server, such as the root entry, shows the server list again.
	    if (server == null) {
		  System.out.println("--- CD-> server 11");
		setMediaObjectQueue(mServers);
		result = true;
	    } else {
		  System.out.println("--- CD-> server 22");
		// A cached adapter is shown directly with its saved scroll, without browsing the server
		// again.
		if (cache != null) {
		   System.out.println("--- CD-> server 221");
		    mAdapter = cache;
		    mList.setAdapter(mAdapter);
		    setPosition(mList, mParents.getItem(0).position);
		    result = true;
		} else {
		  System.out.println("--- CD-> server 222");
		    mo.getServer().browse(mo, newLevel);
		    result = true;
		}
	    }
	}
	System.out.println("--- CD --> "+mo.getTitle());
	return result;
    }


    /**
     * Downloads the marked items one after another on the calling thread, skipping objects that
     * are not downloadable.
     */
    public void download()
    {
	MediaQueue      queue = getPlaylist();
	if (queue.isEmpty())
	    mApp.toast(R.string.noitems);
	else {
	    Semaphore	    sema = new Semaphore(1);
	    for (MediaObject obj : queue) {
		if (obj.isDownloadable()) {
		    try {
		        sema.acquire();
		        (new Download(mApp, obj)).downloadUrl();
		        sema.release();
		    } catch (InterruptedException ie) { }
		}
	    }
	}
    }


    /**
     * A position outside the adapter yields a blank MediaObject instead of an exception.
     */
    public MediaObject getItem(int position)
    {
    MediaObject  mo;
	try {
	    mo = mAdapter.getItem(position);
	} catch (Exception  e) {
	    mo = new MediaObject();
	}
	return mo;
    }


    /**
     * Takes every non-container row (UPnP class under object.item.), whatever its mark.
     */
    public MediaQueue getAllPlaylist()
    {
	MediaQueue      queue = new MediaQueue();
	Log.v(TAG, "adapter of size: " + mAdapter.getCount());
	for (int i=0 ; i<mAdapter.getCount() ; i++) {
	    MediaObject    mo = mAdapter.getItem(i);
	    if (mo.getUpnpClass().startsWith("object.item."))
		queue.add(mo);
	}
	Log.v(TAG, "generated playlist of size: " + queue.size());

	return queue;
    }


    /**
     * Like getAllPlaylist, but keeps only marked items, so in check mode 2 it is empty until items
     * are marked.
     */
    public MediaQueue getPlaylist()
    {
	MediaQueue      queue = new MediaQueue();
	Log.v(TAG, "adapter of size: " + mAdapter.getCount());
	for (int i=0 ; i<mAdapter.getCount() ; i++) {
	    MediaObject    mo = mAdapter.getItem(i);
	    if (mo.getUpnpClass().startsWith("object.item."))
		if (mo.getMark())
		    queue.add(mo);
	}
	Log.v(TAG, "generated playlist of size: " + queue.size());

	return queue;
    }


    /**
     * Cycles 0, 1, 2, 0 and commits the value so the constructor restores it; e.g. 1 becomes 2 and
     * unmarks every row, 2 becomes 0 and marks them again while getView hides the check buttons.
     */
    public void flipCheck()
    {
	mCheck = (mCheck + 1) % 3;
	SharedPreferences.Editor  ed = mPrefs.edit();
	ed.putInt("server_check", mCheck);
	ed.commit();
	for (int i=0 ; i<mAdapter.getCount() ; i++)
	    mAdapter.getItem(i).setMark(mCheck != 2);
	mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
    System.out.println("----- onclick position: "+position+" id: "+id);
	MediaObject	mo = mAdapter.getItem(position);

	// Items play directly; anything else is treated as a container and opened.
	if (mo.getUpnpClass().startsWith("object.item."))
	    mApp.playItem(mo);
	else
	    cd(position);
    }


    public void createContextMenu(int position, ContextMenu menu)
    {
	Log.v(TAG, "position: " + position);

	MediaObject	mo = mAdapter.getItem(position);
	DeviceIfc	device = mo.getDevice();
	// Download is offered only for items; the owning device then adds its own entries.
	if (mo.getUpnpClass().startsWith("object.item."))
	    menu.add(0, Silanoid.CTXT_DOWNLD, 0, R.string.download);

	if (device != null)
	    device.createContextMenu(position, menu);

    }


    /**
     * Returns false for ids it does not know so the caller can handle them elsewhere; two known
     * ids are accepted but do nothing here.
     */
    public boolean contextItemSelected(int item, int position)
    {
	System.out.println("AUPEO ============== contextItemSelected :"+item+", position :"+position);
	boolean                 result = true;

	switch (item) {
	    case Silanoid.CTXT_PLAY:     // play
		mApp.playItem(mAdapter.getItem(position));
		break;
	    case Silanoid.CTXT_ADD:     // add to server controller's queue
		mApp.addServerItem(mAdapter.getItem(position));
		break;
	    case Silanoid.CTXT_DOWNLD:
		mApp.download(mAdapter.getItem(position));
		break;
	    case Silanoid.CTXT_PLAY_ALL:    // play container
		mApp.playContainer(mAdapter.getItem(position));
		break;
	    case Silanoid.CTXT_ADD_ALL:    // add container to server controller's queue
		mApp.addServerItems();
		break;
	    case Silanoid.CTXT_ADD_BOOKMARKS_AUPEO:
		break;
	    case Silanoid.CTXT_ADD_BOOKMARKS_TUNEIN:    // add item to bookmarks
		mApp.addBookmarksByTuneIn(mAdapter.getItem(position));
		break;
	    case Silanoid.CTXT_DELETE_BOOKMARKS_TUNEIN:    // Delete item from bookmarks
		mApp.deleteBookmarksByTuneIn(mAdapter.getItem(position));
		break;
	    case Silanoid.CTXT_REPORT_STREAM:
		break;
	    default:
		result = false;
	}

	return result;
    }


    /**
     * x is the adapter position of the first visible row and y the pixel top of that row's view (0
     * when the list has no children), the pair setPosition hands to setSelectionFromTop.
     */
    private Point getPosition(ListView list)
    {
	int     x;
	int     y;

	x = list.getFirstVisiblePosition();
	View    v = list.getChildAt(0);
	y = (v == null ? 0 : v.getTop());

	return new Point(x, y);
    }


    private void setPosition(ListView list, Point position)
    {
	if (position != null)
	    list.setSelectionFromTop(position.x, position.y);
    }


    /**
     * One stack level; toString gives the title the spinner shows.
     */
    class Parent
    {
	MediaObject			    parent;
	Point				        position;
	ServerlistAdapter               adapter;

	Parent(MediaObject m, Point p)
	{
	    parent = m;
	    position = p;
	    adapter = null;
	}


	@Override
	public String toString()
	{
	    return parent.getTitle();
	}
    }


    class ServerlistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener
    {
	public ServerlistAdapter(Context context, MediaQueue items) {
	    super(context, 0, items);
	}


	public ServerlistAdapter(Context context) {
	    super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View                    v = convertView;
	    MediaObject		    mo = new MediaObject();
	    int                     layout;

	    mo = getItem(position);
	    boolean		    isItem = mo.getUpnpClass().startsWith("object.item.");

	    if (isItem)
		layout = R.layout.media_item_server;
	    else
		layout = R.layout.media_container_server;
	    // A recycled view is reused only when its id equals the layout needed for this row;
	    // otherwise a new one is inflated.
	    if ((v == null) || (v.getId() != layout)) {
		LayoutInflater vi = (LayoutInflater)mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(layout, null);
	    }

	    TextView        pt = (TextView)v.findViewById(R.id.pl_title);
	    TextView        pa = (TextView)v.findViewById(R.id.pl_artist);
	    TextView        px = (TextView)v.findViewById(R.id.pl_extra);
	    ImageView       icon = (ImageView)v.findViewById(R.id.pl_icon);

	        	
	    if (pt != null) {
		pt.setText(mo.getTitle());
	    }

	    if (pa != null){
		pa.setText(isItem ? mo.getPerformerArtist() : mo.getAlbumArtist());
            	}

	    // Album art is drawn only when the aarton preference is on (default true); the folder
	    // drawable is the fallback image.
	    if ((icon != null) && mPrefs.getBoolean("aarton", true )) {
		Drawable    dflt = null;


		try {
			dflt = mApp.getResources().getDrawable(R.drawable.folder);		
		} catch (Exception e) {
    	
    			System.out.println("dflt is error :"+dflt);
 		}

		    String             albumArtURI;
		    albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
		    BitmapCache.fillView(mApp, icon, albumArtURI, dflt, false, MediaObjectType.iconNames);
	    }

	    if (layout == R.layout.media_item_server) {
		if (px != null){
		    px.setText(mo.getDuration());
		}
		ImageButton     b = (ImageButton)v.findViewById(R.id.pl_check);
		// In modes 1 and 2 the check button opens the renderer dialog for the row's object; in
		// mode 0 it is removed from the layout.
		if (mCheck > 0) {
		    b.setTag(mo);
		    b.setOnClickListener(this);
		}
        else
            {
                b.setVisibility(View.GONE);
            }
	    } 
	    else {
		if (px != null) {
		    String    childCount = mo.getMetaData("container@childCount");
		    // The child count appears in parentheses only when the container's metadata has one.
		    if ( ! childCount.equals("") )
			px.setText("(" + childCount + ")");
		}
	    }

	    // Odd and even rows get alternating backgrounds.
	    if(position%2==1){
	    	v.setBackgroundResource(R.drawable.dlna02_list_bg2y);
	    }else{
	    	v.setBackgroundResource(R.drawable.dlna02_list_bg1y);
	    }
	    return v;
	}


	public void onClick(View v)
	{
		System.out.println("---------- MediaBrowser onclick :"+v.getId());

	    if (v instanceof ImageButton){
		Log.v(TAG, "ImageButton clicked inner: " + ((MediaObject)(v.getTag())).getTitle());
		MediaObject mo=(MediaObject)(v.getTag());
		
		// The dialog gets a new MediaObject built from the tagged one rather than the adapter's
		// own instance.
		MediaObject obj = new MediaObject(mo);

		mApp.newRendererDialog(obj);
		}else System.out.println("--!!!-------- MediaBrowser onclick :"+v.getId());
    
	}
    }


    public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
	    Log.v(TAG, "spinner selected position: " + pos);
	    // Spinner entry pos lies pos levels below the current one, so it goes back that far;
	    // position 0 is the current level and is ignored.
	    if (pos > 0)
		cd(-pos);
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
    }

    public void onNothingSelected(AdapterView parent)
    {

    }

    /**
     * Pairs a server class name with its default enabled state.
     */
    private static class ServerDefault
    {
	String                      className;
	boolean                     enabled;

	ServerDefault(String name, boolean dflt)
	{
	    className = name;
	    enabled = dflt;
	}
    }
}
