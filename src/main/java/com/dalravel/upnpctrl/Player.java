/*
 * Controls playback of a playlist on a chosen UPnP media renderer, and keeps a separate playlist
 * and state for each other renderer. The active renderer's state lives in plain fields such as
 * mCurrent, mTransportState and mDuration. On a renderer switch, setControlRendererMap copies
 * those fields into maps keyed by the renderer's UDN, and getRemoteRendererData copies them back.
 * Renderer events reach onRendererEvent and are handled on the UI thread, where a STOPPED state
 * moves on to the next item unless the stop was asked for here (FORCED_STOP). Worker threads wait
 * on the transport state before sending data sources, and a DisplayUpdater thread asks the
 * renderer for its position at intervals while playing.
 */
package com.dalravel.upnpctrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Apply;
import com.dalravel.util.BitmapCache;
import com.dalravel.util.DnDListView;
import com.dalravel.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;

/**
 * Acts as the click and long-click listener for the player buttons that setupGui wires up, and as
 * a seek bar listener.
 */
public class Player implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Poll period of DisplayUpdater in ms. While the activity is paused the renderer is asked only
	 * every four periods (20000 ms), unless the supervised preference is set.
	 */
	private static final int UPDATER_INTERVAL = 5000;

	/**
	 * Reads the refresh preference once, so later changes to it are not seen by this instance.
	 * Starts with no renderer and an empty playlist adapter, which showRendererPlaylist later
	 * replaces with a per-renderer one.
	 */
	Player(Silanoid app){
		mApp = app;
		mMoi = new MediaObjectInfo(app);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mRandom = new Random();
		mRefresh = mPrefs.getBoolean("refresh", false);
		mRenderer = null;
		mPlaylistAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
	}

	/**
	 * Binds the activity's views to this player and starts a new DisplayUpdater. The old updater
	 * is interrupted first, so repeated calls leave only one polling thread.
	 */
	protected void setupGui(){
		if (mUpdater != null){
			mUpdater.interrupt();
			mUpdater = null;
		}

		int[] imageButtons = { R.id.rating, R.id.next_btn, R.id.play_btn,
				R.id.previous_btn, R.id.stop_btn, R.id.album_art, R.id.repeat, R.id.sub1,
				R.id.tunein_love, R.id.tunein_report, R.id.add_all,
				R.id.shuffle2, R.id.add2, R.id.replace2, R.id.love, R.id.ban,
				R.id.renderer_btn};

		for (int id : imageButtons){
			// A view that is not an ImageButton throws on the cast and is skipped by the empty
			// catch; ids with no view are skipped by the null check.
			try{
				ImageButton btn = (ImageButton) mApp.findViewById(id);
				if (btn != null){
					btn.setOnClickListener(this);
					btn.setOnLongClickListener(this);
				}
			}
			catch (Exception e){}
		}

		mTuneinlayout = (LinearLayout)mApp.findViewById(R.id.tunein_layout);
		mAlbumArt = (ImageButton) mApp.findViewById(R.id.album_art);

		mAlbumArtPadding = 0;
		mMime = (TextView)mApp.findViewById(R.id.mime);
		mPause = (ImageButton) mApp.findViewById(R.id.pause_btn);
		mStop = (ImageButton) mApp.findViewById(R.id.stop_btn);
		mPlay = (ImageButton) mApp.findViewById(R.id.play_btn);
		mRating = (ImageButton) mApp.findViewById(R.id.rating);
		mRepeat = (ImageButton) mApp.findViewById(R.id.repeat);		

		mHomeBack = (ImageButton)mApp.findViewById(R.id.player_home_back);
		mHomeBack.setOnClickListener(mApp);
		mPlayListEdit = (ImageButton)mApp.findViewById(R.id.player_edit_btn);
		mPlayListEdit.setOnClickListener(mApp);
		mPlaylistSwitch = (ImageButton)mApp.findViewById(R.id.player_playlist_btn);
		mPlaylistSwitch.setOnClickListener(mApp);		
		
		mPlayList = (DnDListView)mApp.findViewById(R.id.player_playlist);
		mPlayList.setDragId(R.id.dragger);
		mPlayList.setRemoveMode(1);
		
		// Outside edit mode a tap plays that row. In edit mode it removes the row, unless that row
		// is the one marked playing.
		mPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				System.out.println("--- mEditMode is :"+mEditMode);
				if (mEditMode == false) play(position);				
				else {
					if (getPlayingIdx() == position){
						mApp.toast("The song playing, cannot be removed.", false);
					} else {
						removeItem(position);						
					}
				}
			}
		});

		// Returning false leaves the long click unconsumed.
		mPlayList.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				System.out.println("--- onLongClick v:"+v.getTag());
				return false;
			}
		});
		
		mTuneinReport = (ImageButton)mApp.findViewById(R.id.tunein_report);
		
		mPlayerLayout = (LinearLayout)mApp.findViewById(R.id.playerLayout);
		mPlaylistLayout = (RelativeLayout)mApp.findViewById(R.id.relativeLayout2);
		
		mRendererTitle = (TextView)mApp.findViewById(R.id.top_title);
		mSongTitle = (TextView)mApp.findViewById(R.id.artist_title);
		mTitle = (TextView)mApp.findViewById(R.id.title);

		// Repeat mode persists in the repeat_state preference, and its value 0, 1 or 2 doubles as
		// the image level.
		mRepeatState = mPrefs.getInt("repeat_state", Player.NOREPEAT);
		mRepeat.setImageLevel(mRepeatState);

		// The bar runs 0..1000, ten steps per volume unit, so volume 60 shows as 600.
		mVSB = (SeekBar)mApp.findViewById(R.id.volume_seekbar);
		mVSB.setMax(1000);
		// Uses the renderer's remote volume when it reports one (zero or more), else its local
		// volume. Without a renderer the bar starts at 60.
		if (mRenderer != null){
			if (mRenderer.getRemoteVolume() >= 0){
				mVVolume = this.getRemoteVolume();
			}
			else mVVolume = mRenderer.getVolume();
		}
		else mVVolume = 60;
		mVSB.setProgress(mVVolume * 10);
		mVSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mProgress = progress / 10;
				controlVolumeSeekbar(mProgress);				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setRemoteVolume(mProgress);	
				controlVolumeSeekbar(mProgress);				
			}			
		});
		mVSB.setProgressDrawable(mApp.getResources().getDrawable(R.drawable.volume_seek_progress));
		mVSB.setThumb(mApp.getResources().getDrawable(R.drawable.volume_seek_thumb));
		
		if (mRepeat2 != null) mRepeat2.setImageLevel(mRepeatState);

		updatePlayState();

		// Restores the item display after the views were bound again.
		if (mCurrentItem != null) updateGui(mCurrentItem);

		mUpdater = new DisplayUpdater();
		mUpdater.start();
	}
	
	/**
	 * Toggles between the player view and the playlist view, judged by whether the player layout
	 * is shown. Going to the playlist rebinds the adapter so the list shows the current renderer's
	 * items.
	 */
	public void switchPlaylist(){
		boolean show = mPlayerLayout.isShown();
		System.out.println("-- switchPlaylist mPlayerLayout :"+show);
		if (show){
			mHomeBack.setVisibility(View.GONE);
			mPlayListEdit.setVisibility(View.VISIBLE);
			this.mPlayList.setAdapter(mPlaylistAdapter);
			mPlayerLayout.setVisibility(View.GONE);
			mPlaylistLayout.setVisibility(View.VISIBLE);	
		} else {
			updateGui();
			mHomeBack.setVisibility(View.VISIBLE);
			mPlayListEdit.setVisibility(View.GONE);
			mPlayerLayout.setVisibility(View.VISIBLE);
			mPlaylistLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops polling, releases the info helper and unsubscribes every registered renderer. Only the
	 * renderer map is emptied; the other per-renderer maps keep their entries.
	 */
	public void release(){
		if (mUpdater != null){
			mUpdater.interrupt();
			mUpdater = null;
		}

		if (mMoi != null){
			mMoi.release();
			mMoi = null;
		}
		
		for (Map.Entry<String, RendererIfc> entry : mRendererMap.entrySet()) {
			entry.getValue().unsubscribe();
		}
		mRendererMap.clear();
	}

	/**
	 * In sync mode the command goes to every renderer in mRendererMap, which includes the active
	 * one if it is registered. Otherwise it goes only to the active renderer.
	 */
	public void execute(String func){
		if (mApp.isSync()){
			for (Map.Entry<String, RendererIfc> entry : mRendererMap.entrySet()) {
				Apply.apply(entry.getValue(), func);	
			}			
		} else {
			Apply.apply(mRenderer, func);			
		}
	}

	public void execute(RendererIfc r, String func){
		Apply.apply(r, func);
	}

	/**
	 * Builds the cover menu from the actions that apply to the current item: info, web info, album
	 * and artist search when the server has ALBUM_SEARCH, and raw data in PRIVATE_MODE. One option
	 * runs at once; several show a chooser. Does nothing without a current item.
	 */
	public void clickCover(){
		final Vector<Integer> ops = new Vector<Integer>();
		Vector<String> titles = new Vector<String>();
		if (mCurrentItem != null){
			ops.add(Silanoid.CTXT_INFO);
			titles.add(mApp.getString(R.string.info));
			ops.add(Silanoid.CTXT_WEBINFO);
			titles.add(mApp.getString(R.string.webinfo));
			ServerIfc server = mApp.getServer(mCurrentItem);
			if (server != null){
				if (server.getCapability(ServerIfc.ALBUM_SEARCH)){
					ops.add(Silanoid.CTXT_SALBUM);
					titles.add(mApp.getString(R.string.browse_album));
				}
			}
			if (server != null){
				if (server.getCapability(ServerIfc.ALBUM_SEARCH)){
					ops.add(Silanoid.CTXT_SARTIST);
					titles.add(mApp.getString(R.string.browse_artist));
				}
			}
			if (Silanoid.PRIVATE_MODE) {
				ops.add(Silanoid.CTXT_RAW);
				titles.add(mApp.getString(R.string.raw));
			}
			if (ops.size() == 0) return;
			if (ops.size() == 1){
				clickCover(ops.get(0));
			}
			else {
				CharSequence[] items = new CharSequence[titles.size()];
				for (int i = 0; i < items.length; ++i) items[i] = titles.get(i);
				AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
				builder.setCancelable(true);
				// The dialog's item index matches the order in which ops and titles were filled,
				// so ops.get(item) gives the chosen action.
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						clickCover(ops.get(item));
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Runs one cover action by its CTXT code; unknown codes do nothing.
	 */
	public void clickCover(int op){
		ServerIfc server = null;
		switch (op){
		case Silanoid.CTXT_INFO:
			mApp.infoDialog(mCurrentItem, false);
			break;
		case Silanoid.CTXT_RAW:
			// Loads the big album art to record its real size before showing the raw dialog; a 500
			// by 500 image gives res@resolution "500x500".
			Bitmap tmp = BitmapCache.getImageBitmap(MediaAlbumArt.getAlbumArtURI(mCurrentItem, MediaAlbumArt.BIG), false);
			mCurrentItem.setMetaData("res@resolution", String.valueOf(tmp.getWidth())+"x"+tmp.getHeight());
			mApp.infoDialog(mCurrentItem, true);
			break;
		case Silanoid.CTXT_WEBINFO:
			if (mCurrentItem != null){
				MusicInfo mi = new MusicInfo(mApp);
				mi.artistInfo(mCurrentItem.getPerformerArtist());
			}
			break;
		case Silanoid.CTXT_SALBUM:
			if (mCurrentItem != null){
				server = mApp.getServer(mCurrentItem);
			}
			Log.v(TAG, "server "+server+" album: "+mCurrentItem.getAlbum());
			Apply.apply(server, "searchAlbum", mCurrentItem.getAlbum());
			break;
		case Silanoid.CTXT_SARTIST:
			if (mCurrentItem != null){
				server = mApp.getServer(mCurrentItem);
			}
			// Searches by the first performer only: "A, B; C" splits on commas and semicolons, and
			// the search is for "A".
			String artists[] = mCurrentItem.getPerformerArtist().split("[,;]");
			if (artists.length != 0){
				String performer = artists[0];
				Apply.apply(server, "searchArtist", performer);
			}
			break;
		}
	}

	/**
	 * Returns -1 without a renderer; callers treat a negative value as no volume.
	 */
	public int getRemoteVolume(){
		return mRenderer == null ? -1 : mRenderer.getRemoteVolume(); 
	}

	public void setRemoteVolume(int vol){
		if (mRenderer == null) return;
		mRenderer.setRemoteVolume(vol);
		Log.v(TAG, "setRemoteVolume: => vol="+vol);
	}

	public int getVolume(){
		return mRenderer == null ? -1 : mRenderer.getVolume();
	}

	/**
	 * Same call as setRemoteVolume, without the log line.
	 */
	public void setVolume(int vol){
		if (mRenderer == null) return;
		mRenderer.setRemoteVolume(vol);
	}

	/**
	 * Stores the last known position on the current item, in the UPnP time format that
	 * UpnpUtil.ms2upnp produces.
	 */
	public void createCurrentBookmark(){
		if (mCurrentItem != null){
			mCurrentItem.setLastPlaybackPosition(UpnpUtil.ms2upnp(mCurrentPosition));
		}
	}

	public RendererIfc getRenderer(){
		return mRenderer;
	}

	/**
	 * Only PLAYING counts; PAUSED_PLAYBACK and TRANSITIONING do not.
	 */
	public boolean isPlaying(){
		return mRenderer != null && mTransportState.equals(PLAYING);
	}

	/**
	 * Reads r's state from the per-renderer maps, so r must have an entry in mTransportStateMap.
	 */
	public boolean isPlaying(RendererIfc r){
		System.out.println("---> isPlaying name  :"+r.getFriendlyName());
		System.out.println("---> isPlaying state :"+mTransportStateMap.get(r.getUDN()));
		return mRendererMap.get(r.getUDN()) != null && mTransportStateMap.get(r.getUDN()).equals(PLAYING);
	}

	/**
	 * Applies DIDL metadata sent by the renderer. With no current item, the parsed object becomes
	 * current. For an audioBroadcast, a new object built from the current item takes the new title
	 * and artist. Other classes are only logged.
	 */
	private void mergeMetaData(final String didl){
		Log.v(TAG, "mergeMetaData "+didl);
		MediaObject obj = new MediaObject(didl);
		if (mCurrentItem == null) {
			mCurrentItem = obj;
			Log.v(TAG, "update Title: "+mCurrentItem.getTitle());
			updateGui(mCurrentItem);
		}
		else if (obj.getUpnpClass().equals("object.item.audioItem.audioBroadcast")){
			mCurrentItem = new MediaObject(mCurrentItem);
			Log.v(TAG, "oci: "+mCurrentItem.getMetaData().toString());
			String title = obj.getTitle();
			String artist = obj.getPerformerArtist();
			mCurrentItem.setTitle(title);
			mCurrentItem.setArtist(artist);
			Log.v(TAG, "nci: "+mCurrentItem.getMetaData().toString());
			Log.v(TAG, "update Title: "+mCurrentItem.getTitle());
			updateGui(mCurrentItem);
		}
		else {
			Log.v(TAG, "noMergeMetaData: "+obj.getUpnpClass());
		}
	}
	
	/**
	 * Moves on for the active renderer. The index comes from next_idx(mRenderer, ...), which wraps
	 * at the end whatever the repeat mode; next_idx(mCurrent) is only logged.
	 */
	public void next(){
		System.out.println("Player next -------------------------- :"+this.next_idx(mCurrent));
		removeActiveBookmark();
		play(this.next_idx(mRenderer, mCurrent));
		Log.v(TAG, "  next == "+this.next_idx(mCurrent));
	}

	/**
	 * Moves on for a registered renderer that is not the active one; r must have an entry in
	 * mCurrentMap.
	 */
	public void next(RendererIfc r){
		if (r == null) return;
		System.out.println("Player renderer next --:"+r.getFriendlyName());
		int c = mCurrentMap.get(r.getUDN()).intValue();
		System.out.println("Player renderer next == current :"+c);
		play(r, this.next_idx(r, c));	
		mApp.playListNotify();
	}
	
	/**
	 * Returns the index after current under the repeat mode, or -1 when there is none. With 5
	 * items and current 4, NOREPEAT gives -1, REPEAT wraps to 0 and REPEAT1 repeats 4. A current
	 * of -1 under NOREPEAT gives 0.
	 */
	private int next_idx(int current){
		System.out.println("Player ==== next_idx:"+current);
		int next = -1;
		switch (mRepeatState){
		case NOREPEAT:
			if (current < (mApp.getPlaylistSize() - 1)) next = current + 1;
			break;
		case REPEAT:
			next = current >= (mApp.getPlaylistSize() - 1) ? 0 : current + 1;
			break;
		case REPEAT1:
			next = current;
			break;
		}		
		return next;
	}
	
	/**
	 * Always wraps: with 5 items, 4 gives 0 and 2 gives 3. A renderer with no stored playlist has
	 * size 0, so any current of -1 or more gives 0.
	 */
	private int next_idx(RendererIfc r, int current){
		System.out.println("Player ==== 111 next_idx:"+current);
		return current >= (getPlaylistSize(r) - 1) ? 0 : current + 1;				
	}

	/**
	 * Dispatches clicks from the buttons wired in setupGui; ids without a case are only logged.
	 */
	public void onClick(View view) {
		System.out.println("Player onclick :"+view.getId());
		switch (view.getId()) {
		case R.id.search_devs:
			if (mApp.mCtrlPoint != null){
				mApp.mCtrlPoint.search();
			}
			break;
		case R.id.stop_btn: stop(); break;
		case R.id.play_btn: play(); break;
		case R.id.next_btn: next(); break;
		case R.id.previous_btn: previous(); break;
		case R.id.stop: stop(); break;
		case R.id.sub1: mApp.removePlayerItems(); break;
		case R.id.replace2: mApp.replaceServerItems(); break;
		case R.id.add_all: mApp.addAllServerItems(); break;
		case R.id.shuffle2: mApp.shuffle(); break;
		case R.id.add2: mApp.addServerItems(); break;
		case R.id.album_art: clickCover(); break;
		case R.id.repeat: {
			// Cycles NOREPEAT, REPEAT, REPEAT1 and back to NOREPEAT. It updates the icons, queues
			// the gapless next item again for the new mode, and persists the choice.
			mRepeatState = (mRepeatState + 1) % 3;
			mRepeat.setImageLevel(mRepeatState);
			if (mRepeat2 != null) mRepeat2.setImageLevel(mRepeatState);
			setNext(mCurrent);
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("repeat_state", mRepeatState).commit();
			break;
		}
		case R.id.rating: {
			// The rating dialog opens only when the item's server has ACTIVE_RATING.
			if (mCurrentItem != null) {
				ServerIfc server = mApp.getServer(mCurrentItem);
				if (server != null && server.getCapability(ServerIfc.ACTIVE_RATING)) {
					ratingDialog(mCurrentItem);
				}
			}
			break;
		}
		default:
			Log.v(TAG, "unknown click");
		}
	}

	/**
	 * Returns true for handled ids so no click follows. A long click on album art is consumed with
	 * no action.
	 */
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.play: case R.id.pause: Silanoid.execute(this, "stop"); break;
		case R.id.album_art: break;
		default:
			Log.v(TAG, "unknown long click");
			return false;
		}
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean user){
	}

	/**
	 * Called after the playlist changed. It marks the item the app reports as playing, queues the
	 * next item again, and drops a bookmark that is no longer in the playlist.
	 */
	public void onPlaylistChanged(){
		setCurrent(mApp.getPlayingIdx());
		setNext(mCurrent);
		if (mBookmark != null && mApp.getCurrentIdx(mBookmark) < 0) setBookmark(null);
	}

	/**
	 * Scans the shown adapter for the first item flagged playing, and returns -1 when none is;
	 * changeCurrent sets that flag.
	 */
	public int getPlayingIdx(){
		for (int i = 0; i < mPlaylistAdapter.getCount(); ++i){
			MediaObject item = mPlaylistAdapter.getItem(i);
			if (item.getPlaying()) return i;
		}
		return -1;
	}
	
	/**
	 * Handles a change of a renderer state variable. Events from the active renderer update the
	 * plain fields. Events from another renderer update its map entries, and only if it is
	 * registered in mRendererMap. The work runs on the UI thread; the synchronized block covers
	 * only posting it, not its later run.
	 */
	public void onRendererEvent(final RendererIfc r, final String var, final String val){
		final String key = r.getUDN();
		if (r != this.mRenderer){
			if (mRendererMap.get(key) != null){
				synchronized(r){
					mApp.runOnUiThread(new Runnable() {
						public void run(){
							System.out.println("~~~~~~~~~~~~~~~~~~~~~ otherRendererEvent :"+r);
							System.out.println("===== >:event var: '"+var+"': "+val);
							if (var.equals(RELATIVE_TIME_POSITION)){
								
							}
							else if (var.equals(CURRENT_TRACK)){
								mTrackMap.put(key, Util.toInt(val, 0));
							}
							else if (var.equals(CURRENT_TRACK_DURATION)){
								// kept for the time this renderer becomes the active one
								mDurationMap.put(key, UpnpUtil.upnp2ms(val));
							}
							else if (var.equals(TRACK)){
								// A track number above 1 that exceeds the last one recorded means
								// the renderer moved on within its source; for a renderer that is
								// not active, it is only recorded.
								int t = Util.toInt(val, 0);
								if (t > 1 && t > mTrackMap.get(key)){
									mTrackMap.put(key, t);
									Log.v(TAG, "prepareNext Track");
								}
							}

							else if (var.equals(TRANSPORT_STATE)){
								System.out.println("---> other renderer TRANSPORT_STATE");
								System.out.println("---> other renderer value :"+val);
								// NO_MEDIA_PRESENT counts as STOPPED. After a stop asked for here
								// (FORCED_STOP), the state holds until STOPPED arrives, and then
								// no advance follows. Otherwise a STOPPED that follows any state
								// other than UNDEFINED advances r. For example, PLAYING then
								// STOPPED calls next(r), while FORCED_STOP then PLAYING stays
								// FORCED_STOP.
								String now = val.equals(NO_MEDIA_PRESENT) ? STOPPED : val;
								final String last = mTransportStateMap.get(key);

								boolean call_next = false;
									if ( mTransportStateMap.get(key).equals(FORCED_STOP)){
										if (now.equals(STOPPED))
											mTransportStateMap.put(key, now);
									} else {
										mTransportStateMap.put(key, now);
										if (now.equals(STOPPED) && !last.equals(UNDEFINED)){
										System.out.println("--- other Renderer call_next state:"+last);	
										call_next = true;
									}
								}
								mApp.playListNotify();
								if (call_next){
									System.out.println("66666666 call_next");
									next(r);																		
								}
							}
						}
					});
				}
			}
		}
		else {
			synchronized(r){
				mApp.runOnUiThread(new Runnable() {
					public void run(){
						System.out.println("-- mRenderer event >:event var: '"+var+"': "+val);
						if (var.equals(RELATIVE_TIME_POSITION)){
							// Position events go through setCurrentPosition(String), which
							// converts UPnP time to ms.
							setCurrentPosition(val);
						}
						else if (var.equals(CURRENT_TRACK)){
							mTrack = Util.toInt(val, 0);
						}
						else if (var.equals(TRACK)){
							int t = Util.toInt(val, 0);
							// A higher track number means the renderer moved on by itself, so
							// prepareNext makes the queued next item current.
							if (t > 1 && t > mTrack){
								mTrack = t;
								Log.v(TAG, "prepareNext Track");
								prepareNext();
							}
						}
						else if (var.equals(TRANSPORT_STATE)){
							System.out.println("---> main renderer TRANSPORT_STATE");
							System.out.println("---> main renderer value :"+val);
							// Same state rules as for other renderers. Here the advance goes
							// through next_idx(mCurrent), so under NOREPEAT at the last item
							// play(-1) shows the nothing-to-play toast.
							String now = val.equals(NO_MEDIA_PRESENT) ? STOPPED : val;
							final String last = mTransportState;

							boolean call_next = false;
							if (mTransportState.equals(FORCED_STOP)){
								if (now.equals(STOPPED))
									mTransportState = now;
							}
							else {
								mTransportState = now;
								if (now.equals(STOPPED) && ! last.equals(UNDEFINED)){
									System.out.println("--- 1 state:"+last);
									System.out.println("--- 2 mTransportState:"+mTransportState);
									Log.v(TAG, "calling next");
									System.out.println("--- main Renderer call_next state:"+last);										
									call_next = true;
								}
							}
							
							mApp.playListNotify();
							updatePlayState();
				
							if (call_next){
								System.out.println("--- main Renderer call_next state:"+last);
								// the item ended: the next one follows the repeat mode
								removeActiveBookmark();
								play(next_idx(mCurrent));
							}
						}
						else if (var.equals(CURRENT_TRACK_DURATION)){
							long dur = UpnpUtil.upnp2ms(val);
							// Every positive report is taken, so each new item brings its own
							// duration; zero reports (a stop, a stream) keep the last one.
							if (dur > 0){
								mDuration = dur;
								Log.v(TAG, "mDuration = "+mDuration);
							}
						}
						else if (var.equals(AV_TRANSPORT_URI)){
							// A new non-empty URI means the renderer loaded another item, so the
							// queued item becomes current and the one after it is queued. An empty
							// URI is only recorded.
							if (!mAVTransportURI.equals(val)){
								mAVTransportURI = val;
								if (!val.equals("")) prepareNext();
							}
						}
						else if (var.equals(CURRENT_TRACK_META_DATA)){
							mergeMetaData(val);
						}
						else if (var.equals(TRANSPORT_STATUS)){
							// Only ERROR_OCCURRED is shown; other statuses are ignored.
							if (val.equals(ERROR_OCCURRED)){
								mApp.toast(ERROR_OCCURRED, true);
							}
						}
					}
				});
			}
		}
	}

	public void onStartTrackingTouch(SeekBar sb){
	}

	/**
	 * Seeks in proportion to the bar: with max 100, progress 25 and a 240000 ms duration, the seek
	 * goes to 60000 ms. With the duration still 0 it seeks to 0. Acts only while playing; a
	 * renderer that cannot seek gets a toast instead.
	 */
	public void onStopTrackingTouch(SeekBar sb){
		if (this.isPlaying()){
			Log.v(TAG, "isSeekable: "+mRenderer.isSeekable());
			if (!mRenderer.isSeekable()){
				mApp.toast( mApp.getResources().getString(R.string.noseek), false);
			}
			else {
				long max = sb.getMax();
				long pgr = sb.getProgress();
				long seek = (mDuration * pgr) / max;
				mRenderer.seekTo(seek);
				mCurrentPosition = seek;
			}
		}
	}

    /**
     * A negative volume, as returned without a renderer, leaves the bar unchanged.
     */
    public void controlVolumeSeekbar(int vol){
    	if(vol >= 0) mVSB.setProgress(vol*10);
    }

    public void updateVolumeSeekbar(){
		int vol = getRemoteVolume();
		System.out.println("updateVolumeSeekbar vol-----------------> " + vol);
		if(vol >= 0) mVSB.setProgress(vol*10);
	}

	public void pause(){
		execute("pauseCmd");     
		Log.v(TAG, "paused");
	}

	/**
	 * Toggles only when there is an active renderer. Any state other than PLAYING leads to play(),
	 * which unpauses PAUSED_PLAYBACK or starts the current item.
	 */
	public void play_pause(){
		if (mRenderer != null){
		if (mTransportState.equals(PLAYING)){
			execute("pauseCmd");
			Log.v(TAG, "paused");
		}
		else play();	
		}
	}
	

	/**
	 * Unpauses a paused renderer. Otherwise it plays the current index, first moving to the active
	 * bookmark's place in the playlist, and falls back to the first item when nothing is current.
	 */
	public void play(){
		System.out.println("---- Player play");
		if (mRenderer != null && mTransportState.equals(PAUSED_PLAYBACK)){
			Log.v(TAG, "unpause()");
			execute("unpauseCmd");
			System.out.println("--- Player play 1");
		}
		else {
			System.out.println("--- Player play 2");
			Log.v(TAG, "play_current");
			if (mActiveBookmark && mBookmark != null){
				setCurrent(mApp.getCurrentIdx(mBookmark));
				System.out.println("--- Player play 21");
			}
			if (mCurrent < 0){
				System.out.println("--- Player play 22");
				setCurrent(0);
			}
			System.out.println("--- Player play 23 >>>>>"+mCurrent);
			play(mCurrent);
		}
	}
	
	/**
	 * Starts item idx on the active renderer; idx must lie in 0..size-1 of that renderer's
	 * playlist, or a toast shows. The item becomes current, queued gapless state is dropped, and
	 * the item may be refreshed from its server. The data source is then sent from a worker
	 * thread, so the UI thread does not wait on the renderer.
	 */
	public void play(int idx) {
		System.out.println("======||||||||||> play :"+idx);
		if (idx >= 0 && idx < getPlaylistSize(mRenderer)) {
			
			setCurrent(idx);
			mNext = -1;
			mNextItem = null;
			if (mCurrentItem == null){
				System.out.println("play() mCurrentItem is null");
			} else {
				setCurrent(idx, this.mRenderer);
				if (mCurrentItem.getSequenced() && mCurrentItem.getDevice() != null){
					// For a sequenced item, fewer than 3 items from idx to the end asks its server
					// for more: with 10 items, idx 8 leaves 2.
					if  (mApp.getPlaylistSize() - idx < 3){
						mApp.requestPlaylist((ServerIfc)mCurrentItem.getDevice());
					}
				}

				// A refresh is forced when the item has no resource, and for any upnp:type other
				// than the literal compared here; otherwise it runs only with the refresh
				// preference. A failed refresh is only logged, and playback goes on.
				boolean force = mCurrentItem.emptyRes();
				String type = mCurrentItem.getMetaData("upnp:type");
				if (!type.equals("TuneInRiado")) force = true;
				System.out.println("====== mCurrentItem getID :"+mCurrentItem.getId());
				if ((mRefresh || force) && !mApp.refresh(mCurrentItem, force)){
					Log.w(TAG, "cannot refresh item '"+mCurrentItem.getId()+"'");
				}
				
				Thread m_setDataSourceThread = new Thread(new Runnable() {
					public void run() {
						// Waits up to 20 × 200 ms = 4 s for a first state report. Then, unless the
						// renderer is STOPPED, it sends stop and waits up to 4 s more for STOPPED.
						// mTransportState is set to PLAYING just before the data source is sent,
						// without waiting for the renderer to confirm it.
						int cd = 20;
						while ( cd > 0 && mTransportState.equals(UNDEFINED) ){
							Log.v(TAG, "play wait for defined");
							try { SystemClock.sleep(200); } catch (Exception e){}
							--cd;
						}
						if ( mTransportState.equals(UNDEFINED)){}
						Log.v(TAG, "play test 'TransportState': "+mTransportState);
						if ( ! mTransportState.equals(STOPPED)){
							Log.v(TAG, "play forced stopping");	
							stop();
							cd = 20;
							while ( cd > 0 && ! mTransportState.equals(STOPPED)){
								Log.v(TAG, "play wait for STOPPED");
								try { SystemClock.sleep(200); } catch (Exception e){}
								--cd;
							}
						}
						System.out.println(" TAG  >>>>>>  "+mCurrentItem.getMetaData("upnp:type"));
						// Items whose upnp:type equals TuneInRadio.TAG have their resource
						// resolved to a stream URL before it is sent.
						if (type.equals(TuneInRadio.TAG)) changeTuneInRadioItemUri();
						System.out.println(" play ~~~~~~~~~~~~~ >> "+mCurrentItem.getRes());
						if (mRenderer != null){
							mTransportState = PLAYING;
							mRenderer.setDataSource(new MediaObject(mCurrentItem));
						}
					}
				});
				m_setDataSourceThread.start();
										
				updateGui(mCurrentItem);
				saveSongTitle(this.mRenderer,this.mCurrentItem);
				mApp.playListNotify();
			}
			
		} else {			
			System.out.println("-------- GGG :"+idx);
			mApp.toast(R.string.nothing);
		}
	}
	
	
	/**
	 * Starts item idx on a renderer that is not the active one, using its own playlist and map
	 * entries; the active renderer's display is not touched. An idx out of range, or a missing
	 * item, shows a toast.
	 */
	public void play( final RendererIfc r, int idx) {
		System.out.println("---- 123 play :"+idx);
		if (idx >= 0 && idx < getPlaylistSize(r)) {
			final MediaObject currentItem = setCurrent(idx, r);
			if (currentItem == null){
				mApp.toast(R.string.nothing);
				System.out.println("--- GGG currentItem is null");
			} else {
				setCurrent(idx, r);

				System.out.println("--- currentItem title:"+currentItem.getTitle());

				boolean force = currentItem.emptyRes();
				if ((mRefresh || force) && !mApp.refresh(currentItem, force)){
					Log.w(TAG, "cannot refresh item '"+currentItem.getId()+"'");
				}
				
				Thread m_setDataSourceThread = new Thread(new Runnable() {
					public void run() {		
						// Waits and stops as play(int) does, but on r's state as read from
						// mTransportStateMap when the thread starts.
						final String currentTransportState = mTransportStateMap.get(r.getUDN());
						int cd = 20;
						while ( cd > 0 && currentTransportState.equals(UNDEFINED) ){
							try { SystemClock.sleep(200);	} 
							catch (Exception e) {	System.out.println("111 wait currentTransportState  UNDEFINED!!!"); }
							--cd;
						}
						if ( ! currentTransportState.equals(STOPPED)){
							stop(r);
							cd = 20;
							while ( cd > 0 && ! currentTransportState.equals(STOPPED)){
								Log.v(TAG, "111 play wait for STOPPED");
								try { SystemClock.sleep(200);} 
								catch (Exception e) { System.out.println(" wait currentTransportState STOPPED!!!"); }
								--cd;
							}
						}
						System.out.println(" play ~~~~~~~~~~~~~ >> "+currentItem.getRes());
						r.setDataSource(new MediaObject(currentItem));			
					}
				});
				m_setDataSourceThread.start();				
				saveSongTitle(r,currentItem);
				mApp.playListNotify();
			}

			
		} else {
			mApp.toast(R.string.nothing);
			System.out.println("--- GGG :"+this.getPlaylistSize(r));
		}
				
	}
	
	/**
	 * Records the title shown for r in the renderer list. A null item, or one with an empty title,
	 * stores the unknown-resource text.
	 */
	private void saveSongTitle(RendererIfc r, MediaObject mo){
		if (mo != null && mo.getTitle().length() > 0){
			mCurrentPlayerStateMap.put(r.getUDN(), mo.getTitle());
		}
		else {
			mCurrentPlayerStateMap.put(r.getUDN(), mApp.getString(R.string.unkn_resource));	
		}
		mApp.playListNotify();
	}

	/**
	 * Resolves the item's resource through TuneInRadio in up to two steps. A Tune.ashx link
	 * becomes a stream URL, then a .pls or .m3u URL is resolved. A step that throws keeps the URL
	 * from the step before, and the result is always written back to the item.
	 */
	private void changeTuneInRadioItemUri(){
		String uri_s = mCurrentItem.getRes();
		if (uri_s.indexOf("Tune.ashx?") >= 0){
			try {
				uri_s = TuneInRadio.getUriStream(uri_s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (uri_s.indexOf(".pls") >= 0) {
			try {
				uri_s = TuneInRadio.getPls(uri_s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (uri_s.indexOf(".m3u") >= 0) {
			try {
				uri_s = TuneInRadio.getM3u(uri_s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mCurrentItem.setRes(uri_s);
	}
	
	/**
	 * Unless the resource names an .mp3, it exchanges the request token for an access token. It
	 * signs a POST to the resource URL with that token and uses the response body as the new
	 * resource. Any exception returns false and leaves the resource as it was.
	 */
	private boolean changeAUPEOItemUri() {
		boolean ok = true;
		if (mCurrentItem.getRes().indexOf(".mp3") < 0) {
			try {
				AUPEO.mVerifier = new Verifier(AUPEO.mRequestToken.getSecret());
				AUPEO.mAccessToken = AUPEO.mService.getAccessToken(
						AUPEO.mRequestToken, AUPEO.mVerifier);
				String PROTECTED_RESOURCE_URL = mCurrentItem.getRes();
				OAuthRequest tempRequest = new OAuthRequest(Verb.POST,
						PROTECTED_RESOURCE_URL);
				AUPEO.mService.signRequest(AUPEO.mAccessToken, tempRequest);
				final Response tempRsponse = tempRequest.send();
				mCurrentItem.setRes(tempRsponse.getBody());
			} catch (Exception e) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Called when the renderer has moved on by itself. A queued next item becomes current and is
	 * shown, then the following item is queued. When nothing can be queued, the notification shows
	 * only the current item. An active bookmark is dropped first.
	 */
	public void prepareNext(){
		removeActiveBookmark();
		Log.v(TAG, "prepareNext TransportState: "+mTransportState);
		Log.v(TAG, "prepareNext cur is null: "+(mCurrentItem == null));
		if (mCurrentItem == null) return;
		Log.v(TAG, "prepareNext current: "+mCurrent);
		if (mNextItem != null){
			Log.v(TAG, "prepareNext next: "+mNext);
			setCurrent(mNext);
			updateGui(mCurrentItem);
			mNextItem = null;
			mNext = -1;
		}
		if (!setNext(mCurrent)) notifyItems(mCurrentItem, null);
	}

	/**
	 * Uses previous_idx(mRenderer, ...), which wraps from the first item to the last whatever the
	 * repeat mode; previous_idx(mCurrent) is only logged.
	 */
	public void previous(){
		System.out.println("Player previous -------------------------- :"+this.previous_idx(mCurrent));
		removeActiveBookmark();
		play(this.previous_idx(mRenderer, mCurrent));
		Log.v(TAG, "previous");
	}

	/**
	 * r must have an entry in mCurrentMap.
	 */
	public void previous(RendererIfc r){
		int c = mCurrentMap.get(r.getUDN()).intValue();
		System.out.println("Player previous -------------------------- :"+this.previous_idx(c));
		play(r, previous_idx(r, c));	
		mApp.playListNotify();
	}	
	
	/**
	 * Returns the index before current under the repeat mode. Under NOREPEAT, 3 gives 2, 0 gives
	 * -1 (which play rejects) and -1 gives -1. Under REPEAT with 5 items, 0 gives 4. REPEAT1
	 * returns current.
	 */
	private int previous_idx(int current){
		System.out.println("---------> previous_idx :"+current);
		int previous = -1;
		switch (this.mRepeatState){
		case NOREPEAT:
			if (current >= 0) previous = current - 1;
			break;
		case REPEAT:
			previous = current <= 0 ? this.mApp.getPlaylistSize() - 1 : current - 1;
			break;
		case REPEAT1:
			previous = current;
			break;
		}
		
		return previous;
	}
	
	/**
	 * Always wraps: with 5 items, 0 gives 4.
	 */
	private int previous_idx(RendererIfc r, int current){
		System.out.println("---------> previous_idx r_name:"+r.getFriendlyName());
		System.out.println("---------> previous_idx idx:"+current);
		return current <= 0 ? getPlaylistSize(r) - 1 : current - 1;
	}

	/**
	 * Size of the playlist now shown, which after showRendererPlaylist is the active renderer's.
	 */
	public int getPlaylistSize(){
		return mPlaylistAdapter.getCount();
	}

	/**
	 * Returns -1 for no renderer and 0 for a renderer with no stored playlist; the empty adapter
	 * made in that case is not stored.
	 */
	public int getPlaylistSize(RendererIfc renderer){
		if (renderer == null) return -1;
		String uuid = renderer.getUDN();
		NewPlaylistAdapter rendererPlayListAdapter = mPlaylistAdapterMap.get(uuid);
		if (rendererPlayListAdapter == null) {
			rendererPlayListAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
		}
		return rendererPlayListAdapter.getCount();
	}

	/**
	 * Plays a random index in 0..size-1 of the active renderer's playlist; an empty playlist does
	 * nothing.
	 */
	public void randomNext(){
		removeActiveBookmark();
		if (getPlaylistSize(mRenderer) > 0){
			play(Math.abs(mRandom.nextInt()) % getPlaylistSize(mRenderer));
			Log.v(TAG, "next");
		}
	}

	/**
	 * Item 0 maps to an empty rating, and any other item i maps to i - 5, from -4 for SUPPRESS up
	 * to 5 for five marks. A stored rating r preselects item r + 5; a missing one parses to -5 and
	 * preselects NO RATING.
	 */
	protected void ratingDialog(MediaObject mo){
		final CharSequence[] items = { "NO RATING", "SUPPRESS", "TRIM", "DEFECT", "DELETE", ". . . . .",
				"x . . . .", "x x . . .", "x x x . .", "x x x x .", "x x x x x" };
		final MediaObject target = mo;
		AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
		builder.setCancelable(true);
		int rating = Util.toInt(target.getMetaData("upnp:rating"), -5);
		builder.setTitle(mApp.getString(R.string.select_rating));
		builder.setSingleChoiceItems(items, rating + 5, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Log.v(TAG, "chosen item: "+items[item]);		
				String s = (item == 0) ? "" : new Integer(item - 5).toString();
				// Sent only when the choice differs from the stored value. If the server rejects
				// it, the item keeps its old rating.
				if (!s.equals(target.getMetaData("upnp:rating"))) {
					ServerIfc server = mApp.getServer(mCurrentItem);
					if (server.setRating(target, s)) {
						target.setMetaData("upnp:rating", s);
						// refresh the rating icon if this is the current item
						if (target == mCurrentItem){
							showRating(mCurrentItem);
						}
					}
				}
				dialog.cancel();
			}
		});
		builder.show();
	}

	public void removeActiveBookmark(){
		if (mActiveBookmark) setBookmark(null);
	}


	/**
	 * Broadcasts artist, album, title and duration as a metachanged intent. This happens only with
	 * the scrobbling preference on and for musicTrack items. cur is only checked for null; the
	 * fields sent come from mCurrentItem.
	 */
	public void scrobble(MediaObject cur){
		if (cur == null || !mPrefs.getBoolean("scrobbling", false) || ! mCurrentItem.getUpnpClass().equals("object.item.audioItem.musicTrack"))
			return;
		String title = mCurrentItem.getTitle();
		String artist = mCurrentItem.getPerformerArtist();
		String album = mCurrentItem.getAlbum();
		Log.v(TAG, "fm.last.android.metachanged");
		Log.v(TAG, "artist   "+artist);
		Log.v(TAG, "album    "+album);
		Log.v(TAG, "track    "+title);
		Log.v(TAG, "duration "+mDuration);
		Intent i = new Intent("fm.last.android.metachanged");
		i.putExtra("artist", artist);
		i.putExtra("album", album);
		i.putExtra("track", title);
		i.putExtra("duration", mDuration);
		mApp.sendBroadcast(i);
		Log.v(TAG, "duration "+i.getLongExtra("duration", 0));
	}

	public void setCurrentPosition(long pos){
	}

	public void setCurrentPosition(String pos){
		setCurrentPosition(UpnpUtil.upnp2ms(pos));
	}
	
	/**
	 * Records a position in ms for renderer r under its UDN.
	 */
	public void setCurrentPosition(long pos, RendererIfc r){
		String key = r.getUDN();
		mCurrentPositionMap.put(key, pos);
	}

	public void setCurrentPosition(String pos, RendererIfc r){
		setCurrentPosition(UpnpUtil.upnp2ms(pos), r);
	}

	/**
	 * Queues the item after current on the renderer for gapless playback. It needs a current
	 * index, a next index, a renderer and a known duration. It returns true when a queueing thread
	 * started, not when queueing succeeded. The thread waits up to 10 × 200 ms = 2 s for PLAYING.
	 * mNext and mNextItem are set only if the renderer accepts the item.
	 */
	private boolean setNext(final int current){
		boolean res = false;
		final int n = this.next_idx(current);
		if (current >= 0 && n >= 0 && mRenderer != null && mDuration != 0){
			final MediaObject nextItem = mApp.getPlaylistItem(n);
			if (nextItem == null){
				Log.v(TAG, "no valid nextItem");
			}
			else {
				// Each call takes a new serial, so of two quick calls only the thread with the
				// latest serial goes on.
				final int serial = ++mNextSerial;
				Thread m_next = new Thread(new Runnable() {
			        public void run() {
			        	int cd = 10;
			        	while (cd > 0 && !mTransportState.equals(PLAYING)){
			        		SystemClock.sleep(200);
			        		--cd;
			        	}
			        	// a later setNext queues its own item: this one is stale
			        	if (serial != mNextSerial) return;
			        	notifyItems(mCurrentItem, nextItem);
			        	if (mTransportState.equals(PLAYING)){
			        		boolean force = nextItem.emptyRes();
			   								
			        		if ((mRefresh || force) && ! mApp.refresh(nextItem, force)){
			        			Log.w(TAG, "cannot refresh nextItem");			        		
			        		}		        	
								
			        		if (mRenderer.setNextDataSource(new MediaObject(nextItem)) == false){
			        			Log.v(TAG, "no valid setNextDataSource");
			        		}
			        		else {
			        			Log.v(TAG, "setNext next: "+n);
			        			mNext = n;
			        			mNextItem = nextItem;
			        		}				        	
			        	}		        				        			        		
			        }
			    });
				m_next.start();
				res = true; 
			}
		}
		else {
			Log.v(TAG, "n: "+n+"d: "+mDuration+"g: "+mPrefs.getBoolean("gapless", false));
		}
		return res;
	}

	/**
	 * Shows the current item without starting playback, with the same bookmark and first-item
	 * fallback as play().
	 */
	public void show(){
		Log.v(TAG, "show_current");
		if (mActiveBookmark && mBookmark != null){
			setCurrent(mApp.getCurrentIdx(mBookmark));
		}
		if (mCurrent < 0) setCurrent(0);
		if (mCurrentItem != null) updateGui(mCurrentItem);
	}

	/**
	 * With a next item, the first argument is that item's text while the player screen is visible
	 * and the current item's otherwise. Without one, the first argument is empty on a visible
	 * player screen, and the playing-current text goes second.
	 */
	private void notifyItems(MediaObject cur, MediaObject nxt){
		if (cur == null) return;
		boolean player = !mPausedActivity && mApp.isVisible(Silanoid.PLAYER_SCREEN);
		final String curTrack = cur.getNotifyInfo();
		String nxtTrack = mApp.getString(R.string.playing_cur);
		if (nxt != null){
			nxtTrack = nxt.getNotifyInfo();
			mApp.notify(player ? nxtTrack : curTrack, curTrack, nxtTrack);
		}
		else {
			mApp.notify(player ? "" : curTrack, nxtTrack, curTrack);
		}
	}

	/**
	 * Replacing a bookmark clears the old item's stored position. A non-null bookmark becomes
	 * active; setting null clears the active flag only when a bookmark was set before.
	 */
	public void setBookmark(MediaObject bookmark){
		if (mBookmark != null && mBookmark != bookmark){
			mBookmark.removeLastPlaybackPosition();
			mActiveBookmark = false;
		}
		mBookmark = bookmark;
		if (bookmark != null) mActiveBookmark = true;
	}

	/**
	 * Reads from the shown playlist; returns null outside 0..size-1.
	 */
	public MediaObject getPlaylistItem(int idx){
		return (idx >= 0 && idx < mPlaylistAdapter.getCount()) ? mPlaylistAdapter.getItem(idx) : null;
	}
	
	/**
	 * Reads from r's stored playlist, so r must have one in mPlaylistAdapterMap.
	 */
	public MediaObject getPlaylistItem(RendererIfc r, int idx){
		return (idx >= 0 && idx < mPlaylistAdapterMap.get(r.getUDN()).getCount()) ? mPlaylistAdapterMap.get(r.getUDN()).getItem(idx) : null;
	}

	/**
	 * Moves the playing mark in the shown playlist and makes idx current. An idx out of range, or
	 * no renderer on the app's player, gives -1 and a null current item. The index is also
	 * recorded for the active renderer.
	 */
	public void setCurrent(int idx){
		System.out.println("-----=====> setCurrent input current:"+idx);
		System.out.println("-----=====> setCurrent input mCurrent:"+this.mCurrent);
		mCurrent = changeCurrent(mCurrent, idx);
		if (this.mRenderer != null){
			mCurrentMap.put(mRenderer.getUDN(), mCurrent);
		}
		mCurrentItem = getPlaylistItem(mCurrent);
	}
	
	/**
	 * Sets r's current index and item in the maps without touching the playing marks. It returns
	 * the item, or null when idx lies outside r's playlist; the index is stored either way.
	 */
	public MediaObject setCurrent(int idx, RendererIfc r){
		MediaObject ret = null;
		if ( r == null) return ret;
		ret = getPlaylistItem(r, idx);
		mCurrentMap.put(r.getUDN(), idx);
		mCurrentItemMap.put(r.getUDN(), ret);
		return ret;
	}

	/**
	 * Loads a registered renderer's saved state into the active fields; the duration is kept when
	 * none was saved. key must be present in mCurrentMap, mNextMap and mTrackMap.
	 */
	private void getRemoteRendererData(String key){
		System.out.println("getRemoteRendererData :"+key);
		mCurrentItem = mCurrentItemMap.get(key);
		mCurrent = mCurrentMap.get(key).intValue();
		mNext = mNextMap.get(key);
		mTrack = mTrackMap.get(key);
		mAVTransportURI = mAVTransportURIMap.get(key);
		mTransportState = mTransportStateMap.get(key);
		if (mDurationMap.get(key) != null) mDuration = mDurationMap.get(key);
	}

	
	/**
	 * Resets the active fields to no item: an empty object is shown, the playing mark is cleared
	 * and the state returns to UNDEFINED.
	 */
	public void multiInit(){
		mDuration = 0;
		mCurrentItem = null;
		MediaObject mi = new MediaObject();
		updateGui(mi);
		setCurrent(-1);
		mTransportState = UNDEFINED;
	}
	
	/**
	 * Same reset as multiInit.
	 */
	public void initPlayerStatus(){
		mDuration = 0;
		mCurrentItem = null;
		MediaObject mi = new MediaObject();
		updateGui(mi);
		setCurrent(-1);
		mTransportState = UNDEFINED;
	}
	
	/**
	 * Registers r as a sync target only when its class is exactly CyberRenderer and it is not yet
	 * registered, storing the active fields under its key. The display is refreshed in either
	 * case.
	 */
	public void setSyncRenderer(RendererIfc r){
		final String nowKey = r.getUDN();
		if (r.getClass() == CyberRenderer.class && mRendererMap.get(nowKey) == null){
			setControlRendererMap(r);
		}
		updatePlayState();
		updateGui();
	}
	
	public void setTempRenderer(RendererIfc r){
		if (r == null) return;
		mTempRenderer = r;
	}
	
	/**
	 * Makes r the active renderer. The outgoing renderer's state is saved to the maps, and an
	 * AndroidRenderer is also unsubscribed. r's saved state is restored if it was registered, its
	 * playlist is shown, and its status and current metadata are read from it. Choosing the active
	 * renderer again only refreshes the display.
	 */
	public void setRenderer(RendererIfc r){
		System.out.println("----- 115 Player setRenderer ------");
		if (r == null) return;
		if (this.mRenderer == r){
			System.out.println("---- 335 Player setRenderer > mRenderer == Renderer");
			updateGui();
			return;
		}
        if (this.mRenderer != null){
            if (this.mRenderer.getClass() == AndroidRenderer.class){
                this.mRenderer.unsubscribe();
            }
            setControlRendererMap(this.mRenderer);
        }
		if (mRendererMap.get(r.getUDN()) != null){
			getRemoteRendererData(r.getUDN());
		}
		this.mRenderer = r;
		System.out.println("--> S1 :"+this.mCurrent);
		System.out.println("--> S2 :"+this.mCurrentItem);
		showRendererPlaylist(this.mRenderer);
		// isPlaying(r) reads r's transport state from the map. Only when r is not playing is the
		// current index re-marked in r's adapter.
		if (!isPlaying(r))	setCurrent(this.mCurrent);
		
		// Registers r with the state now in the fields, so a later switch away finds it.
		setControlRendererMap(this.mRenderer);
	
		this.mTransportState = this.mRenderer.getCyberRemoteStatus();
		mergeMetaData(this.mRenderer.getCyberCurrnetData());
		System.out.println("---- 665 Player setRenderer .. updateGui");
		updateGui();
	}

	/**
	 * Shows r's playlist, creating and storing an empty one on first use. mPlaylistAdapter then
	 * points to it, so the index methods work on r's list.
	 */
	public void showRendererPlaylist(RendererIfc r){
		String uuid = r.getUDN();
		NewPlaylistAdapter rendererPlayListAdapter = mPlaylistAdapterMap.get(uuid);
		if (rendererPlayListAdapter == null) {
			rendererPlayListAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
			mPlaylistAdapterMap.put(uuid, rendererPlayListAdapter);
		}
		mPlaylistAdapter = rendererPlayListAdapter;
		this.mPlayList.setAdapter(this.mPlaylistAdapter);
	}
	
	/**
	 * Acts only in PRIVATE_MODE. With ACTIVE_RATING the button shows. With PASSIVE_RATING it is
	 * enabled but hidden. With neither it is disabled and hidden. The image level is rating + 6,
	 * so rating 3 shows level 9 and a missing rating shows level 6.
	 */
	private void showRating(MediaObject mo){
		if (Silanoid.PRIVATE_MODE) {
			int rateability = 0;
			ServerIfc server = mApp.getServer(mo);
			if (server != null) {
				if (server.getCapability(ServerIfc.ACTIVE_RATING))
					rateability = 2;
				else if (server.getCapability(ServerIfc.PASSIVE_RATING)) rateability = 1;
			}
			mRating.setEnabled(rateability > 0);
			mRating.setVisibility(rateability <= 1 ? View.GONE : View.VISIBLE);
			if (rateability > 0) {
				int level = 0;
				String rating = mo.getRating();
				level = Util.toInt(rating, level);
				mRating.setImageLevel(level + 6);
			}
		}
	}

	public void speak(){
		mMoi.speak(mCurrentItem);
	}

	public void stopButton(){
	}
	
	/**
	 * Marks FORCED_STOP before sending the command, so onRendererEvent holds that state until
	 * STOPPED arrives and does not move to the next item. Nothing is sent when already STOPPED or
	 * when there is no renderer.
	 */
	public void stop(){
		System.out.println("--- STOP STOP STOP STOP STOP STOP STOP STOP");
		if (mRenderer == null) return;
		if ( ! mTransportState.equals(STOPPED) ){
			mTransportState = FORCED_STOP;
			Log.v(TAG, "stop 'TransportState': "+mTransportState);
			execute("stopCmd");
		}
	}
	
	/**
	 * Same for a renderer that is not active, through its map entry.
	 */
	public void stop(RendererIfc rendere){
		System.out.println("--- STOP renderer:"+rendere.getFriendlyName());
		if (rendere == null) return;
		if ( ! mTransportStateMap.get(rendere.getUDN()).equals(STOPPED) ){
			mTransportStateMap.put(rendere.getUDN(), FORCED_STOP);
			execute(rendere, "stopCmd");
		}
	}

	/**
	 * Cuts a long artist list at the first ';' found from index 40 on and appends " ...": with ';'
	 * at 45, the first 45 characters are kept. Lists with no ';' from there on come back
	 * unchanged.
	 */
	private static String trimArtist(String name){
		final int pos = name.indexOf(';', 40);
		if (pos > 0){
			name = name.substring(0, pos)+" ...";
		}
		return name;
	}

	/**
	 * Formats ms as m:ss, rounded to the nearest second: 59600 ms gives 60 s, shown as 1:00, and
	 * 125000 gives 2:05.
	 */
	private String time_format(long ms){
		int sec = (int)(500 + ms) / 1000;
		int min = sec / 60;
		sec = sec % 60;
		return String.format("%d:%02d", min, sec);
	}
	
	public void updateGui(RendererIfc r){
		r.getUDN();
	}

	
	/**
	 * Refreshes the renderer name, the play button, the volume bar and the item display.
	 */
	public void updateGui(){
		if (mRenderer != null) {
			System.out.println("111 update renderer name ---->"+mRenderer.getFriendlyName());			
			mRendererTitle.setText(mRenderer.getFriendlyName());
		}
		updatePlayState();
		updateVolumeSeekbar();	
        updateGui(mCurrentItem);
	}
	
	/**
	 * A null item shows the unknown-title text and the default cover. An item with neither title
	 * nor artist also shows the unknown title, but with its own cover.
	 */
	public void updateGui(MediaObject obj) {
		System.out.println("updateGui ---->" + obj);

		if (obj == null) {
			mSongTitle.setText(R.string.unkn_title);
			BitmapCache.fillView(mApp, mAlbumArt, "", mApp.getResources()
					.getDrawable(R.drawable.no_cover), false, MediaObjectType.iconNames);
		} else {
			if (obj.getTitle().length() <= 0 && obj.getPerformerArtist().length() <= 0) {
				mSongTitle.setText(R.string.unkn_title);
			} else {
				mSongTitle.setText(obj.getTitle()+ "  " + trimArtist(obj.getPerformerArtist()));
			}
			String icon = MediaAlbumArt.getAlbumArtURI(obj, MediaAlbumArt.BIG);
			BitmapCache.fillView(mApp, mAlbumArt, icon, mApp.getResources()
					.getDrawable(R.drawable.no_cover), false, MediaObjectType.iconNames);
		}
	}

	/**
	 * While PLAYING, play turns INVISIBLE and keeps its space, and stop shows. In any other state
	 * stop is GONE and play is visible.
	 */
	protected void updatePlayState(){
		if (mTransportState.equals(PLAYING)){
			mPlay.setVisibility(View.INVISIBLE);
			mStop.setVisibility(View.VISIBLE);
		}
		else {
			mStop.setVisibility(View.GONE);
			mPlay.setVisibility(View.VISIBLE);
		}
	}
	
	public void updatePlayState(RendererIfc r){
	}
	
	/**
	 * Saves the active fields under p's UDN and registers p; the title entry falls back to the
	 * unknown-resource text. mDuration is not saved here, so getRemoteRendererData keeps the
	 * current duration unless mDurationMap holds one.
	 */
	public void setControlRendererMap(RendererIfc p){
		System.out.println("<<<< setControlRendererMap >>>>  :"+p.getFriendlyName());
		final String key = p.getUDN();		
		mRendererMap.put(key, p);
		mCurrentItemMap.put(key, mCurrentItem);
		if (mCurrentItem != null && mCurrentItem.getTitle().length() > 0){
			mCurrentPlayerStateMap.put(key, mCurrentItem.getTitle());
		}
		else {
			mCurrentPlayerStateMap.put(key, mApp.getString(R.string.unkn_resource));	
		}
		mCurrentMap.put(key, mCurrent);
		mNextMap.put(key, mNext);
		mTrackMap.put(key, mTrack);
		mTransportStateMap.put(key, mTransportState);
		mAVTransportURIMap.put(key, mAVTransportURI);	
	}
	
	public Map<String, RendererIfc>  getRendererMap(){
		return mRendererMap;
	}
	
	/**
	 * Returns -1 when r has no stored index.
	 */
	public int getRendererMapCurrent(RendererIfc r){
		String key = r.getUDN();
		return mCurrentMap.get(key) != null ?  mCurrentMap.get(key).intValue() : -1;
	}
	
	public int getRendererMapCurrent(String key){
		return mCurrentMap.get(key) != null ?  mCurrentMap.get(key).intValue() : -1;
	}
	
	/**
	 * Empties the registration and state maps; playlists, current items, track numbers and titles
	 * stay.
	 */
	public void clearSyncRenderer(){
		this.mRendererMap.clear();
		this.mCurrentMap.clear();
		this.mNextMap.clear();
		this.mDurationMap.clear();
		this.mCurrentPositionMap.clear();
		this.mTransportStateMap.clear();
		this.mAVTransportURIMap.clear();
	}
	
	/**
	 * Runs once a second while the active renderer plays. With the activity in front it acts on
	 * every tick. While paused it acts every 5 s with the supervised preference, else every 20 s.
	 * A position past a known duration asks the renderer at once. Otherwise mCurrentPosition +
	 * 1000 goes to setCurrentPosition(long), and the renderer is asked at most every 5 s.
	 */
	class DisplayUpdater extends Thread {
		long mLastUpdateTime = 0;
		long mMapLastUpdateTime = 0;
		boolean mFlag = false;
		public void run(){
			while (!interrupted()) {
				long current = System.currentTimeMillis();
				if (mRenderer != null && isPlaying()){
					if (!mPausedActivity || (mPrefs.getBoolean("supervised", false) && current > (mLastUpdateTime + UPDATER_INTERVAL)) || current > (mLastUpdateTime + 4 * UPDATER_INTERVAL)){
						if (mDuration > 0 && mCurrentPosition > mDuration){
							mRenderer.getCurrentPosition(true);
							mLastUpdateTime = current;
						}
						else {
							setCurrentPosition(mCurrentPosition + 1000);
							if (current >= (mLastUpdateTime + UPDATER_INTERVAL)){
								mRenderer.getCurrentPosition(mPrefs.getBoolean("supervised", false));
								mLastUpdateTime = current;
							}
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt during sleep clears the interrupted flag, so this break is what
					// ends the loop when setupGui or release interrupts the thread.
					break;
				}
			}
		}
	}

	private final static String TAG = "Player";
	public static final String AV_TRANSPORT_URI = "AVTransportURI";
	public static final String CURRENT_TRACK = "CurrentTrack";
	public static final String EXT = ".didl";
	public static final String NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";
	public static final String NUMBER_OF_TRACKS = "NumberOfTracs";
	public static final String OK = "OK";
	public static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";
	public static final String PLAYING = "PLAYING";
	private static final String PLAYLIST = ".playlist";
	public static final String STOPPED = "STOPPED";
	public static final String TRACK = "Track";
	public static final String TRANSITIONING = "TRANSITIONING";
	public static final String TRANSPORT_STATE = "TransportState";
	public static final String CURRENT_TRACK_DURATION = "CurrentTrackDuration";
	public static final String RELATIVE_TIME_POSITION = "RelativeTimePosition";
	public static final String CURRENT_TRACK_META_DATA = "CurrentTrackMetaData";
	/**
	 * Transport state before any report from the renderer; play waits on it.
	 */
	public static final String UNDEFINED = "UNDEFINED";
	/**
	 * Local marker for a stop asked for here; onRendererEvent holds it until STOPPED arrives.
	 */
	public static final String FORCED_STOP = "FORCED_STOP";
	public static final String U_FLAG_2 = "Renderer";
	public static final String TRANSPORT_STATUS = "TransportStatus";
	public static final String ERROR_OCCURRED = "ERROR_OCCURRED";
	/**
	 * Repeat modes, stored in repeat_state and used as image levels.
	 */
	private static final int NOREPEAT = 0;
	private static final int REPEAT = 1;
	private static final int REPEAT1 = 2;

	private DnDListView mPlayList;
	private ImageButton mPlayListEdit;
	private ImageButton mPlaylistSwitch;
	private ImageButton mHomeBack;

	private TextView mTitle;
	private TextView mAlbum;
	private TextView mArtist;
	private TextView mMime;
	private TextView mBps;
	private TextView mKhz;
	private TextView mCh;
	private TextView mRendererTitle;
	private TextView mSongTitle;

	private ImageButton mRating;
	private ImageButton mTuneinReport;
	private ImageButton mRepeat;
	private ImageButton mPlay;
	private ImageButton mPause;
	private ImageButton mStop;
	private ImageView mAlbumArt;

	private LinearLayout mTuneinlayout;
	private LinearLayout mPlayerLayout;
	private RelativeLayout mPlaylistLayout;

	private int mAlbumArtPadding = 0;
	
	/**
	 * While true, polling slows down and the notification shows the current item.
	 */
	public boolean mPausedActivity = false; 
	/**
	 * True while mBookmark is the item that play() and show() should start from.
	 */
	private boolean mActiveBookmark = false;
	private boolean mEditMode = false;
	private boolean mSort = false;

	private MediaObject mBookmark = null;

	/**
	 * Item at mCurrent in the shown playlist, or metadata from the renderer when none was picked.
	 */
	private MediaObject mCurrentItem = null;
	private NewPlaylistAdapter mPlaylistAdapter;
	/**
	 * Per-renderer playlists keyed by UDN; mPlaylistAdapter points to the active renderer's after
	 * showRendererPlaylist.
	 */
	private Map<String, NewPlaylistAdapter> mPlaylistAdapterMap = new HashMap<String, NewPlaylistAdapter>();
	
	private Map<String, MediaObject> mCurrentItemMap = new HashMap<String, MediaObject>();
	private String mCurrentPlayerState = "";
	private Map<String, String> mCurrentPlayerStateMap = new HashMap<String, String>();
	/**
	 * Item already handed to the renderer as its next source, with mNext as its index; null and -1
	 * when nothing is queued.
	 */
	private MediaObject mNextItem = null;

	private Map<String, MediaObject> mNextItemMap = new HashMap<String, MediaObject>();

	/**
	 * Registered renderers by UDN; events from other renderers are handled only when they are
	 * listed here.
	 */
	private Map<String, RendererIfc> mRendererMap = new HashMap<String, RendererIfc>();

	private RendererIfc mRenderer = null;
	private RendererIfc mTempRenderer = null;
	
	private String mAVTransportURI = "";
	private Map<String, String> mAVTransportURIMap = new HashMap<String, String>();
	/**
	 * Index in the shown playlist, -1 when none.
	 */
	private int mCurrent = -1;

	private Map<String, Integer> mCurrentMap = new HashMap<String, Integer>();

	private int mNext = -1;
	/**
	 * setNext threads compare their own serial with this one, which is volatile so that they see
	 * the latest value.
	 */
	private volatile int mNextSerial = 0; // counts the setNext calls
	private Map<String, Integer> mNextMap = new HashMap<String, Integer>();

	private int mTrack = 0;
	private Map<String, Integer> mTrackMap = new HashMap<String, Integer>();

	private Silanoid mApp;
	private MediaObjectInfo mMoi;
	private boolean mRefresh;
	private long mCurrentPosition = 0;
	private Map<String, Long> mCurrentPositionMap = new HashMap<String, Long>();
	private long mDuration = 0;
	private Map<String, Long> mDurationMap = new HashMap<String, Long>();
	private ImageButton mRepeat2 = null;
	private int mRepeatState = NOREPEAT;
	private SharedPreferences mPrefs;
	private Random mRandom;
	private DisplayUpdater mUpdater;
	/**
	 * The active renderer's transport state: a UPnP state string, UNDEFINED or FORCED_STOP.
	 */
	private String mTransportState = UNDEFINED;
	private Map<String, String> mTransportStateMap = new HashMap<String, String>();
	private boolean mShowLogo = false;
	private int mVVolume;
	private SeekBar mVSB;
	private int mProgress = 0;

	/**
	 * Rows of a renderer's playlist. In edit mode each row shows a check button tagged with its
	 * item, and tapping it removes the item unless it is playing.
	 */
	class NewPlaylistAdapter extends ArrayAdapter<MediaObject> implements View.OnClickListener{
		public NewPlaylistAdapter(Context context, int textViewResourceId, ArrayList<MediaObject> media) {
        	super(context, textViewResourceId, media);
		}
		public NewPlaylistAdapter(Context context, int textViewResourceId) {
        	super(context, textViewResourceId);
		}		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MediaObject mo = getItem(position);
			if (mo != null){
				String upnpClass = mo.getUpnpClass();
				int layout = R.layout.media_container_playlist;
				// A recycled view is used again only when its id equals the layout resource id;
				// otherwise a new row is inflated.
				if (v != null && v.getId() == layout){
					Log.v(TAG, "reused item");
				}
				else {
					LayoutInflater vi = (LayoutInflater)mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(layout, null);
				}
				TextView pt = (TextView)v.findViewById(R.id.pl_title);
				TextView pa = (TextView)v.findViewById(R.id.pl_artist);		
				TextView  view = (TextView)v.findViewById(R.id.pl_extra);
				ImageView icon = (ImageView)v.findViewById(R.id.pl_icon);
	
				 if (pt != null) pt.setText(mo.getTitle());
				 if (pa != null) {
					String text = mo.getPerformerArtist();
					// Items without an artist show their album instead, except broadcasts, which
					// keep the empty text.
					if (text.equals("") && ! upnpClass.endsWith("Broadcast")) text = mo.getAlbum();
					pa.setText(text);
				}
				// Art is loaded only with the aarton preference, which is on by default.
				if (icon != null && mPrefs.getBoolean("aarton", true)){
					Drawable dflt = mApp.getResources().getDrawable(MediaObjectType.getDefaultIcon(mo));
					String albumArtURI = MediaAlbumArt.getAlbumArtURI(mo, MediaAlbumArt.ICON);
					BitmapCache.fillView(mApp, icon, albumArtURI, dflt, true, MediaObjectType.iconNames);
				}
				
				if (mEditMode == true){
					System.out.println("--- !!!! getView p:"+position);
					ImageButton b = (ImageButton)v.findViewById(R.id.pl_check);
					b.setTag(mo);
					b.setOnClickListener(this);
					b.setVisibility(View.VISIBLE);
					
				} else {
					ImageButton b = (ImageButton)v.findViewById(R.id.pl_check);
					b.setVisibility(View.GONE);
				}
			}
			return v;
		}
		@Override
		public void onClick(View v) {
			if (v instanceof ImageButton){
				MediaObject mo = (MediaObject) v.getTag();
				if (mo.getPlaying()){
					mApp.toast( "The song playing, cannot be removed.", false);
				} else {
					removeItem(mo);				
				}
			}
		}
		
	}

	/**
	 * Loads r's playlist from "<UDN>.didl" in app storage into a new adapter for r. A missing file
	 * or read error leaves r's stored playlist as it was.
	 */
	public void readPlaylist(RendererIfc r) {
		System.out.println("---- readPlaylist :"+r.getFriendlyName());
		String uuid = r.getUDN();
		try{
			FileInputStream fin = mApp.openFileInput(uuid+Player.EXT);
			MediaQueue list = XmlPlaylist.read(fin);
			fin.close();
			readPlaylistChangeAdapter(r,list);
	
		} catch (FileNotFoundException e) {
			System.out.println("--- readPlaylist  FileNotFoundException");
		} catch (IOException e) {
			System.out.println("--- readPlaylist  IOException");
		}
	}
	
	/**
	 * Replaces r's stored playlist with new objects built from the queue's items. The shown list
	 * changes only on a later showRendererPlaylist.
	 */
	public void readPlaylistChangeAdapter(RendererIfc r, MediaQueue mq) {
		NewPlaylistAdapter rendererPlayListAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
		for (MediaObject item : mq) {
			MediaObject obj = new MediaObject(item);
	        rendererPlayListAdapter.add(obj);
        }
		mPlaylistAdapterMap.put(r.getUDN(), rendererPlayListAdapter);	
		System.out.println("--- readObject end!!!!");
	}
	
	/**
	 * The playlist is written to the file "<UDN>.didl". Transient items are skipped, and resume
	 * positions are stripped before writing. An I/O error is shown and keeps the bookmark; else
	 * the bookmark is cleared.
	 */
	public void savePlaylist(RendererIfc r) {
		System.out.println("--- savePlaylist renderer :"+r.getFriendlyName());
		final String uuid = r.getUDN();
		FileOutputStream fos = null;
		try{
			fos = mApp.openFileOutput(uuid+Player.EXT, Context.MODE_PRIVATE);
			final MediaQueue playlist = new MediaQueue();
			// r must have a stored playlist. Positions are removed from the stored items
			// themselves, as returned by getItem.
			NewPlaylistAdapter rendererPlayListAdapter = mPlaylistAdapterMap.get(uuid);
			for (int i = 0; i < rendererPlayListAdapter.getCount(); ++i) {
				MediaObject obj = rendererPlayListAdapter.getItem(i);
				if (obj.getTransient() == false) {
					obj.removeLastPlaybackPosition();
					playlist.add(obj);
				}
			}
			
			mApp.createCurrentBookmark();
			XmlPlaylist.write(playlist, fos);
			fos.close();
			} catch (IOException e) {
				try { if (fos != null) fos.close(); } catch (IOException e2) {}
				mApp.toast(R.string.exception1, e.getMessage());
				return;
			}
			mApp.setBookmark(null);	
	}
	
	/**
	 * Empties only the shown playlist; the saved file is untouched.
	 */
	public void clearPlaylist(){
		System.out.println("----- 1 clearPlaylist ----------");
		mPlaylistAdapter.clear();
		mApp.onPlaylistChanged();
	}
	
	/**
	 * Removes by position from the shown playlist, stores it for the active renderer, saves it on
	 * a background thread and reports the change. Needs an active renderer.
	 */
	public void removeItem(int location){
		System.out.println("==== removeItem idx :"+location);
		System.out.println("==== removeItem 1 count :"+mPlaylistAdapter.getCount());
		mPlaylistAdapter.remove(mPlaylistAdapter.getItem(location));
		mPlaylistAdapterMap.put(mRenderer.getUDN(), mPlaylistAdapter);		
	 	mPlaylistAdapter.setNotifyOnChange(true);
		
		Thread saveThread = new Thread(new Runnable() {
	        public void run() {
				savePlaylist(mRenderer);
	        }
	    });
	    saveThread.start();
		
	    mApp.onPlaylistChanged();
	}
	
	/**
	 * Same as removeItem(int), but by object.
	 */
	public void removeItem(MediaObject mo){
		System.out.println("==== removeItem mo :"+mo.getTitle());
		System.out.println("==== removeItem 1 count :"+mPlaylistAdapter.getCount());
		mPlaylistAdapter.remove(mo);
		mPlaylistAdapterMap.put(mRenderer.getUDN(), mPlaylistAdapter);		
	 	mPlaylistAdapter.setNotifyOnChange(true);
		
		Thread saveThread = new Thread(new Runnable() {
	        public void run() {
				savePlaylist(mRenderer);
	        }
	    });
	    saveThread.start();
		
	    mApp.onPlaylistChanged();
	}
	
	/**
	 * Appends a new object built from obj to r's playlist, creating that playlist if it is absent,
	 * and saves it on this thread. An item that carries a resume position then becomes the
	 * bookmark.
	 */
	public void addItem(final RendererIfc r, MediaObject obj){
		System.out.println("---- 1 addItem getFriendlyName:"+r.getFriendlyName());
		System.out.println("---- 1 addItem getUDN:"+r.getUDN());
		MediaObject mo = new MediaObject(obj);
		
		NewPlaylistAdapter rendererPlayListAdapter = getRendererPlaylistAdapter(r);
		rendererPlayListAdapter.add(mo);
		mPlaylistAdapterMap.put(r.getUDN(), rendererPlayListAdapter);
			
		Thread saveThread = new Thread(new Runnable() {
	        public void run() {
				savePlaylist(r);
	        }
	    });
	    // saved here, before the bookmark is set: the save clears the bookmark
	    saveThread.run();
	    
		if (obj.hasLastPlaybackPosition()){
			mApp.setBookmark(obj);
		}
		
		mApp.onPlaylistChanged();
	}
	
	/**
	 * Returns the title recorded by saveSongTitle or setControlRendererMap, or null for an unknown
	 * renderer.
	 */
	public String getCurrentItemSongTitle(RendererIfc r){
		String title = mCurrentPlayerStateMap.get(r.getUDN());
		System.out.println("---- getCurrentItemSongTitle getTitle:"+title);
		return title;
	}
	
	/**
	 * A renderer without a playlist gets a new empty one that is not stored here; addItem stores
	 * it.
	 */
	public NewPlaylistAdapter getRendererPlaylistAdapter(RendererIfc r){
		String uuid = r.getUDN();
		NewPlaylistAdapter rendererPlayListAdapter = mPlaylistAdapterMap.get(uuid);
		if (rendererPlayListAdapter == null) {
			rendererPlayListAdapter = new NewPlaylistAdapter(mApp, R.id.pl_title);
		}
		return rendererPlayListAdapter;
	}
	
	/**
	 * Registers p with fresh state: no current or next index, track 0, UNDEFINED and an empty URI.
	 * With a stored playlist, its first item becomes p's current item, or null when the playlist
	 * is empty.
	 */
	public void setCreateRendererMap(RendererIfc p){
		System.out.println("---- setControlRendererMap >>>>  :"+p.getFriendlyName());
		final String key = p.getUDN();		
		mRendererMap.put(key, p);
		
		NewPlaylistAdapter adapter = mPlaylistAdapterMap.get(key);
		
		if(adapter != null) {
			if(adapter.getCount() > 0) {			
				mCurrentItemMap.put(key, adapter.getItem(0));
			}
			else mCurrentItemMap.put(key, null);
		}
		
		mCurrentPlayerStateMap.put(key, mApp.getString(R.string.unkn_resource));	
		mCurrentMap.put(key, -1);
		mNextMap.put(key, -1);
		mTrackMap.put(key, 0);
		mTransportStateMap.put(key, UNDEFINED);
		mAVTransportURIMap.put(key, "");	
		// subscribed last: the first events are dropped unless the renderer is registered
		p.subscribe();
	}
	
	/**
	 * Toggles edit mode; setting the adapter again rebuilds the rows, so the check buttons appear
	 * or disappear.
	 */
	public void switchEditMode(){
		System.out.println("---=== > switchEditMode old:"+mEditMode);
		if (mEditMode == false){
			mEditMode = true;
			mApp.toast( "Edit mode turn on.", false);
		}
		else {
			mEditMode = false;
			mApp.toast( "Edit mode turn off.", false);
		}
		this.mPlayList.setAdapter(this.mPlaylistAdapter);
		System.out.println("---=== > switchEditMode now:"+mEditMode);
	}
	
	/**
	 * Moves the playing mark from o to n in the shown playlist and returns the new index. The old
	 * item loses its mark and its renderer name and UDN. An n out of range, or no renderer on the
	 * app's player, returns -1. For example, with 3 items, o=1 and n=5 clear item 1 and return -1.
	 */
	protected int changeCurrent(int o, int n){
		System.out.println("---->\t\tchangeCurrent  o:"+o+", n:"+n);		
		int length = mPlaylistAdapter.getCount();
		System.out.println("---->\t\tlength :"+length);
		if (o >= 0 && o < length){
			mPlaylistAdapter.getItem(o).setPlaying(false);
			mPlaylistAdapter.getItem(o).setPlayingRendererName("");
			mPlaylistAdapter.getItem(o).setPlayingRendererUDN("");
		}
		if (n < 0 || n >= length){
			mPlaylistAdapter.notifyDataSetChanged();
			n = -1;
		}
		else {
			mPlaylistAdapter.getItem(n).setPlaying(true);
			mPlaylistAdapter.notifyDataSetChanged();
			
			Player p = mApp.getPlayer();
			if (p == null || p.getRenderer() == null) {
				n = -1;
			} else {
				mPlaylistAdapter.getItem(n).setPlayingRendererName(p.getRenderer().getFriendlyName());
				mPlaylistAdapter.getItem(n).setPlayingRendererUDN(p.getRenderer().getUDN());
			}			
		}
		return n;
	}

	/**
	 * false marks FORCED_STOP, so the next STOPPED event from r does not advance it; true marks
	 * PLAYING.
	 */
	public void setRendererPlaying(final RendererIfc r, boolean b){
		if (b == false){
			mTransportStateMap.put(r.getUDN(), FORCED_STOP);
		} else {
			mTransportStateMap.put(r.getUDN(), PLAYING);
		}
	}
}
