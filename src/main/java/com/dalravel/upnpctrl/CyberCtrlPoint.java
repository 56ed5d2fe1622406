/*
 * A UPnP control point on the CyberLink library that wraps discovered media servers and renderers
 * for the Silanoid app and blacklists every other device type. The constructor reads tuning values
 * from the default shared preferences, registers itself for device changes and GENA events,
 * publishes itself as the app's mCtrlPoint and only then starts discovery. Each incoming event is
 * sequence-checked per subscription id. It is then mapped to the UDN of the device holding that
 * subscription and forwarded to the app. The SSDP notify and search-response callbacks only log.
 */
package com.dalravel.upnpctrl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalravel.util.Log;
import com.dalravel.util.Util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.http.HTTP;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class CyberCtrlPoint extends ControlPoint implements DeviceChangeListener, EventListener, NotifyListener,
SearchResponseListener, UpnpCtrlPointIfc
{
    private static final String TAG = "CyberCtrlPoint";
    public static final String MEDIA_SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:";
    public static final String MEDIA_RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:";
    private Silanoid mApp;
    /**
     * SSDP MX wait in seconds used by search(); the default 5 is replaced by the "mxvalue"
     * preference.
     */
    private int mMx = 5;
    /**
     * Last event sequence number seen for each subscription id.
     */
    private Map<String, Long> mSidSeq;

    CyberCtrlPoint(Silanoid app, int gena)
    {
        // The two ports handed to ControlPoint are gena and gena + 50, e.g. 4004 and 4054.
        super(gena, gena + 50);
        mApp = app;
        mSidSeq = new TreeMap<String, Long>();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Blacklisted UDNs are registered before start(), so the first search already skips them.
        List<String> blacklist = mApp.getUpnpBlacklist();
        for (String udn: blacklist)
        {
            addToUdnBlacklist(udn);
        }

        HTTP.setChunkSize(32768);
        setNMPRMode(true);
        addDeviceChangeListener(this);
        addEventListener(this);
        mMx = Util.toInt(prefs.getString("mxvalue", "5"));
        int monitoring = Util.toInt(prefs.getString("monitoring", "60"));
        // Clamps the monitoring interval to at least 15, e.g. a stored "10" becomes 15, while the
        // default stays 60.
        if (monitoring < 15)
            monitoring = 15;
        setExpiredDeviceMonitoringInterval(monitoring);
        setPreExpiredTime(120);
        setAlivePolling(prefs.getBoolean("alive", true));
        int retries = Util.toInt(prefs.getString("subretry", "2"));
        // Negative retry counts become 0; the default is 2.
        if (retries < 0)
            retries = 0;
        setSubscriptionRetries(retries);
        // Devices found while start() runs already take their control point from the app.
        mApp.mCtrlPoint = this;
        // start() comes last so every setting above is in effect when discovery begins.
        start();
    }

    public static void setConnTimeout(int to)
    {
        HTTPRequest.setConnTimeout(to);
    }
    public static void setReadTimeout(int to)
    {
        HTTPRequest.setReadTimeout(to);
    }

    // UpnpCtrlPointIfc interface
    @Override
    public void release()
    {
        stop();
    }

    /**
     * The first event of a SID is only recorded. A later one counts as lost when it skips ahead,
     * e.g. stored 3 and received 5. The new number is always stored, even when it is lower.
     */
    private void checkSequence(String sid, long seq)
    {
        Long s = mSidSeq.get(sid);
        if (s != null)
        {
            if (seq > s + 1)
            {
                Log.v(TAG, "event lost for " + sid + " seq: " + seq);
            }
        }
        mSidSeq.put(sid, seq);
    }

    // DeviceChangeListener interface
    @Override
    public void deviceAdded(Device upnpDevice)
    {
        UpnpDeviceIfc device = null;
        // Prefix match, so any version suffix such as ":1" or ":2" is accepted.
        if (upnpDevice.getDeviceType().startsWith(MEDIA_SERVER_TYPE))
        {
            device = new CyberServer(mApp, upnpDevice);
        }
        else if (upnpDevice.getDeviceType().startsWith(MEDIA_RENDERER_TYPE))
        {
            // Renderers without SetAVTransportURI are dropped without being wrapped or
            // blacklisted.
            if (upnpDevice.getAction("SetAVTransportURI") == null)
            {
                Log.d(TAG, "NO Transport Service available!");
                return;
            }
            device = new CyberRenderer(mApp, upnpDevice);
        }
        else
        {
            // Any other device type is blacklisted by UDN and removed; device stays null, so the
            // app never sees it.
            addToUdnBlacklist(upnpDevice.getUDN());
            removeDevice(upnpDevice);
        }
        if (device != null)
        {
            mApp.addUpnpDevice(device);
        }
    }

    // NotifyListener interface
    @Override
    public void deviceNotifyReceived(SSDPPacket packet)
    {
        Log.v(TAG, "notify received: " + packet.toString());
        if (packet.isDiscover())
        {
            String st = packet.getST();
            Log.v(TAG, "ssdp:discover : ST = " + st);
        }
        else if (packet.isAlive())
        {
            String usn = packet.getUSN();
            String nt = packet.getNT();
            String url = packet.getLocation();
            Log.v(TAG, "ssdp:alive : uuid = " + usn + ", NT = " + nt + ", location = " + url);
        }
        else if (packet.isByeBye())
        {
            String usn = packet.getUSN();
            String nt = packet.getNT();
            Log.v(TAG, "ssdp:byebye : uuid = " + usn + ", NT = " + nt);
        }
    }

    @Override
    public void deviceRemoved(Device device)
    {
        Log.v(TAG, "device removed: " + device.getUDN());
        // The app drops its wrapper by the same UDN it was added under.
        mApp.removeDevice(device.getUDN());
    }

    // SearchResponseListener interface
    @Override
    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket)
    {
        Log.v(TAG, "search Response uuid: " + ssdpPacket.getUSN() +
                " target: " + ssdpPacket.getST() + " location: " +
                ssdpPacket.getLocation() + " lease: " + ssdpPacket.getLeaseTime());
    }

    // EventListener interface
    @Override
    public void eventNotifyReceived(String sid, long seq, String name, String value)
    {
        Log.v(TAG, "event received: " + sid + " seq: " + seq + " name: " + name);
        checkSequence(sid, seq);
        // Stays empty unless some known device has a subscriber service for this sid.
        String uuid = "";
        DeviceList devList = getDeviceList();
        int devCnt = devList.size();
        for (int n=0; n<devCnt; n++)
        {
            Device dev = devList.getDevice(n);
            Service service = dev.getSubscriberService(sid);
            if (service != null)
            {
                uuid = dev.getUDN();
                break;
            }
        }
        Log.v(TAG, "device uuid: '" + uuid + "'");
        // An event whose sid matches no device only raises a toast.
        if (uuid != "")
            mApp.onEventReceived(uuid, sid, seq, name, value);
        else
            mApp.toast(R.string.unhandled_event);
    }

    @Override
    public void search()
    {
        // Searches for root devices using the configured MX.
        search("upnp:rootdevice", mMx);
    }
}
