/*
 * Wraps a UPnP media server device: it builds Browse, Search and UpdateObject actions, posts them
 * through the control point, turns the DIDL results into a MediaQueue and hands that queue to the
 * app's server list. Paged browsing and searching run on a BrowserFiller thread, while browse() on
 * the caller's thread decides which request to build and may first prompt for a search term. The
 * server's search capabilities are fetched once and cached in mSearchCapabilities, and
 * searchContainers() and constructQuery() read that cached string. For WAN devices,
 * private-network hosts in resource and album-art URLs are rewritten to the host of the device's
 * location URL.
 */
package com.dalravel.upnpctrl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import com.dalravel.upnputil.CyberDevice;
import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;
import com.dalravel.util.Util;

import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;

public class CyberServer extends CyberDevice implements UpnpDeviceIfc,ServerIfc {
	private static final String TAG = "CyberServer";
	private Silanoid mApp;
	private String mHost = "";
	private int mPort = 0;

	private String mSearchCapabilities = "";
	/**
	 * -1 means the capabilities have not been fetched, 0 means the server reported none, and 1
	 * means it reported some; it stays -1 after a failed action, so the next call retries.
	 */
	private int mSearchable = -1;
	
	/**
	 * True when the device's EXT value is "wan"; it turns on NMPR mode, the URL base and the
	 * rewriting of local IPs.
	 */
	private boolean mWan = false;
	/**
	 * -1 means not yet queried, 0 means no rating support and 2 means upnp:rating can be updated;
	 * the value is cached by getRateability().
	 */
	private int mRateability = -1;
	private SharedPreferences                mPrefs;

	CyberServer(Silanoid app,Device dev){
		super(dev,(CyberCtrlPoint)app.getUpnpCtrl());
		mApp = app;
		mWan = dev.getEXT().equals("wan");
		String locationURL = mDevice.getLocation();
		mHost = HTTP.getHost(locationURL);
		mPort = HTTP.getPort(locationURL);
		// For a WAN device, the URL base is set to the scheme, host and port of the location URL
		// so that relative URLs resolve against the reachable address.
		if (mWan) {
			dev.setNMPRMode(true);
			dev.setURLBase("http://"+mHost+":"+mPort);
			Log.v(TAG,"baseURL: "+dev.getURLBase());
		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);				
	}
	
	@Override
	public int deviceType(){
		return SERVER;
	}
	@Override
	public void release(){
		
	}
	@Override
	public boolean refresh(MediaObject obj){
		Log.v(TAG,"refresh "+obj.getTitle());
		Action act = getAction("Browse");
		setArgumentValue(act,"ObjectID",obj.getId());
		setArgumentValue(act,"BrowseFlag","BrowseMetadata");
		setArgumentValue(act,"Filter","*");
		setArgumentValue(act,"StartingIndex",new Integer(0).toString());
		setArgumentValue(act,"RequestedCount",new Integer(1).toString());
		setArgumentValue(act,"SortCriteria","");
		if (postControlAction(act)){
			String didl = getArgumentValue(act,"Result");
			MediaQueue queue = MediaObject.didl2queue(didl,this);
			if (queue.size()>0){
				if (mWan) replaceLocalIps(queue.get(0));
				obj.setMetaData(queue.get(0).getMetaData());
				return true;
			}
		}
		return false;
	}
	public boolean isSearchable(MediaObject obj){
		if (obj.getId().equals("0")){
			// The root is refreshed on a copy so that the caller's object keeps its own metadata
			// while the searchable attribute is read.
			obj = new MediaObject(obj);
			refresh(obj);
		}	
		String srch = obj.getMetaData("container@searchable");
		Log.v(TAG,"searchable: "+srch);
		return ((srch.equals("yes"))||(srch.equals("1")));
	}
	@Override
	public void browse(final MediaObject obj,final boolean level){
		final String id = obj.getId();
		Log.v(TAG,"browse "+id);
		final MediaQueue queue = new MediaQueue();
		if (id.equals("0")){ // Root container
			if(obj.getUpnpClass().equals(SEARCH_CONTAINER)){ 
				Log.v(TAG,"add search containers");
				mApp.setServerList(obj,searchContainers("0"),level);
				return;
			}
			// The Search entry goes into the queue before the filler appends the root's children,
			// so it is listed first.
			addSearch(queue,id);
		}
		if (obj.getUpnpClass().equals(SEARCH_CONTAINER)&&obj.getId().contains("%s")){
			mApp.edit(
					R.string.search,
					R.string.search_enter,
					MediaBrowser.searchTerm,
					new Silanoid.EditCallback(){
						@Override
						public void run(){
							MediaBrowser.searchTerm = mEditValue;
							MediaObject mobj = new MediaObject(obj);
							// The metadata key must keep the spelling "sil:searchCrteria" used in
							// searchContainers(), or the criteria come back missing.
							String query = constructQuery(mEditValue,obj.getId(),obj.getMetaData("sil:searchCrteria")); 
							mobj.setId(query);
							BrowserFiller filler = 
								new BrowserFiller(CyberServer.this,mobj,queue,level);
							filler.start();							
						}
					});
		}else
		if ((Silanoid.PRIVATE_MODE)&&(id.endsWith("%3Alike%3D"))){ 
			Log.v(TAG,"search");
			final String bid = id;
			String msg = "Enter Search Template (% matches any string)";
			mApp.edit("Search",msg,MediaBrowser.searchTerm,
					new Silanoid.EditCallback(){
				@Override
				public void run(){
					MediaBrowser.searchTerm = mEditValue;
					String sid = "%"+mEditValue+"%";
					// Encoded twice to match the doubly encoded form of the id, as in the "%2525"
					// inside the searchAlbum() ids.
					sid = UpnpUtil.urlencode(UpnpUtil.urlencode(sid));
					MediaObject mobj = new MediaObject(obj);
					mobj.setId(bid + sid);
					BrowserFiller filler = new BrowserFiller(CyberServer.this,mobj,queue,level);
					filler.start();
				}
			});
		}else{
			BrowserFiller filler = new BrowserFiller(this,obj,queue,level);
			filler.start();
		}		
	}
	static final String SEARCH_CONTAINER = "object.container.search";
	/**
	 * Each entry pairs the comma-separated properties matched against the server's capabilities
	 * with a query template whose %s receives the clause from constructQuery(); searchAlbum() and
	 * searchArtist() rely on the album and artist entries staying at indexes 0 and 1.
	 */
	static SearchPattern[] searchContainers = {
		new SearchPattern(
				"upnp:album",
				"(upnp:class derivedfrom \"object.container.album.musicAlbum\") and %s",
				R.string.albums_s),
		new SearchPattern(
				"upnp:artist",
				"(upnp:class derivedfrom \"object.container.person.musicArtist\") and %s",
				R.string.artists_s),  
		new SearchPattern(
				"dc:title",
				"(upnp:class derivedfrom \"object.item.audioItem\") and %s",
				R.string.songs_s),
		new SearchPattern(
				"dc:title",
				"(upnp:class derivedfrom \"object.item.videoItem\") and %s",
				R.string.videos_s),
		new SearchPattern(
				"upnp:genre",
				"(upnp:class derivedfrom \"object.container.genre.musicGenre\") and %s",
				R.string.genres_s),
 		new SearchPattern(
				"dc:title,upnp:artist,upnp:album",
				"(upnp:class derivedfrom \"object\") and %s",
				R.string.anything_s)
	};
    static class SearchPattern{
        String   criteria;
        String   pattern;
        int      title;
        SearchPattern(String crit,String pat,int title){
            criteria = crit;
            pattern = pat;
            this.title = title;
        }
    }
    /**
     * Fetches one page of up to Silanoid.requestedCount entries, beginning at the object's
     * starting index, on its own thread and delivers the page through mApp.setServerList.
     */
    class BrowserFiller extends Thread{
        private MediaObject mObj;
        private ServerIfc   mServer;
        private MediaQueue  mQueue;
        private boolean     mLevel;
        BrowserFiller(ServerIfc server,MediaObject obj,MediaQueue queue,boolean level){
            mObj = obj;
            mServer = server;
            mQueue = queue;
            mLevel = level;
        }
        @Override
        public void run(){
            int StartingIndex = mObj.getStartingIndex();
            Action act;
            if (mObj.getUpnpClass().equals(SEARCH_CONTAINER)){
                // search
                act = getAction("Search");
                // A search runs inside the container stored under sil:searchID and uses the object
                // id itself as the SearchCriteria string.
                setArgumentValue(act,"ContainerID",mObj.getMetaData("sil:searchID"));
                setArgumentValue(act,"SearchCriteria",mObj.getId());
                Log.v(TAG,"search for: '"+mObj.getId()+"'");
            }else{// browse
                act = getAction("Browse");
                setArgumentValue(act,"ObjectID",mObj.getId());
                setArgumentValue(act,"BrowseFlag","BrowseDirectChildren");
            }
            setArgumentValue(act,"Filter","*");
            setArgumentValue(act,"StartingIndex",(new Integer(StartingIndex)).toString());
            setArgumentValue(act,"RequestedCount",(new Integer(Silanoid.requestedCount)).toString());
            setArgumentValue(act,"SortCriteria","");
            mApp.showProgress("",mApp.getString(R.string.loading1,mObj.getTitle()));
            try{
                if (postControlAction(act)){
                    String didl = getArgumentValue(act,"Result");
                    int noRet = Util.toInt(getArgumentValue(act,"NumberReturned"));
                    int tMatch = Util.toInt(getArgumentValue(act,"TotalMatches"));
                    MediaObject more = null;
                    // Paging example: StartingIndex 0, NumberReturned 50 and TotalMatches 120 give
                    // a "more" object starting at 50 with a childCount of 70, since 0+50 < 120.
                    if ((noRet>0) && 
                            ((StartingIndex + noRet) < tMatch)){ // append more
                        more = new MediaObject(mObj);
                        more.setStartingIndex(StartingIndex+noRet);				
                        more.setMetaData("container@childCount",String.valueOf(tMatch - StartingIndex - noRet));
                    }
                    mQueue.ensureCapacity(noRet+2);
                    // The same "more" object is added here and again at the end, so the title set
                    // below shows in both places.
                    if (more!=null) mQueue.add(more);
                    mQueue.addAll(MediaObject.didl2queue(didl, mServer));
                    // The rewrite covers every entry in the queue, including a Search entry that
                    // was added earlier and the "more" object.
                    if (mWan) for (MediaObject obj:mQueue){
                        replaceLocalIps(obj);
                    }
                    if (more!=null){
                        // The label uses up to three characters of the last item's title; for
                        // "Zebra" it becomes the "more" string followed by " [Zeb...]".
                        String title = mQueue.lastElement().getTitle();
                        int titlelen = title.length();
                        if (titlelen>3) titlelen = 3;
                        title = mApp.getString(R.string.more)+" ["+title.substring(0,titlelen)+"...]";
                        more.setTitle(title);
                        mQueue.add(more);
                    }
                    System.gc();
                }
                // Runs even when the action fails, so the list then shows whatever the queue
                // already held, such as only the Search entry.
                mApp.setServerList(mObj,mQueue,mLevel);
            }catch (OutOfMemoryError e){
                // Memory exhaustion on a large result is reported as a status error instead of
                // ending the thread, and the progress dialog is still dismissed.
                error(new UPnPStatus(-2,"Not enough memory was available to complete the operation."));
            }catch (Exception e){
                error(new UPnPStatus(-2,e.toString()));
            }				
            mApp.dismissProgress();
        }
    }	
    @Override
    public boolean contextItemSelected(int menuItem, int position) {
        switch (menuItem) {
        
        case Silanoid.CTXT_PRESENT: 
            mApp.view(getPresentationURL()); 
            break;
            
        case Silanoid.CTXT_CLONE: 
            CyberWanServer.mediaObject(mApp, this, new CyberWanServer.CreateCallback());
            break;
            
        default: return false;
        }
        return true;
    }
    @Override
    public void createContextMenu(int position,ContextMenu menu){
        MediaObject obj = mApp.getServerItem(position);
        // Menu items are added only for device rows: presentation when the device has a
        // presentation URL, and clone only for a non-WAN device while the "wan" preference is on.
        if ((obj.getUpnpClass().startsWith("object.device"))) { // It's a device
            // Are we dealing with a WAN device? If so, add Clone (create StartURL screen) menu
            if (!getPresentationURL().equals(""))
                menu.add(0, Silanoid.CTXT_PRESENT, 0, R.string.presentation);
            if ((!mWan)&&(mPrefs.getBoolean("wan",false))) 
                menu.add(0,Silanoid.CTXT_CLONE,0,R.string.clone);
        }		
    }
	/**
	 * Queries the server only while mSearchable is still negative; a successful reply, even an
	 * empty one, is cached for all later calls.
	 */
	void getSearchCapabilities(){
		if (mSearchable < 0){
			Action act = getAction("GetSearchCapabilities");
			if (postControlAction(act)){
				mSearchCapabilities = getArgumentValue(act,"SearchCaps");
				Log.v(TAG,"SearchCapabilities: '"+mSearchCapabilities+"'");
				mSearchable = (mSearchCapabilities.equals(""))? 0: 1;
			}		
		}
	}
	/**
	 * Adds a Search entry with id "0" only when the server reported capabilities; its sil:searchID
	 * records the container the searches will run in.
	 */
	public void addSearch(MediaQueue queue,String id){
		getSearchCapabilities();
		if (!mSearchCapabilities.equals("")){
			MediaObject obj = new MediaObject();
			obj.setId("0");
			obj.setUpnpClass(SEARCH_CONTAINER);
			obj.setTitle(mApp.getString(R.string.search));
			obj.setDevice(this);
			obj.setMetaData("sil:searchID",id);
			queue.add(obj);
		}
	}
	@Override
	public boolean getCapability(int capability) {
		boolean ret = true;
		switch(capability){
		case PASSIVE_RATING:        ret = getRateability() > 0; break;
		case ACTIVE_RATING:         ret = getRateability() > 1; break;
		case ALBUM_SEARCH:          getSearchCapabilities(); 
        ret = isUpnpms() || mSearchCapabilities.equals("*") ||
        (intersect("upnp:class",mSearchCapabilities)&&intersect("upnp:album",mSearchCapabilities));
        break;
		case ARTIST_SEARCH:         getSearchCapabilities(); 
        ret = isUpnpms() || mSearchCapabilities.equals("*") ||
        (intersect("upnp:class",mSearchCapabilities)&&intersect("upnp:artist",mSearchCapabilities));
        break;
		default: ret = false;
		}
		return ret;
	}

	public boolean isUpnpms(){
		return mDevice.getModelName().equals("upnpms");
	}
	
	public int getRateability(){
		// The state variable is queried only once; if its value mentions upnp:rating, both rating
		// levels become available.
		if (mRateability<0){
			if (queryStateVariable("UpdateObjectProperties")
					.contains("upnp:rating"))
				mRateability = 2; 
			else 
				mRateability = 0;
		}
		return mRateability;
	}
	
	/**
	 * Rewrites the res and upnp:albumArtURI node values in place inside the object's metadata.
	 */
	protected void replaceLocalIps(MediaObject obj){
		NodeList nlst = UpnpUtil.getNodesByTagName(obj.getMetaData(),"res");
		for (Node nd:nlst){
			nd.setValue(replaceLocalIp(nd.getValue()));
		}
		nlst = UpnpUtil.getNodesByTagName(obj.getMetaData(),"upnp:albumArtURI");
		for (Node nd:nlst){
			nd.setValue(replaceLocalIp(nd.getValue()));
		}
	}

	/**
	 * True if any comma-separated part of a occurs as a substring of b; for example,
	 * "dc:title,upnp:artist" against "upnp:artist,upnp:genre" gives true.
	 */
	static boolean intersect(String a, String b){
		boolean ret = false;
		String[] aa = a.split(",");
		for (String s:aa){
			if (b.contains(s)){
				ret = true;
				break;
			}
		}
		return ret;
	}

	MediaQueue searchContainers(String id){
		MediaQueue queue = new MediaQueue();
		// When the capabilities neither equal "*" nor include upnp:class, the class restriction
		// cannot be searched, so each container's id becomes a bare "%s" and the query holds only
		// the text clause.
		boolean abort = (!this.mSearchCapabilities.equals("*")) && (!intersect("upnp:class",mSearchCapabilities));
		for (SearchPattern p : searchContainers){
			Log.v("CyberServer", "adding search: "+p.criteria);
			if (this.mSearchCapabilities.equals("*")||(intersect(p.criteria,mSearchCapabilities))) {
				Log.v("CyberServer", "added");
				MediaObject m = new MediaObject();
				m.setTitle(mApp.getString(p.title));
				m.setUpnpClass(SEARCH_CONTAINER);
				m.setId(abort ? "%s" : p.pattern);
				m.setDevice(this);
				m.setMetaData("sil:searchID",id);
				m.setMetaData("sil:searchCrteria",p.criteria);
				queue.add(m);
			}
		}
		return queue;
	}


    /**
     * Each space-separated word becomes a parenthesized OR of "contains" tests over the criteria
     * the server supports, the words are joined with "and", and the result replaces %s in constr.
     * With "*" capabilities, the words "red sky" and the criteria "dc:title,upnp:artist" give (
     * (dc:title contains "red") or (upnp:artist contains "red") ) and ( (dc:title contains "sky")
     * or (upnp:artist contains "sky") ). If no criterion is supported, a word yields "( )".
     */
    protected String constructQuery(String searchs,String constr,String crits){
        Log.v(TAG,"constructQuery("+searchs+","+constr+","+crits+")");
        String[] ss = searchs.split(" ");
        String[] aa = crits.split(",");
        String retStr = "";
        String nstr = "";
        boolean first = true;
        for (String s:ss){
            Log.v(TAG,"search: "+s);
            nstr = retStr + (first ? "(" : " and (");
            first = false;
            boolean nfirst = true;
            for (String c:aa){
                Log.v(TAG,"criterium: "+c);
                if (this.mSearchCapabilities.equals("*")
                    ||(mSearchCapabilities.contains(c))) {
                    // Backslashes are escaped before quotes so that the backslashes added for
                    // quotes are not doubled.
                    nstr += (nfirst ? " " : " or ") + "(" + c + " contains \"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
                    nfirst = false;
                }
            }
            nstr += " )";
            retStr = nstr;
        }		
        nstr = String.format(constr, nstr);
        Log.v(TAG,"search query: "+nstr);
        return nstr;
    }
    
	protected String replaceLocalIp(String s){
		Log.v(TAG,"original url "+s);
		int istart = s.indexOf("http://");
		if (istart>=0){
			int hostEnd = s.indexOf(":",istart+7);
			int slash = s.indexOf("/",istart+7);
			if ((slash>=0) || (hostEnd>=0)){
				if (slash<0) slash=hostEnd;
				if (hostEnd<0) hostEnd=slash;
				if (slash<hostEnd) hostEnd = slash;
				String origHost = s.substring(istart+7,hostEnd);
				boolean replace = false; //TODO this filter is not general enough
				if (origHost.startsWith("10.")||origHost.startsWith("192.168.")||origHost.startsWith("172.")) replace=true;
				if (replace){
					s = s.replace(origHost,mHost);
					Log.v(TAG,"replaced url "+s);
				}
			}
		}
		return s;
	}
	
	@Override
	public boolean setRating(MediaObject obj,String tag){
		return updateObject(obj,"upnp:rating",tag);
	}
	
	/**
	 * Sends the current and new values as single-tag fragments; for a rating going from 3 to 5
	 * these are <upnp:rating>3</upnp:rating> and <upnp:rating>5</upnp:rating>.
	 */
	protected boolean updateObject(MediaObject obj,String tagName,String value){
		String oldv = obj.getMetaData(tagName);
		String oldt = "<"+tagName+">"+oldv+"</"+tagName+">";
		String newt = "<"+tagName+">"+value+"</"+tagName+">";
		Action act = getAction("UpdateObject");
		setArgumentValue(act,"ObjectID",obj.getId());
		setArgumentValue(act,"CurrentTagValue",oldt);
		setArgumentValue(act,"NewTagValue",newt);
		setArgumentValue(act,"SortCriteria","");
		return postControlAction(act);

	}
    @Override
	protected void error(UPnPStatus err){
    	super.error(err);
    }
    @Override
	protected void error(UPnPStatus stat, UPnPStatus err){
    	super.error(stat,err);
    	err.getDescription();

	}
    @Override
	public MediaQueue requestPlaylist() {
		return null;
	}
    /**
     * For the upnpms model, spaces become % wildcards and the name is encoded twice into a
     * like-filter browse id. Other servers get a Search query built from the album pattern in the
     * root container. The resulting id holds no "%s", so browse() sends it straight to a
     * BrowserFiller.
     */
    public void searchAlbum(String name){
        MediaObject m = new MediaObject();
        m.setDevice(this);
        m.setTitle(name);
        if (isUpnpms()){
            String bid = "type%3Dalbum%26object%3Alike%3Dia%2525%26album%3Alike%3D";
            String sid = name.replace(" ", "%");
            sid = UpnpUtil.urlencode(UpnpUtil.urlencode(sid));
            m.setUpnpClass("object.container");
            m.setId(bid+sid);
        }else{
            SearchPattern p = searchContainers[0];
            String query = constructQuery(name, p.pattern, p.criteria); 
            m.setId(query);
            m.setUpnpClass(SEARCH_CONTAINER);
            m.setMetaData("sil:searchID","0");
        }
        browse(m,true);
    }
    /**
     * Works like searchAlbum(), but uses the artist filter for upnpms and the artist pattern at
     * index 1 for other servers.
     */
    public void searchArtist(String name){
        MediaObject m = new MediaObject();
        m.setDevice(this);
        m.setTitle(name);
        if (isUpnpms()){
            String bid = "type%3Dartist%26object%3Alike%3Dia%2525%26artist%3Alike%3D";
            String sid = name.replace(" ", "%");
            sid = UpnpUtil.urlencode(UpnpUtil.urlencode(sid));
            m.setUpnpClass("object.container");
            m.setId(bid+sid);
        }else{
            SearchPattern p = searchContainers[1];
            String query = constructQuery(name, p.pattern, p.criteria); 
            m.setId(query);
            m.setUpnpClass(SEARCH_CONTAINER);
            m.setMetaData("sil:searchID","0");
        }
        browse(m,true);
    }
}
