/*
 * Represents a media server entered by hand as a host, port and description path, and keeps it in
 * the default SharedPreferences so it survives restarts. The static mediaObject methods wrap a
 * server in a MediaObject for the device list, built either from given fields or from the
 * preference stored under its udn. editDevice shows a form and passes the entered values to a
 * Callback. That callback's run either creates a new entry (CreateCallback) or replaces this one
 * (EditCallback). Preferences hold a "wans" entry listing the saved udns and, per udn, its name,
 * location and udn joined together; addPrefs and removePrefs update both in one commit.
 */
package com.dalravel.upnpctrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.util.Vector;

class CyberWanServer implements ServerIfc {
    private static final String TAG = "CyberWanServer";
    private String mFriendlyName;
    private String mLocation;
    private String mUDN;

    private Silanoid mApp;
    private SharedPreferences mPrefs;

    CyberWanServer(Silanoid app) {
	mApp = app;
	mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    /**
     * Builds the list entry. The title comes from getFriendlyName, so it ends in " (WAN)", and the
     * art string is "@" followed by the drawable id.
     */
    public static MediaObject mediaObject(Silanoid app, String friendlyName, String location, String udn) {
	
	MediaObject mo = new MediaObject();
	
	CyberWanServer server = new CyberWanServer(app);
	server.mFriendlyName = friendlyName;
	server.mLocation = location;
	server.mUDN = udn;
	
	mo.setDevice(server);
	mo.setTitle(server.getFriendlyName());
	mo.setAlbumArt("@" + R.drawable.wan_server);
	mo.setUpnpClass("object.device.mediaServer");
	return mo;
    }
	
    /**
     * Rebuilds the entry from the preference stored under udn. A missing value, or one with fewer
     * than three parts, falls back to a fixed name and location string ending in the given udn, so
     * any udn still yields an object.
     */
    public static MediaObject mediaObject(Silanoid app, String udn) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	Log.v(TAG, "udn: " + udn);

	Vector<String> props = Util.splitString(prefs.getString(udn, ""));
	if(props.size() < 3) {
	    Log.v(TAG, "prop size: " + props.size());
	    props = Util.splitString("name,http://0.0.0.0:0/description.xml," + udn);
	} 
	
	Log.v(TAG, "udn prefs: \n" + prefs.getString(udn, "name\r\nlocation\r\nudn"));
	return CyberWanServer.mediaObject(app, props.get(0), props.get(1), props.get(2));
    }

    /**
     * Carries the dialog values. editDevice's OK handler sets all four fields and then calls run,
     * which does nothing in this base class.
     */
    public static class Callback implements Runnable {
	Silanoid mApp;
	String mFriendlyName;
	String mLocation;
	String mUDN;

	public void run() {
	}
    }

    public static void editDevice(final Silanoid app, final String friendlyName, final String location, final String udn, final Callback cb) {
	Log.v(TAG, "create");
	
	String host = "";
	String port = "";
	String description = "";

	if(!location.equals("")) {
	    try {
		Uri uri = Uri.parse(location);
		host = uri.getHost();
		description = uri.getPath();
		port = new Integer(uri.getPort()).toString();
	    } catch (Exception e) {
	    }
	}      

	LayoutInflater li = LayoutInflater.from(app);
	View edit = li.inflate(R.layout.wan_edit, null);
	
	final EditText hostEd = (EditText) edit.findViewById(R.id.host);
	final EditText portEd = (EditText) edit.findViewById(R.id.port);
	final EditText descriptionEd = (EditText) edit.findViewById(R.id.description);
	final EditText udnEd = (EditText) edit.findViewById(R.id.udn);
	final EditText nameEd = (EditText) edit.findViewById(R.id.friendlyName);
	
	hostEd.setText(host);
	portEd.setText(port);
	descriptionEd.setText(description);
	udnEd.setText(udn);
	nameEd.setText(friendlyName);

	AlertDialog.Builder builder = new AlertDialog.Builder(app);
	builder.setIcon(R.drawable.icon_s);
	builder.setView(edit);
	
	
	// Cancel only closes the dialog, and cb is never run.
	builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int button) {
		}
	    }
	    );
	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  {
		public void onClick(DialogInterface dialog, int button) {
		    String description = descriptionEd.getText().toString();
		    if(!description.startsWith("/")) {
			description = "/" + description;
		    }

		    cb.mApp = app;
		    cb.mFriendlyName = nameEd.getText().toString();
		    cb.mLocation = "http://" + hostEd.getText().toString() + ":" + portEd.getText() + description;
		    cb.mUDN = udnEd.getText().toString();

		    // Called from the click handler only after every field of cb has been set.
		    cb.run();
		}
		
	    }
	    );
	builder.show();
    }

    /**
     * With no server, the form opens empty for a new entry; otherwise it is filled from that
     * server.
     */
    public static void mediaObject(Silanoid app, CyberServer server, Callback cb) {
	if(server == null) {
	    editDevice(app, "", "", "", cb);
	} else {
	    editDevice(app, server.getFriendlyName(), server.getLocation(), server.getUDN(), cb);
	}
    }

    /**
     * Builds the entry from the dialog values, adds it to the app's list and then persists it.
     */
    public static class CreateCallback extends Callback {
	@Override
	public void run() {
	    final MediaObject mo = CyberWanServer.mediaObject(mApp, mFriendlyName, mLocation, mUDN);
	    mApp.addServer(mo);
	    
	    ((CyberWanServer) mo.getDevice()).addPrefs();
	}
	
    }
    
    /**
     * An inner class, so run can reach the server being edited through CyberWanServer.this.
     */
    public class EditCallback extends Callback {
	@Override
	public void run() {
	    
	    CyberWanServer cs = CyberWanServer.this;
	    // The old device and preferences go first, while mUDN still holds the old value that
	    // removePrefs keys on. The new values are then saved, and the entry is re-read from
	    // preferences.
	    mApp.removeDevice(cs.getUDN());
	    cs.removePrefs();
	    cs.mFriendlyName = mFriendlyName;
	    cs.mLocation = mLocation;
	    cs.mUDN = mUDN;
	    cs.addPrefs();
	    mApp.addServer(CyberWanServer.mediaObject(mApp, mUDN));
	}
    }

    /**
     * Connects only when the app has not already created a device for mUDN; otherwise it just
     * reports that the server is available.
     */
    public void browse(final MediaObject mo, boolean level) {
	if(mApp.isCreatedDevice(mUDN)) {
	    mApp.toast(R.string.available1, mFriendlyName);
	} else {
	    mApp.toast(R.string.connecting1, mFriendlyName);
	    mApp.addCyberDevice(mLocation, mUDN);
	}
    }

    /**
     * Returns true for the two items added by createContextMenu and false for any other item.
     */
    public boolean contextItemSelected(int item, int position) {
	switch(item) {
	case R.id.MI_device_delete:
	    Log.v(TAG, "delete device");
	    mApp.removeDevice(getUDN());
	    Log.v(TAG, "remove  Prefs");
	    removePrefs();
	    Log.v(TAG, "removed Prefs");
	    return true;
	case R.id.MI_device_edit:
	    editDevice(mApp, mFriendlyName, mLocation, mUDN, new EditCallback());
	    return true;
	default:
	    return false;
	}
    }

    public void createContextMenu(int position, ContextMenu menu) {
	menu.add(0, R.id.MI_device_delete, 0, R.string.delete);
	menu.add(0, R.id.MI_device_edit, 0, R.string.edit);
    }
    
    public int deviceType() { return SERVER; }

    public boolean getCapability(int mask) {
	return false;
    }

    // DeviceIfc
    public String getFriendlyName() {
	return mFriendlyName + " (WAN)";
    }

    public String getUDN() {
	// Adds the "wan:" prefix; the preference keys and browse use the bare mUDN.
	return "wan:" + mUDN;
    }

    public boolean refresh(MediaObject it) { return false; }
    public void release() {}
    public MediaQueue requestPlaylist() { return null; }

    public boolean setRating(MediaObject mo, String rating) { return false; }
    public void subscribe() {}
    public void unsubscribe() {}
    public void eventReceived(String uuid, String event) {}

    /**
     * Writes this server's three fields under mUDN and appends mUDN to the "wans" list. commit
     * writes synchronously.
     */
    public void addPrefs() {
	SharedPreferences.Editor edPrefs = mPrefs.edit();

	Vector<String> udns = Util.splitString(mPrefs.getString("wans", ""));
	String[] udnarr = { mFriendlyName, mLocation, mUDN};

	udns.add(mUDN);
	edPrefs.putString(mUDN, Util.joinStrings(udnarr));
	edPrefs.putString("wans", Util.joinStrings(udns));
	edPrefs.commit();
    }
    
    /**
     * Deletes the entry under mUDN and only the first matching udn in the "wans" list, then saves
     * the shortened list.
     */
    public void removePrefs() {
	SharedPreferences.Editor edPrefs = mPrefs.edit();

	edPrefs.remove(mUDN);
	
	Log.v(TAG, "udns:" + mPrefs.getString("wans", ""));
	Vector<String> udns = Util.splitString(mPrefs.getString("wans", ""));
	for(int i = 0; i < udns.size(); i++) {
	    Log.v(TAG, udns.get(i) + " == " + mUDN);
	    if(udns.get(i).equals(mUDN)) {
		udns.remove(i);
		break;
	    }
	}

	edPrefs.putString("wans", Util.joinStrings(udns));
	edPrefs.commit();
    }

}
