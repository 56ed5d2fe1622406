/*
 * Lets the launcher create a shortcut that opens a saved playlist. When started with the
 * create-shortcut action, it lists the playlist files in the app's private storage. The chosen
 * name becomes a shortcut intent for Silanoid carrying the playlist name. The icon is the first
 * item's album art when that loads, otherwise the app icon. The activity finishes after a choice
 * or any key press.
 */
package com.dalravel.upnpctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.dalravel.util.BitmapCache;
import com.dalravel.util.Log;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Vector;

public class LauncherShortcuts extends Activity {
    private static final String TAG = "LauncherShortcuts";


    @Override
        public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Intent intent = getIntent();
	String action = intent.getAction();
	// With any other action, the activity stays open and shows nothing.
	if(Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
	    playlistDialog();
	}
    }

    private void playlistDialog() {
		String[] filelist = fileList();
		Vector<String> files = new Vector<String>();

		for(String file : filelist) {
		    // Only ".didl" files count, and names starting with a dot are skipped.
		    if(file.endsWith(".didl") && !file.startsWith(".")) {
			files.add(file);
		    }
		}
		Collections.sort(files);

		CharSequence[] items = new CharSequence [files.size()];
		for(int i = 0; i < files.size(); i++) {
		    String file = files.get(i);
		    // Shows the name without its extension, so "party.didl" becomes "party";
		    // getPlaylistIcon adds the extension back when reading.
		    items[i] = file.substring(0, file.length() - ".didl".length());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_playlist));
		builder.setItems(
				 items,
				 new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int item) {
					 setupShortcut(items[item]);
					 finish();
				     }
				 }
				 ).setOnKeyListener(new DialogInterface.OnKeyListener()  {
					 // Any key closes the activity without setting a result.
					 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					     finish();
					     return true;
					 }
				     }
					);

		builder.show();
    }

    /**
     * Returns null when the playlist cannot be read or is empty, or when its first item's small
     * art does not load, so the caller falls back to the app icon.
     */
    private Bitmap getPlaylistIcon(CharSequence playlist) {
	MediaQueue list = new MediaQueue();
	try {
	    FileInputStream in = openFileInput(playlist + ".didl");
	    list = XmlPlaylist.read(in);
	    in.close();
	} catch(Exception e) {
	}
		
	Bitmap bitmap = null;
	if(list.size() > 0) {
	    MediaObject obj = list.get(0);

	    String uri = MediaAlbumArt.getAlbumArtURI(obj, MediaAlbumArt.ICON);
	    Log.v(TAG, "AlbumArtURI: " + uri);

	    bitmap = BitmapCache.getBitmap(MediaAlbumArt.getAlbumArtURI(obj, MediaAlbumArt.SMALL));
	} 

	return bitmap;
    }

    /**
     * Only sets the result; the dialog's click handler then finishes the activity.
     */
    private void setupShortcut(CharSequence playlist){
	Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);

	shortcutIntent.setClassName(this, Silanoid.class.getName());

	shortcutIntent.putExtra( Silanoid.EXTRA_PLAYLIST, playlist);
		
	// Then, set up the container intent (the response to the caller)
	Intent intent = new Intent();
	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, playlist);
		
	Bitmap bitmap = getPlaylistIcon(playlist);



	if(bitmap != null) {
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
	} else {
	    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_s);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	}

	// Now, return the result to the launcher
	setResult(RESULT_OK, intent);
    }
}
