/*
 * Saves the media resource of one MediaObject to external storage, either as a temporary cache
 * file or as a named file the user confirms. matchRes picks the first res whose protocolInfo fits
 * a known protocol and sets the URL, folder and extension. fileName then builds the target path
 * from those fields, so it must run after matchRes. download copies the URL's bytes to the file.
 * guiDownload does the same on a background thread, showing progress and an error toast and
 * requesting a media scan.
 */
package com.dalravel.upnpctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dalravel.upnputil.UpnpUtil;
import com.dalravel.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;

public class Download {
    private static final String TAG = "Download";
    private static final String CACHE_DIR = "UPnPlayCache";
    private Silanoid mApp;
    private MediaObject mObj;
    private SharedPreferences mPrefs;
    /**
     * These three fields are set by matchRes; when no res matches, they keep "", "" and
     * "Download".
     */
    private String mRes = "";
    private String mExt = "";
    private String mDir = "Download";
    private File mFile;
    /**
     * When set, fileName makes a temp file in the cache folder instead of the named path.
     */
    private boolean mTemporary = false;

    public Download(Silanoid app, MediaObject obj) {
	mApp = app;
	mObj = obj;
	mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    /**
     * Returns the temp file's path, or "" when storage is not mounted, the temp file cannot be
     * made or the copy fails.
     */
    public String cacheUrl() {
	mTemporary = true;

	matchRes();
	if(!fileName()) return "";
	
	return download(mRes, mFile) ? mFile.getPath() : "";
    }

    /**
     * Asks for the target path in a dialog on the UI thread and passes the edited value to
     * guiDownload.
     */
    public void downloadUrl( ) {
	matchRes();
	if(!fileName()) {
	    mApp.toast(R.string.noxstorage_msg);
	    return;
	}

	mApp.runOnUiThread(new Runnable() {
		public void run() {
		    mApp.edit(mApp.getString(R.string.download), 
			      mApp.getString(R.string.save_as), 
			      mFile.getAbsolutePath(), 
			      new Silanoid.EditCallback() {
				  @Override
				      public void run() {
				      guiDownload(mRes, mEditValue);
				  }
			      }
			      );
		}
	    }
	    );
    }

    /**
     * Checks each res in document order against the protocols in array order, so the first res
     * with any match wins.
     */
    boolean matchRes() {
	NodeList resList = UpnpUtil.getNodesByTagName(mObj.getMetaData(), "res");
	for(Node res: resList) {
	    // Lowercased, so the patterns are matched against lower-case text.
	    String protocolInfo = res.getAttributeValue("protocolInfo").toLowerCase();

	    for(int j = 0; j < MediaObjectType.protocols.length; j++) {
		MediaObjectType.Protocol protocol = MediaObjectType.protocols[j];
			
		if(protocolInfo.matches(protocol.pattern)) {
		    mRes = res.getValue();
		    mDir = protocol.directory;
		    mExt = protocol.extension;
		    return true;
		}
	    }
	}
	
	return false;
    }

    /**
     * Pairs of a character and its replacement, for characters not allowed in FAT file names.
     */
    private static final String[] txt_dos =	{
	"\"", "-",
	"*", "+",
	"/", "_",
	":",  "_",
	"<", "[",
	">", "]",
	"?",  "_",
	"\\", "_",
	"|", "_"
    };

    /**
     * For example, "AC/DC: Live?" becomes "AC_DC_ Live_", and names that are exactly "." or ".."
     * become "_" or "__".
     */
    static String fatFileName(String name) {
	for(int i = 0; i < txt_dos.length; i+=2) {
	    name = name.replace(txt_dos[i], txt_dos[i + 1]);
	}

	if(name.equals(".") || name.equals("..")) {
	    name = name.replace(".", "_");
	}

	return name;
    }

    /**
     * Sets mFile and returns true only when external storage is mounted. A named download gets
     * storage/[dwn_subdir/]mDir/[album/]title.ext, with album and title made FAT-safe.
     */
    boolean fileName() {
	boolean ret = false;
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    mFile = Environment.getExternalStorageDirectory();

	    if(mTemporary) {
		try {
		    mFile = new File(mFile, CACHE_DIR);
		    mFile.mkdirs();
		    // createTempFile inserts a unique part between "upnplay" and the suffix; with no
		    // matched extension the suffix is just ".".
		    mFile = File.createTempFile("upnplay", "." + mExt, mFile);
		    ret = true;
		} catch(Exception e) {
		}
	    } else {
		String subdir = mPrefs.getString("dwn_subdir", "");
		if(!subdir.equals("")) {
		    mFile = new File(mFile, subdir);
		}
		
		mFile = new File(mFile, mDir);
		
		String album = mObj.getAlbum();
		if(!album.equals("")) {
		    mFile = new File(mFile, fatFileName(album));
		}
		
		mFile = new File(mFile, fatFileName(mObj.getTitle()) + (mExt.equals("") ? "" : "." + mExt) );
		Log.v(TAG, "download file: " + mFile.getAbsolutePath());
		ret = true;
	    }
	}

	return ret;
    }

    /**
     * Copies one byte at a time through 8 KB buffers. Returns true only after the whole stream has
     * been read and flushed, and false for a null file or any IOException.
     */
    boolean download(String res, File file) {
	boolean ret = false;
	
	if(file != null) {
	    Log.v(TAG, "download '" + res + "' => " + file.getPath());

	    ret = false;
	    // Creates missing folders, such as the album folder, before the file is opened.
	    file.getParentFile().mkdirs();
	    InputStream is = null;
	    OutputStream os = null;
	    try {
		URL aURL = new URL(res);
		URLConnection conn = aURL.openConnection();
		conn.connect();
		
		is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is, 8192);
		os = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(os, 8192);

		while(true) {
		    int datum = bis.read();
		    if(datum == -1) {
			break;
		    }
		    
		    bos.write(datum);
		}
		bos.flush();
		
		bis.close();
		is.close();
		bos.close();
		os.close();

		ret = true;

	    } catch( IOException e ) {
		Log.e(TAG, "io exception: ", e);
	    } finally {
		// closed also when the copy fails
		try { if(is != null) is.close(); if(os != null) os.close(); } catch(IOException e) {}
	    }
	    
	    Log.v(TAG, "download " + (ret ? "" : "un" )  + "successfull");

	    
	}
	
	return ret;
    }

    /**
     * Runs on a new thread, so the network copy stays off the UI thread.
     */
    void guiDownload(final String res, final String path) {
	new Thread(new Runnable() {
		public void run() {
		    
		    mApp.showProgress("", mApp.getString(R.string.downloading1, mObj.getTitle()));
		    File file = new File(path);
		    // a bare file name goes to the folder that the dialog proposed
		    if(file.getParentFile() == null) file = new File(mFile.getParentFile(), path);
		    boolean downloaded = download(res, file);
		    mApp.dismissProgress();					 
		    if(!downloaded) {
			mApp.toast(R.string.dnldfailed_msg1, mObj.getTitle());
		    } else {
			// looked up by reflection so the app still runs where scanFile is missing
			String[] paths = {file.getPath()};
			try {
			    Class c = MediaScannerConnection.class;
			    Class listener = Class.forName("android.media.MediaScannerConnection$OnScanCompletedListener");
			    Method m = c.getMethod("scanFile", new Class[] {
				    Context.class, 
				    String[].class, 
				    String[].class, 
				    listener
				});
			    // scanFile is static, so the target is null; the mime types and listener are
			    // passed as null.
			    m.invoke(null, mApp, paths, null, null);
			} catch(Exception e) {
			}
		    }
		}
	    }
	    ).start();
    }
}
