package com.dalravel.upnpctrl;

import org.cybergarage.xml.Node;

/**
 * A device found by the UPnP control point; CyberDevice provides these members for CyberServer and
 * CyberRenderer.
 */
public interface UpnpDeviceIfc extends DeviceIfc {
    public String getDeviceType();
    public String getFriendlyName();
    public String getIconURL();
    /**
     * infoNode is a device description node from the cybergarage XML parser.
     */
    public void setDeviceInfo(Node infoNode);
}
