/*
 * Backs the renderer list, with one row per MediaObject whose device is a RendererIfc. Each row
 * shows the renderer's title and its current song. Its buttons send previous, play or stop, and
 * next commands, or switch screens with that renderer selected. Rows are recycled through a
 * RendererView holder stored as the view's tag. Each click re-reads the device at the row's
 * position rather than the one bound when the row was drawn.
 */
package com.dalravel.upnpctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

public class RendererAdapter extends BaseAdapter {
private LayoutInflater adapterLayoutInflater;
private MediaQueue    mRendererMediaQueue;
private Silanoid  mApp;
/**
 * Set on left and right clicks; this class never reads it.
 */
private long      mlastClickTime;

public RendererAdapter(Silanoid app) {
   mApp = app;
   adapterLayoutInflater = LayoutInflater.from(app);
   mRendererMediaQueue = new MediaQueue();
   mlastClickTime = 0;
   System.currentTimeMillis();

}

/**
 * This constructor leaves mApp unset, and getView and the click handlers call into mApp.
 */
public RendererAdapter(Context c)
{
   adapterLayoutInflater = LayoutInflater.from(c);
   mRendererMediaQueue = new MediaQueue();
}

public void add(MediaObject mo) {   
	mRendererMediaQueue.add(mo); 
	this.notifyDataSetChanged();
 }

public void addItem(String ssidName, int ssidLevel) 
{
	this.notifyDataSetChanged();
}

public void removeItem(int position) {

	this.notifyDataSetChanged();
}

public int getCount()		
{
	return mRendererMediaQueue.size();
}

public MediaObject getItem(int position)	
{
	return mRendererMediaQueue.get(position);
}


public String getSongName(MediaObject it)
{
	return mApp.getPlayingSongTitle((RendererIfc)it);
}

public long getItemId(int position)	
{
	// The position serves as the id, so ids follow list order rather than identity.
	return position;
}

public void clear() 
{
	mRendererMediaQueue.clear();	
	this.notifyDataSetChanged();
}

public View getView(final int position, View view, ViewGroup group) {
	System.out.println("------RendererAdapter  getView: "+position);
	RendererView songHolder;
	// Inflates and binds the holder only for a new row; recycled rows reuse the stored holder.
	if (view == null) {
		view = adapterLayoutInflater.inflate(R.layout.renderer_adapter, null);
		songHolder = new RendererView(
				(TextView) view.findViewById(R.id.test_renderer_title),
				(TextView) view.findViewById(R.id.test_song_title),
				(ImageButton) view.findViewById(R.id.back_btn),
				(ImageButton) view.findViewById(R.id.play_btn),		
				(ImageButton) view.findViewById(R.id.next_btn),
				(ImageButton) view.findViewById(R.id.left_btn),
				(ImageButton) view.findViewById(R.id.right_btn));

		view.setTag(songHolder);
	} else {
		songHolder = (RendererView) view.getTag();		
	}
	
	final RendererIfc renderer = (RendererIfc) getItem(position).getDevice();	
	System.out.println("------RendererAdapter X getView position: "+position);
	System.out.println("------RendererAdapter X renderer name: "+renderer.getFriendlyName());
	songHolder.rendererTitle.setText(getItem(position).getTitle());	
	songHolder.songTitle.setText(mApp.getPlayingSongTitle(renderer));
	
	// The play button shows the stop image while the renderer is playing, matching the toggle in
	// its click handler.
	if(mApp.isPlaying(renderer))
	{
	   System.out.println("--- is playing:"+mApp.isPlaying(renderer));
	   songHolder.playButton.setImageResource(R.drawable.stop_btn);
	}
	else
	{
	   System.out.println("--- no playing:"+mApp.isPlaying(renderer));
	   songHolder.playButton.setImageResource(R.drawable.play_btn);
	}
	
	songHolder.backButton.setOnClickListener(
			new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {

			final RendererIfc renderer = (RendererIfc) getItem(position).getDevice();
			System.out.println("previous mo ----> "+renderer.getFriendlyName());
         mApp.previous(renderer);
  	   	   mApp.onPlaylistChanged();
		}} );

	songHolder.playButton.setOnClickListener(
			new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {

 			final RendererIfc renderer = (RendererIfc) getItem(position).getDevice();
 			

			System.out.println("play ||||||||||||||||| ----> "+"");
			// Stops a playing renderer, or otherwise starts playback at index 0.
			if(mApp.isPlaying(renderer)) {
			   System.out.println("stop mo ----> "+renderer.getFriendlyName());
		     mApp.stop(renderer);   
			} else { 
		    System.out.println("play mo ----> "+renderer.getFriendlyName());
		    mApp.play(renderer,0);
		}
	   	   // The back, play and next handlers all call onPlaylistChanged after the command.
	   	   mApp.onPlaylistChanged();

  	  }} );

	songHolder.nextButton.setOnClickListener(
			new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {

   			final RendererIfc renderer = (RendererIfc) getItem(position).getDevice();
			System.out.println("next mo ----> "+renderer.getFriendlyName());
		    mApp.next(renderer);   
        
			mApp.onPlaylistChanged();  
 
 	 }} );
	
	songHolder.leftButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v)
		{
         final RendererIfc renderer = (RendererIfc) getItem(position).getDevice();
         // A row without a renderer only shows the toast.
         if (renderer == null)  
         {
        	 mApp.toast("Renderer not connected", false);   	
        	 return;
		   }
         // The screen switch comes before setTempRenderer here, while the right button sets the
         // renderer before switching.
         mApp.ScreenTo(false /*left*/);
         mlastClickTime = System.currentTimeMillis();   
      	 mApp.setTempRenderer(renderer);
 
   	}}) ;

	songHolder.rightButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v)
		{
         final RendererIfc renderer = (RendererIfc) getItem(position).getDevice();

         if (renderer == null)  
         {
        	 mApp.toast("Renderer not connected", false);   	
        	 return;
      }
      System.out.println("RendererAdapter ---- :"+renderer.getFriendlyName());
		mApp.setRenderer(renderer);
 	  	mApp.ScreenTo(true /*right*/);
    	mlastClickTime = System.currentTimeMillis();	 
   	}}) ;

	return view;
}
}
