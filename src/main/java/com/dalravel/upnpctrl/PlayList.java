/*
 * Manages the play queue shown in a drag-and-drop list: a main PlaylistAdapter holds MediaObject
 * entries, a RendererAdapter holds the items the list shows by default, and a map keyed by
 * renderer UDN holds separate per-renderer queues. The constructor only builds adapters and reads
 * preferences, so setupGui must run before any method that touches mList or mTitle. Edits to the
 * main adapter end with mApp.onPlaylistChanged() so the app can react. toggleSort swaps which
 * adapter the list shows and attaches or detaches the drag, drop and remove callbacks. Playlists
 * persist as XML in private app files through XmlPlaylist, and the checkbox mode is kept in shared
 * preferences.
 */
package com.dalravel.upnpctrl;

import android.app.AlertDialog;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalravel.util.BitmapCache;
import com.dalravel.util.DnDListView;
import com.dalravel.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Acts as the list's item-click listener and, while sort mode is on, also as its drag, drop and
 * remove listener.
 */
public class PlayList implements AdapterView.OnItemClickListener, DnDListView.DragListener, DnDListView.DropListener,
		DnDListView.RemoveListener {
	public static final String EXT = ".didl";
	private static final String PLAYLIST = ".playlist";
	private static final String TAG = "PlayList";
	/**
	 * Per-renderer queues keyed by renderer UDN; an entry is created on the first
	 * addItem(renderer, item) for that UDN and read back by getPlaylist(renderer).
	 */
	private Map<String, PlaylistAdapter> mPlaylistAdapterMap = new HashMap<String, PlaylistAdapter>();
	
	private Silanoid mApp;
	private PlaylistAdapter mPlaylistAdapter;
	public RendererAdapter mRendererAdapter;
	private DnDListView mList;
	private ListView mTestList;	
	private TextView mTitle;	
	private ImageView mMainIcon;	
	private SharedPreferences mPrefs;
	/**
	 * Checkbox mode, cycled 0, 1, 2 by flipCheck: checkboxes show in modes 1 and 2, and new items
	 * are added marked in modes 0 and 1 and unmarked in mode 2.
	 */
	private int mCheck = 0;
	/**
	 * True while the list shows the main playlist with drag handles and with this object wired as
	 * drag, drop and remove listener.
	 */
	private boolean mSort = false;
	private Map<String, RendererAdapter> mRendererAdapterMap = new HashMap<String, RendererAdapter>();

 
  /**
   * No views are touched here; mCheck is restored from the "playlist_check" preference, defaulting
   * to 0.
   */
  PlayList(Silanoid app) {
    mApp = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);   
    mPlaylistAdapter = new PlaylistAdapter(mApp, R.id.pl_title);
    mRendererAdapter = new RendererAdapter(mApp);
		mCheck = mPrefs.getInt("playlist_check", 0);
  }
  
  /**
   * May run again after the layout is recreated: the old list's context menu registration is
   * dropped and its scroll position captured, so it can be restored on the new list view.
   */
  protected void setupGui() {
    Point position = null;
    
    if (mList != null) {
      mApp.unregisterForContextMenu(mList);
      position = getPosition(mList);
    }
  
    mList = (DnDListView)mApp.findViewById(R.id.playlist);
    mTitle = (TextView)mApp.findViewById(R.id.player_title);

		mList.setOnItemClickListener ( this ) ;
    mApp.registerForContextMenu(mList);

    mList.setDragId(R.id.dragger);
     mList.setAdapter(mRendererAdapter);

		mList.setRemoveMode(1);
    setPosition(mList, position);
 
    // Listeners are re-attached only in sort mode, matching the state toggleSort left behind.
    if (mSort) {
      mList.setDragListener(this);
      mList.setDropListener(this);
      mList.setRemoveListener(this);
    }
  }
  
  /**
   * Replaces the renderer adapter's content with the queue's items in order.
   */
  public void setRendererList(MediaQueue list) {
		mRendererAdapter.clear();
		for (int i = 0 ; i < list.size() ; i++) {
			mRendererAdapter.add(list.get(i));
		}
  }
  
  public void playListNotifyChanged() {
	  mList.setAdapter(mRendererAdapter);
  }
  
  /**
   * Names come out in the renderer map's iteration order, the same order getRendererCurrents uses,
   * so index k in both arrays refers to the same renderer as long as the map does not change
   * between the two calls. A skipped null entry leaves the last slot null.
   */
  public String[] getRendererNames() {
	  System.out.println("test2 test2 test2");
	  Player p = mApp.getPlayer();	  
	  String [] friendlyName = new String[p.getRendererMap().size()];
	  Iterator it = p.getRendererMap().entrySet().iterator();
	  int count = 0;
	  while (it.hasNext()) {
		  Map.Entry<String, RendererIfc> entry = (Entry<String, RendererIfc>) it.next();
		  if (entry == null) {
			  continue;
		  }
		  friendlyName[count] = entry.getValue().getFriendlyName();
		  count++;
	  }
	  return friendlyName;
  }
  
/**
 * Each slot holds what getRendererMapCurrent returns for that renderer; getView compares these
 * values with row positions to find which rows are playing.
 */
public int[] getRendererCurrents() {
	System.out.println("test1 test1 test1");
	Player p = mApp.getPlayer();
	int [] current = new int[p.getRendererMap().size()];
	Map<String, Integer> currentMap = new HashMap<String, Integer>();
	int count = 0;
	Iterator it = p.getRendererMap().entrySet().iterator();
	while (it.hasNext()) {
		Map.Entry<String, RendererIfc> entry = (Entry<String, RendererIfc>) it.next();
		if (entry == null) {
			continue;
		}
		current[count] = p.getRendererMapCurrent(entry.getValue());
		count++;
	}
	return current;
}

  /**
   * Clears the playing flag and renderer name and UDN on the old index, then flags the new one.
   * Returns newCurrent, or -1 when it is out of range or no renderer is set. Example: with 3
   * items, changeCurrent(1, 5) clears item 1, refreshes the list and returns -1.
   */
  protected int changeCurrent(int oldCurrent, int newCurrent) {
		int length = mPlaylistAdapter.getCount();

		if (oldCurrent >= 0 && oldCurrent < length) {
    	mPlaylistAdapter.getItem(oldCurrent).setPlaying(false);
    	mPlaylistAdapter.getItem(oldCurrent).setPlayingRendererName("");
    	mPlaylistAdapter.getItem(oldCurrent).setPlayingRendererUDN("");
		}

		if (newCurrent >= 0 && newCurrent < length) {
    	mPlaylistAdapter.getItem(newCurrent).setPlaying(true);
			mPlaylistAdapter.notifyDataSetChanged();
			Player player = mApp.getPlayer();
			// The renderer's name and UDN are stored on the item so rows can show which renderer
			// plays it.
			if (player != null && player.getRenderer() != null) {
    	mPlaylistAdapter.getItem(newCurrent).setPlayingRendererName(player.getRenderer().getFriendlyName());
    	mPlaylistAdapter.getItem(newCurrent).setPlayingRendererUDN(player.getRenderer().getUDN());
				scrollTo(newCurrent);
			} else {
				newCurrent = -1;
			}
		} else {
			mPlaylistAdapter.notifyDataSetChanged();
			newCurrent = -1;
		}
    return newCurrent;
  }

  @Override
  public void onDrag(int from, int to) {
    Log.v(TAG, "onDrag " + from + " -> " + to);
  }

  /**
   * The move is remove-then-insert, so to is an index in the shortened list. Example: [A, B, C]
   * with from 0 and to 2 gives [B, C] and then [B, C, A].
   */
  @Override
  public void onDrop(int from, int to) {
    Log.v(TAG, "onDrop " + from + " -> " + to);
    if (from != to) {
      MediaObject obj = mPlaylistAdapter.getItem(from);
      mPlaylistAdapter.remove(obj);
      mPlaylistAdapter.insert(obj, to);
    }
    mPlaylistAdapter.notifyDataSetChanged();
    mApp.onPlaylistChanged();
  }
  
  @Override
  public void onRemove(int which) {
    Log.v(TAG, "onRemove " + which);
    mPlaylistAdapter.remove(mPlaylistAdapter.getItem(which));
    mPlaylistAdapter.notifyDataSetChanged();
    mApp.onPlaylistChanged();
  }

  
  /**
   * Each item is copied, so the adapter holds its own objects, and its mark follows mCheck. Items
   * with a saved playback position are passed to setBookmark, and the app is notified once after
   * the loop.
   */
  public void addPlaylist(MediaQueue playlist) {
    for (MediaObject item : playlist) {
      MediaObject obj = new MediaObject(item);
			obj.setMark(mCheck != 2);
      mPlaylistAdapter.add(obj);
			if (item.hasLastPlaybackPosition()) {
    		mApp.setBookmark(item);
			}

    }
    mApp.onPlaylistChanged();
  }

  /**
   * Like addPlaylist, but leaves each copy's mark as copied.
   */
  public void addAllPlaylist(MediaQueue playlist) {
    for (MediaObject item : playlist) {
      MediaObject obj = new MediaObject(item);
      mPlaylistAdapter.add(obj);
			if (item.hasLastPlaybackPosition()) {
    		mApp.setBookmark(item);
			}

    }
    mApp.onPlaylistChanged();
  }
  
  public void showRendererTop() {
  	mList.setAdapter(mRendererAdapter);
  }
  


	/**
	 * A negative position means going back to the renderer list; in sync mode the user is asked
	 * first through a dialog handled by mApp.buttonClick. Any other position selects the renderer
	 * behind that item. Example: with 3 items, cd(3) passes the bounds test, getItem(3) throws,
	 * and the catch returns false.
	 */
	public boolean cd(int position) {
	  
	  
	  System.out.println("PlayList ===> CD : " + position);
	  if (position < 0) {
			if(mApp.isSync()) {
	  		AlertDialog alertDlg = 
	  			new AlertDialog.Builder(mApp).setTitle(mApp.getString(R.string.break_multi_play))
	  			.setPositiveButton("Apply", mApp.buttonClick)
	  			.setNegativeButton("Cancel", mApp.buttonClick)
	  			.create();
	  		alertDlg.show();
	  		return true;
	  	  } else {
	  		  mList.setAdapter(mRendererAdapter);
	  	  }
	  } else if (position > mRendererAdapter.getCount()) {
	    	return false;
	  } else {
	    	try {
	    		MediaObject mo = mRendererAdapter.getItem(position);
	    		mApp.setRenderer((RendererIfc)mo.getDevice(), false, true);
	       }
	       catch (Exception e) { 
	          return false; 
	       }   	   
	  }

		return true;
	}

  /**
   * A null renderer resets the view through cd(-1) and shows the default title; in sync mode the
   * title is "Multi Zones" instead of the renderer's name.
   */
  public void setRenderer(RendererIfc renderer) {
		if(renderer == null) {
			cd(-1);
			mTitle.setText(R.string.renderer);
		} else {
			if(mApp.isSync()) {
				mTitle.setText("Multi Zones");
			} else {
				mTitle.setText(renderer.getFriendlyName());
			}
		}
  }
  
  /**
   * The item's device adds its own entries first; play, refresh and delete are added only for UPnP
   * classes starting "object.item.", with download and edit depending on the object's flags.
   */
  public void createContextMenu(int position, ContextMenu menu) {
     MediaObject mo = mRendererAdapter.getItem(position);
     mo.getDevice().createContextMenu(position, menu);
     if (mo.getUpnpClass().startsWith("object.item.")) {
       menu.add(0, Silanoid.CTXT_PLAY, 0, R.string.play);
       if (mo.isDownloadable()) {
	  		 menu.add(0, Silanoid.CTXT_DOWNLD, 0, R.string.download);
	     }
				if (mo.getEditable()) {
	  			menu.add(0, Silanoid.CTXT_EDIT, 0, R.string.edit);
				}
       menu.add(0, Silanoid.CTXT_REFRESH, 0, R.string.refresh);
       menu.add(0, Silanoid.CTXT_DELETE, 0, R.string.delete);
      }
  }
  
  /**
   * Returns false for every selection, so no menu item is consumed here.
   */
  public boolean contextItemSelected(int groupId, int position) {
     return false;
  }
  

  public void clearPlaylist() {
		mPlaylistAdapter.clear();
    mApp.onPlaylistChanged();
	}
  
  public void removeFromPlaylist() {
    // Each pass decrements and then increments i, so index 0 is removed each time until the
    // adapter is empty.
    for (int i = 0; mPlaylistAdapter.getCount() > 0; i--) {
      mPlaylistAdapter.remove(mPlaylistAdapter.getItem(i));
      i++;
    }
    mApp.onPlaylistChanged();
  }
  
  /**
   * Shuffles a snapshot, then rebuilds through addPlaylist, so the items are copied again,
   * re-marked by mCheck and the app is notified.
   */
  public void shufflePlaylist() {
    MediaQueue playlist = getPlaylist();
    MediaQueue.shuffle(playlist);
    mPlaylistAdapter.clear();
    addPlaylist(playlist);
  }
  
  /**
   * Same copy, mark and bookmark steps as addPlaylist, for one item.
   */
  public void addItem(MediaObject onemedia) {
    Log.v(TAG, "addItem");
    MediaObject obj = new MediaObject(onemedia);
    obj.setMark(mCheck != 2);
    mPlaylistAdapter.add(obj);
		if (onemedia.hasLastPlaybackPosition()) {
    	mApp.setBookmark(onemedia);
		}
    mApp.onPlaylistChanged();
  }
  /**
   * Adds a copy to that renderer's queue, creating the queue on first use; no mark is set on the
   * copy.
   */
  public void addItem(RendererIfc renderer, MediaObject onemedia) {
      System.out.println("---- addItem getFriendlyName:" + renderer.getFriendlyName());
      System.out.println("---- addItem getUDN:" + renderer.getUDN());
	        String uuid = renderer.getUDN();
	        MediaObject obj = new MediaObject(onemedia);
	        
	        PlaylistAdapter temp = mPlaylistAdapterMap.get(uuid);
	        if (temp == null) {
	        	temp = new PlaylistAdapter(mApp, R.id.pl_title);
	        }
	        temp.add(obj);
	        mPlaylistAdapterMap.put(uuid, temp);   

	        if (onemedia.hasLastPlaybackPosition()) {
	            mApp.setBookmark(onemedia);
			}
		   mApp.onPlaylistChanged();
  }
  
 
  
  /**
   * Returns a new queue holding the adapter's own objects in list order.
   */
  public MediaQueue getPlaylist() {
    MediaQueue playlist = new MediaQueue();

    for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
      playlist.add(mPlaylistAdapter.getItem(i));
    }
    return playlist;
  }
  
  /**
   * Returns an empty queue when no queue exists for the renderer's UDN.
   */
  public MediaQueue getPlaylist(RendererIfc renderer) {
      MediaQueue playlist = new MediaQueue();
	        String uuid = renderer.getUDN();
	        PlaylistAdapter temp = mPlaylistAdapterMap.get(uuid);
	        if (temp == null) {
	                System.out.println("---- getPlaylist is null, uuid:" + uuid);
	        } else {
	            for (int i = 0; i < temp.getCount(); i++) {
	            	playlist.add(temp.getItem(i));
	            }
	            
	    }
	        return playlist;
  }
    
  /**
   * Returns null for any index outside the adapter.
   */
  public MediaObject getPlaylistItem(int position) {
    return position >= 0 && position < mPlaylistAdapter.getCount() ? mPlaylistAdapter.getItem(position) : null;
  }
  
  public MediaObject getPlaylistItem(RendererIfc renderer, int position) {
	  System.out.println("---------- getPlaylistItem  idx:" + position);
      String uuid = renderer.getUDN();
      PlaylistAdapter temp = mPlaylistAdapterMap.get(uuid);
      
      return position >= 0 && position < mPlaylistAdapter.getCount() ? mPlaylistAdapter.getItem(position) : null;
  }
  
  public int getPlaylistSize() {
    return mPlaylistAdapter.getCount();
  }
  
  public void removeItem(int position) {
    mPlaylistAdapter.remove(mPlaylistAdapter.getItem(position));
    mApp.onPlaylistChanged();
  }
  
  public void replacePlaylist(MediaQueue playlist) {
    Log.v(TAG, "setPlaylist");
    clearPlaylist();
    addPlaylist(playlist);
  }
  
  /**
   * Reads the default playlist file, ".playlist" plus EXT.
   */
  public void readPlaylist() {
    readPlaylist(PLAYLIST);
  }
  
  /**
   * On success the whole main playlist is replaced; a missing file or read error leaves it
   * unchanged without telling the user.
   */
  public void readPlaylist(String playlistName) {
    FileInputStream fin;
    try {
      String fullName = playlistName + EXT;
      fin = mApp.openFileInput(fullName);
      MediaQueue playlist = XmlPlaylist.read(fin);
      replacePlaylist(playlist);
      fin.close();
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e) {
    }
  }
  
  /**
   * Prompts for a name, starting from the app's default; on confirmation the name becomes the new
   * default and the playlist is saved with EXT appended.
   */
  public void saveAs() {
    Log.v(TAG, "save as");
    mApp.edit(mApp.getString(R.string.save_playlist), mApp.getString(R.string.save_as), mApp.getDefaultPlaylistName(),
        new Silanoid.EditCallback () {
          @Override
          public void run () {
            mApp.setDefaultPlaylistName(mEditValue);
            savePlaylist(mEditValue + EXT);
          }
        });
  }
  
  /**
   * playlistName must already include its extension. Only non-transient items are written, and
   * removeLastPlaybackPosition is called on the adapter's own objects, so the live entries lose
   * their saved positions too. The current bookmark is created before writing and cleared only
   * after a successful save.
   */
  public void savePlaylist(String playlistName) {
    FileOutputStream fos = null;
    try {
      fos = mApp.openFileOutput(playlistName, Context.MODE_PRIVATE);
      
      MediaQueue playlist = new MediaQueue();
      for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
        MediaObject obj = mPlaylistAdapter.getItem(i);
        if (!obj.getTransient()) {
          obj.removeLastPlaybackPosition();
          playlist.add(obj);
        }
      }
			
			mApp.createCurrentBookmark();

      XmlPlaylist.write(playlist, fos);
      fos.close();
    }
    catch (IOException e) {
      // Not saved: the stream is closed, the user is told, and the bookmark is kept.
      try { if (fos != null) fos.close(); } catch (IOException e2) {}
      mApp.toast(R.string.exception1, e.getMessage());
      return;
    }
		mApp.setBookmark(null);
  }

  public void savePlaylist() {
	  System.out.println(" savePlaylist  AAAAAAAAAAAAAAAAAAAAAAA");
    savePlaylist(PLAYLIST + EXT);
  }
  
	/**
	 * Advances the mode, for example 2 becomes 0, persists it with a synchronous commit, and
	 * re-marks every item to match.
	 */
	public void flipCheck() {
		mCheck = (mCheck + 1) % 3;
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("playlist_check", mCheck);
		ed.commit();
    for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
      mPlaylistAdapter.getItem(i).setMark(mCheck != 2);
    }
    mPlaylistAdapter.notifyDataSetChanged();
	}

  /**
   * Waits 10 seconds on a background thread, then asks the server; an interrupt during the wait
   * abandons the request.
   */
  public void requestPlaylist(ServerIfc server) {
    if (server != null) {
      Thread thread = new Thread (new Runnable () {
        @Override
        public void run () {
          try {
            Thread.sleep(10000);
          }
          catch (Exception e) {
            return;
          }
          MediaQueue playlist = server.requestPlaylist();
          if (playlist != null && playlist.size() > 0) {
            // A non-empty result is appended on the UI thread, where adapter changes and
            // onPlaylistChanged must run.
            mApp.runOnUiThread(new Runnable () {
              @Override
              public void run () {
                addPlaylist(playlist);
              }
            });
          }
        }
      });
      thread.start();
    }
  }
  
  /**
   * Sort mode shows the main playlist with the drag, drop and remove callbacks attached; leaving
   * it detaches them and shows the renderer adapter again.
   */
  public void toggleSort() {
    if (mSort) {
      mList.setDragListener(null);
      mList.setDropListener(null);
      mList.setRemoveListener(null);      
    }
    else {
      mList.setDragListener(this);
      mList.setDropListener(this);
      mList.setRemoveListener(this);      
    }
    mSort = !mSort;
    mPlaylistAdapter.notifyDataSetChanged();
    mList.setAdapter(mSort ? mPlaylistAdapter : mRendererAdapter);
  }	
  

  
  /**
   * Builds the rows of the main playlist and keeps item marks in step with their checkboxes.
   */
  class PlaylistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener {
    
    public PlaylistAdapter(Context context, int textViewResourceId, ArrayList<MediaObject> items) {
      super(context, textViewResourceId, items);
    }
    
    public PlaylistAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
    }

    /**
     * Both renderer arrays are rebuilt on every call, so each row reflects the renderer state at
     * the moment it is drawn.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // current playlist index and friendly name of every renderer, in the same order
      int currents[] = getRendererCurrents(); 
      String names[] = getRendererNames(); 
		
      View v = convertView;
     
      MediaObject obj = getItem(position);
      
      if (obj != null) {
        String upnpClass = obj.getUpnpClass();
        int resource = R.layout.media_container_playlist;
        if (upnpClass.startsWith("object.item.")) {
          resource = R.layout.media_item_playlist;
        }
        // A recycled view is reused only when its id equals the layout id wanted; otherwise a
        // fresh one is inflated.
        if (v == null || v.getId() != resource) {
          LayoutInflater vi = (LayoutInflater)mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(resource, null);
        }
        else {
          Log.v(TAG, "reused item");
        }
        
        TextView pt = (TextView)v.findViewById(R.id.pl_title);
        TextView pa = (TextView)v.findViewById(R.id.pl_artist);	
        TextView px = (TextView)v.findViewById(R.id.pl_extra);
        ImageView icon = (ImageView)v.findViewById(R.id.pl_icon);
        if (pt != null) {
          pt.setText(obj.getTitle());
        }
        if (pa != null) {
          String text = obj.getPerformerArtist(); 
          // When an item has no performer, its album is shown instead, except for classes ending
          // in "Broadcast".
          if (text.equals("") && !upnpClass.endsWith("Broadcast")) {
            text = obj.getAlbum();
          } 
          pa.setText(text);
        }
				// Album art loads only while the "aarton" preference is on, which it is by
				// default; the type's default icon is passed in as the fallback.
				if (icon != null && mPrefs.getBoolean("aarton", true)) {
					Drawable dflt = mApp.getResources().getDrawable(MediaObjectType.getDefaultIcon(obj));
					String uri = MediaAlbumArt.getAlbumArtURI(obj, MediaAlbumArt.ICON);
					BitmapCache.fillView(mApp, icon,  uri, dflt, true, MediaObjectType.iconNames);
				}
        if (resource == R.layout.media_item_playlist) {
          // Sequenced items are disabled, and the check further down keeps their drag handle
          // hidden.
          if (obj.getSequenced()) {
            v.setEnabled(false);
          }
					// The tag carries the object so onClick can update its mark.
					if (mCheck > 0) {
  					CheckBox b = (CheckBox)v.findViewById(R.id.pl_check);
						b.setChecked(obj.getMark());
						b.setTag(obj);
						b.setOnClickListener(this);
						b.setVisibility(View.VISIBLE);
					}
						
					int count = 0;
					boolean playing = false;
					boolean setMulti=false;
			        // Finds the first renderer whose current index equals this row; count is then
			        // that renderer's slot in names.
			        for (int m : currents) {
			        	if(position == m) {
			        		playing = true;
			        		break;
			        	}
			        	count++;
			        }
			        
			        // Only neighbouring entries are compared: currents {2, 2, 5} sets setMulti,
			        // while {2, 5, 2} does not.
			        int countCheck = Integer.MIN_VALUE;
			        for(int n : currents) {
			        	if (n == countCheck) {
			        		setMulti = true;
			        		break;
			        	}
			        	countCheck = n;
			        }
			           		      
					if (playing == true) {
          			ImageView p = (ImageView)v.findViewById(R.id.playing);
          			p.setVisibility(View.VISIBLE);
              		if (px != null) { 
              			px.setVisibility(View.VISIBLE);
              			// The label shows "Multi.." in sync mode with a shared index; otherwise it
              			// shows at most five characters of the renderer's name, so "Living Room"
              			// becomes "Livin..".
              			if(setMulti && mApp.isSync()) {	
               				px.setText("Multi..");   
              			} else {
              				String name = names[count];
              				int len = name.length();
              				if (len > 5)
              					len = 5;     
              				px.setText(name.substring(0,len)+"..");
              			}
          			}
        			} else {
          				ImageView p = (ImageView)v.findViewById(R.id.playing);
          				p.setVisibility(View.GONE);
          				if (px != null) {          					
							px.setVisibility(View.GONE);
                        }
        			}
					
					
					// The drag handle appears only in sort mode and never on sequenced items.
					if (mSort && !obj.getSequenced()) {
						ImageView dragger = (ImageView)v.findViewById(R.id.dragger);
						dragger.setVisibility(View.VISIBLE);
					}
				}
			}
      return v;
    }
    
    /**
     * Copies the checkbox state onto the tagged object's mark.
     */
    @Override
    public void onClick(View view) {
      if (view instanceof CheckBox) {
        Log.v(TAG, "checkbox clicked inner: " + ((MediaObject)view.getTag()).getTitle());
        MediaObject obj = (MediaObject)view.getTag();
        obj.setMark(((CheckBox)view).isChecked());
      }
    }
  }
  
  /**
   * At each index three tests are tried in turn: equals, identity, then equal ids; the first index
   * passing any of them wins. A null argument or no match gives -1.
   */
  public int getCurrentIdx(MediaObject obj) {
    if (obj != null) {
      for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
        if (mPlaylistAdapter.getItem(i).equals(obj)) {
          Log.v(TAG, "object equals position " + i);
          return i;
        }
        if (mPlaylistAdapter.getItem(i) == obj) {
          Log.v(TAG, "object == position " + i);
          return i;
        }
        if (obj.getId().equals(mPlaylistAdapter.getItem(i).getId())) {
          Log.v(TAG, "object with id " + obj.getId() + " equals position " + i);
          return i;
        }
      }
      Log.v(TAG, "object not found");
      return -1;
    }
    else {
      Log.v(TAG, "object is null");
      return -1;
    }
  }
  
  /**
   * Returns the first item flagged as playing, or -1 if none is.
   */
  public int getPlayingIdx() {
    for (int i = 0; i < mPlaylistAdapter.getCount(); i++) {
      if (mPlaylistAdapter.getItem(i).getPlaying()) {
        return i;
      }
    }
    return -1;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	System.out.println("--- 111 onclick position: " + position + " id: " + id ) ;
  }
  

  /**
   * x is the first visible index and y the top pixel offset of its row, 0 when the list has no
   * children; setPosition feeds both to setSelectionFromTop.
   */
  private Point getPosition(ListView lv) {
    int position0 = lv.getFirstVisiblePosition();
    View v = lv.getChildAt(0);
    int position1 = v != null ? v.getTop() : 0;
    return new Point(position0, position1);
  }
  
  private void setPosition(ListView lv, Point position) {
    if (position != null) {
      lv.setSelectionFromTop(position.x, position.y);
    }
  }

	/**
	 * Scrolls only when the index is off screen, placing that row 100 pixels below the top.
	 */
	public void scrollTo(int idx) {
		if (idx >= 0 && idx < mPlaylistAdapter.getCount()) {
			if (idx < mList.getFirstVisiblePosition() || idx > mList.getLastVisiblePosition()) {
				Log.v(TAG, "setSelectionFromTop " + idx);
				mList.setSelectionFromTop(idx, 100);
			}
		}
	}
	
	public void hideMainIcon() {
		System.out.println("----- hideMainIcon");
		// no layout holds a main icon, so mMainIcon stays null
		if (mMainIcon != null) mMainIcon.setVisibility(View.INVISIBLE);
	}
}
