/*
 * Presents the app's privately stored ".didl" playlist files as a pseudo media server, so they can
 * be browsed like any other server device. The root object with an empty id lists the playlists,
 * and a playlist object lists its tracks. Both lists are built on a BrowserFiller thread and
 * handed to the app through setServerList. Context-menu actions delete playlists from private
 * storage or copy them to and from the UPnPlaylists folder on external storage, and the export and
 * import actions are offered only in private mode. A failed copy is reported to the user as a
 * toast.
 */
package com.dalravel.upnpctrl;

import android.content.Context;
import android.os.Environment;
import android.view.ContextMenu;

import com.dalravel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * user interface of the internal playlists service
 * 
 */

public class PlaylistServer implements ServerIfc
{
	private static final String TAG = "PlaylistServer";

	// udn for the playlist "device"
	public static final String UDN = "UDN_PLAYLIST_SERVER";
	/**
	 * Preference key only; nothing in this class reads it.
	 */
	public static final String ENABLED = "playlist_server_enabled";
	private Silanoid mApp;

	// playlists stored in <external storage>/UPnPlaylists
	private final static String PLAYLIST_DIR = "UPnPlaylists";
	public static final String EXT = ".didl";

	private String mUDN;

	public static MediaObject create(Silanoid app)
	{
		// The album art is "@" followed by the drawable's resource id, not a URL.
		return mediaObject(app, app.getString(R.string.playlist_server),
				"@" + R.drawable.folder);
	}

	public static MediaObject mediaObject(Silanoid app, String title,
			String albumArt)
	{
		MediaObject mo = new MediaObject();
		PlaylistServer server = new PlaylistServer(app);
		mo.setDevice(server);
		mo.setTitle(title);
		// The empty id marks the root level, and BrowserFiller tests for it to decide between
		// listing playlists and reading one.
		mo.setId("");
		mo.setAlbumArt(albumArt);
		mo.setUpnpClass("object.device.mediaServer");
		// Every instance gets the same fixed UDN, so all playlist-server objects compare as one
		// device by UDN.
		server.mUDN = UDN;

		Log.v(TAG, "udn: " + server.mUDN);
		return mo;
	}

	PlaylistServer(Silanoid app)
	{
		mApp = app;
	}

	public void release()
	{
		// nothing to do here
	}

	/**
	 * Playlist rows get Delete, plus Export in private mode; the root server row gets Export and
	 * Import, and only in private mode. Any other class gets no entries.
	 */
	public void createContextMenu(int position, ContextMenu menu)
	{
		MediaObject mo = mApp.getServerItem(position);
		if (mo.getUpnpClass().equals(
				"object.container.playlistContainer"))
		{
			menu.add(ContextMenu.NONE, Silanoid.CTXT_DELETE, ContextMenu.NONE,
					R.string.delete);
			if (mApp.PRIVATE_MODE)
			{
				menu.add(ContextMenu.NONE, Silanoid.CTXT_EXPORT, ContextMenu.NONE,
						R.string.exprt);
			}
		}
		else if (mo.getUpnpClass().equals(
				"object.device.mediaServer")
				&& mApp.PRIVATE_MODE)
		{
			menu.add(ContextMenu.NONE, Silanoid.CTXT_EXPORT, ContextMenu.NONE,
					R.string.exprt);
			menu.add(ContextMenu.NONE, Silanoid.CTXT_IMPORT, ContextMenu.NONE,
					R.string.imprt);
		}
	}

	public boolean contextItemSelected(int menuId, int index)
	{
		switch (menuId)
		{
			case Silanoid.CTXT_DELETE:
				{
					MediaObject mo = mApp.getServerItem(index);
					// A playlist item's id is its private file name, for example "Jazz.didl", so
					// the id is passed straight to deleteFile.
					String file = mo.getId();
					mApp.deleteFile(file);
					// The row is removed even if deleteFile reports failure, because its result is
					// not checked.
					mApp.removeServerItem(index);
					break;
				}
			case Silanoid.CTXT_EXPORT:
				{
					MediaObject mo = mApp.getServerItem(index);
					// Export on the root row copies every playlist, while export on a playlist row
					// copies only that file.
					if (mo.getUpnpClass().equals(
							"object.device.mediaServer"))
					{
						// export everything
						exportPlaylists();
					}
					else
					{
						String file = mo.getId();
						exportPlaylist(file);
					}
					break;
				}
			case Silanoid.CTXT_IMPORT:
				importPlaylists();
				break;
		}
		// Returns true for every menu id, including ids this class does not handle.
		return true;
	}

	public void browse(MediaObject mo, boolean addDevice)
	{
		(new BrowserFiller(this, mo, addDevice)).start();
	}

	public MediaQueue requestPlaylist()
	{
		return null;
	}

	// BrowserFiller fills the server panel with items (playlists)
	class BrowserFiller extends Thread
	{
		private MediaObject mObj;
		private ServerIfc mServer;
		private boolean mLevel;

		MediaQueue queue = new MediaQueue();

		BrowserFiller(ServerIfc server, MediaObject obj, boolean level)
		{
			mObj = obj;
			mServer = server;
			mLevel = level;
		}

		public void run()
		{
			// Runs on the worker thread, so every UI update goes through the app's progress and
			// setServerList calls.
			mApp.showProgress("",
					mApp.getString(R.string.loading1, mObj.getTitle()));

			String id = mObj.getId();

			if (id.equals(""))
			{
				// on main level - show all available playlists
				String[] filelist = mApp.fileList();
				for (String file : filelist)
				{
					// Files starting with "." are skipped even when they end in ".didl".
					if ((file.endsWith(EXT)) && (!file.startsWith(".")))
					{
						MediaObject m = new MediaObject();
						m.setDevice(mServer);
						m.setId(file);
						// Strips the extension for display, so "Jazz.didl" becomes the title
						// "Jazz".
						m.setTitle(file.substring(0, file.length() - EXT.length()));
						m.setUpnpClass("object.container.playlistContainer");
						queue.add(m);
					}
				}
			}
			else
			{
				// this is a playlist - get the tracks
				mApp.setDefaultPlaylistName(mObj.getTitle());
				queue = readPlaylist(id);
			}

			// An empty result, such as a missing or unreadable file, leaves the current panel
			// unchanged. The progress dialog is still dismissed.
			if (queue.size() > 0)
			{
				if (id.equals(""))
				{
					// Only the playlist names are sorted; the tracks keep their stored order.
					MediaQueue.sort(queue);
				}
				mApp.setServerList(mObj, queue, mLevel);
			}
			mApp.dismissProgress();
		}
	}

	/**
	 * Returns an empty queue when the file is missing or reading fails, so callers cannot tell a
	 * missing playlist from an empty one.
	 */
	public MediaQueue readPlaylist(String file)
	{
		MediaQueue queue = new MediaQueue();
		try
		{
			FileInputStream fin = mApp.openFileInput(file);
			queue = XmlPlaylist.read(fin);
			fin.close();
		}
		catch (FileNotFoundException e)
		{}
		catch (IOException e)
		{}
		return queue;
	}

	public String getUDN()
	{
		return mUDN;
	}

	public void subscribe()
	{}

	public void unsubscribe()
	{}

	public int deviceType()
	{
		return SERVER;
	}

	public String getFriendlyName()
	{
		return mApp.getString(R.string.playlist_server);
	}

	public boolean refresh(MediaObject it)
	{
		Log.w(TAG, "refreshing shouldn't occur");
		return true;
	}

	public void eventReceived(String variable, String value)
	{}

	public boolean getCapability(int capability)
	{
		// No case is listed, so every capability reports false: no rating or search.
		switch (capability)
		{
			default:
				return false;
		}
	}

	public boolean setRating(MediaObject mo, String rating)
	{
		return false;
	}

	public void exportPlaylists()
	{
		// export every playlist
		String[] filelist = mApp.fileList();
		for (String file : filelist)
		{
			if ((file.endsWith(EXT)) && (!file.startsWith(".")))
			{
				exportPlaylist(file);
			}
		}
	}

	/**
	 * Copies every ".didl" file from the external folder into private storage, overwriting
	 * same-named playlists; the first failure is shown and ends the loop for the remaining files.
	 */
	public void importPlaylists()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			try
			{
				File root = Environment.getExternalStorageDirectory();
				File d = new File(root, PLAYLIST_DIR);
				d.mkdirs();

				String[] filelist = d.list();
				// The same name filter as the browse list decides which external files are
				// imported.
				for (String file : filelist)
				{
					if ((file.endsWith(EXT)) && (!file.startsWith(".")))
					{
						// playlist exists - import
						File f = new File(d, file);
						FileInputStream fin = new FileInputStream(f);
						MediaQueue playlist = XmlPlaylist.read(fin);
						fin.close();

						// MODE_PRIVATE truncates an existing file, so a playlist with the same
						// name is replaced.
						FileOutputStream fos = mApp.openFileOutput(file, Context.MODE_PRIVATE);
						try { XmlPlaylist.write(playlist, fos); } finally { fos.close(); }
					}
				}
			}
			catch (Exception e)
			{
				mApp.toast(R.string.exception1, e.getMessage());
			}
		}
	}

	/**
	 * Does nothing if external storage is not mounted; an error is shown.
	 */
	public void exportPlaylist(String filename)
	{
		String state = Environment.getExternalStorageState();
		// When storage is not mounted the method returns without showing anything.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			try
			{
				File root = Environment.getExternalStorageDirectory();
				File d = new File(root, PLAYLIST_DIR);
				d.mkdirs();

				File f = new File(d, filename);
				// The private copy is read first; a missing file yields an empty queue, which is
				// then written out as an empty playlist.
				MediaQueue playlist = readPlaylist(filename);
				FileOutputStream fos = new FileOutputStream(f);
				try { XmlPlaylist.write(playlist, fos); }
				catch (IOException e) { f.delete(); throw e; } // no part of a failed export is left
				finally { fos.close(); }
			}
			catch (Exception e)
			{
				mApp.toast(R.string.exception1, e.getMessage());
			}
		}
	}
}
