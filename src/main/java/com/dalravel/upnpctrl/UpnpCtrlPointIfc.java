package com.dalravel.upnpctrl;

import org.cybergarage.upnp.ssdp.SSDPPacket;

/**
 * The UPnP control point as Silanoid uses it: searching for devices, adding a device from a search
 * response and stopping.
 */
public interface UpnpCtrlPointIfc {
    public void search();
    /**
     * packet is the SSDP search response that announced the device to add.
     */
    public void addDevice(SSDPPacket packet);
    public void release();
}
