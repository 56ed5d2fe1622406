/*
 * Common contract for devices in the list: a type from the constants below, context-menu handling,
 * event subscription, names and release.
 */
package com.dalravel.upnpctrl;

import android.view.ContextMenu;

public interface DeviceIfc {
    public static final int UNKOWN = 0;
    public static final int RENDERER = 1;
    public static final int SERVER = 2;
    
    public int deviceType();

    public boolean contextItemSelected(int item, int position);
    public void createContextMenu(int position, ContextMenu menu);
    
    public void subscribe();
    public void unsubscribe();
    public void eventReceived(String uuid, String event);

    public String getFriendlyName();
    public String getUDN();

    public void release();
}
