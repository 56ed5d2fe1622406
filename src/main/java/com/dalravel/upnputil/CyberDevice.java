/*
 * Wraps a CyberGarage UPnP Device together with the ControlPoint it was created with. It offers
 * accessors for description fields, service pruning and event subscription, and helpers that post
 * control actions and read their output arguments. Incoming events pass through eventReceived,
 * which unpacks LastChange XML into single variables, and changeState stores them in a sorted map.
 * That map is shared under its own lock with getStateValue, queryStateVariable (which caches query
 * results there) and unsubscribe (which clears it). Failures are logged through the two error
 * methods rather than thrown, and a static helper builds a canned SSDP search response packet for
 * a root device.
 */
package com.dalravel.upnputil;

import android.net.Uri;

import com.dalravel.util.Log;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.http.Date;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.XmlUtil;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class CyberDevice {

    private static final String  TAG = "CyberDevice";
    /**
     * Subscription duration handed to ControlPoint.subscribe by the overloads that take no
     * duration argument.
     */
    private static long DEFAULT_DURATION = 3600;

    /**
     * String.format fills the three %s slots in order: the current HTTP date, the LOCATION URL,
     * and the USN, which the template follows with ::upnp:rootdevice.
     */
    final static String SSDP_RESPONSE = "HTTP/1.1 200 OK\r\n"
            + "CACHE-CONTROL: max-age = 86400\r\n"
            + "DATE: %s\r\n"
            + "EXT: wan\r\n"
            + "LOCATION: %s\r\n"
            + "SERVER: Linux/2.30 / UPnP/1.0 MediaServer/1.0\r\n"
            + "ST: upnp:rootdevice\r\n"
            + "USN: %s::upnp:rootdevice\r\n"
            + "BOOTID.UPNP.ORG: 10000\r\n";

    protected ControlPoint mCtrl;
    protected Device       mDevice;
    /**
     * Last known state-variable values keyed by variable name; every read and write synchronizes
     * on the map itself so event delivery and queries see consistent values.
     */
    protected Map<String, String> mState;
    protected Map<String, String> mOtherState;

    protected CyberDevice(Device device, ControlPoint ctrl){
        mCtrl = ctrl;
        mDevice = device;
        mState = new TreeMap<String, String>(); // sorted map
    }

    /**
     * Fills SSDP_RESPONSE and encodes it with the platform default charset via getBytes(). It
     * returns an empty array if URI parsing throws, and ssdpSearchResponse then builds a
     * zero-length packet from it.
     */
    protected static byte[] ssdpData(String url, String usn) {
        try {
            Uri.parse(url);
        } catch (Exception e) {
            Log.v(TAG, "URI parsing failed");
            return new byte[0];
        }
        Log.v(TAG, "URI parsing succeeded");
        String body = String.format(
                SSDP_RESPONSE, new org.cybergarage.http.Date(Calendar.getInstance()).getDateString(), url, usn);
        return body.getBytes();
    }

    public static SSDPPacket ssdpSearchResponse(String url, String usn) {
        byte[] data = ssdpData(url, usn);
        // The packet length is the full byte count of the filled template, and the timestamp is
        // the current wall-clock time in milliseconds.
        SSDPPacket sp = new SSDPPacket(data, data.length);
        sp.setTimeStamp(System.currentTimeMillis());
        return sp;
    }

    public Device getUpnpDevice(){
        return mDevice;
    }
    public String getDeviceType(){
        return mDevice.getDeviceType();
    }
    public String getFriendlyName(){
        return mDevice.getFriendlyName();
    }
    public String getIconURL(){
        // Only the first icon (index 0) is considered; its URL is resolved by the device into an
        // absolute URL, and a null icon yields an empty string.
        Icon icon = mDevice.getIcon(0);
        return (icon == null) ? "" : mDevice.getAbsoluteURL(icon.getURL());
    }
    public String getLocation(){
        return mDevice.getLocation();
    }
    public String getPresentationURL(){
        // An empty presentation URL is returned as is; any other value is made absolute by the
        // device.
        String url = mDevice.getPresentationURL();
        return (url.equals("")) ? "" : mDevice.getAbsoluteURL(url);
    }
    /**
     * Returns the cached value only, or null if the name was never stored; unlike
     * queryStateVariable it never contacts the device.
     */
    public String getStateValue(String name){
        synchronized(mState){
            return mState.get(name);
        }
    }
    public String getUDN() {
        return mDevice.getUDN();
    }

    /**
     * A LastChange value is an XML document whose InstanceID element holds one child per changed
     * variable, carrying the new value in a val attribute. Each child is stored through
     * changeState, so <InstanceID val="0"><TransportState val="PLAYING"/></InstanceID> stores
     * TransportState=PLAYING. Any other variable name is stored directly with its raw value.
     */
    public void eventReceived(String vname, String value) {
        Log.v(TAG, "eventReceived " + vname + "=" + value);
        if (vname.equals("LastChange")) {
            XmlPullParser parser = new XmlPullParser();
            Node root = null;
            try {
                root = parser.parse(value);
            } catch (ParserException e) {
                // We probably have a badly escaped event value, try fixing it
                Log.e(TAG, "trying to fix");
                // Escapes ampersands that do not begin an entity and parses once more; a second
                // failure is logged as status 404 and the event is dropped with no state change.
                value = XmlUtil.escapeNonEntityAmpersands(value);
                try {
                    root = parser.parse(value);
                } catch (ParserException e2) {
                    Log.e(TAG, "giving up");
                    error(new UPnPStatus(404, "Invalid Event"));
                    return;
                }
            }

            // The search covers the whole tree, so the first InstanceID at any depth is used and
            // later instances are ignored; when none exists nothing is stored.
            Node instanceNode = UpnpUtil.getFirstNodeByTagName(root, "InstanceID");
            if (instanceNode == null) {
                return;
            }

            int nNodes = instanceNode.getNNodes();
            for (int i = 0; i < nNodes; i++) {
                Node node = instanceNode.getNode(i);
                String varName = node.getName();
                String varValue = node.getAttributeValue("val");
                changeState(varName, varValue);
            }
        } else {
            changeState(vname, value);
        }
    }

    /**
     * Removes each service whose type starts with none of the given prefixes. For example, the
     * prefix urn:schemas-upnp-org:service:AVTransport keeps both AVTransport:1 and AVTransport:2.
     * Removals are collected first so the list being iterated is not changed inside the loop, and
     * an empty prefix array removes every service.
     */
    public void pruneServices(String[] wantedServices) {
        ServiceList removeServices = new ServiceList();
        ServiceList serviceList = mDevice.getAllServiceList();
        for (Service service : serviceList) {
            boolean wanted = false;
            for (String serviceType : wantedServices) {
                if (service.getServiceType().startsWith(serviceType)) {
                    wanted = true;
                    break;
                }
            }
            if (!wanted) {
                removeServices.add(service);
            }
        }
        for (Service service : removeServices) {
            Log.v(TAG, "remove service: " + service.getServiceID());
            mDevice.removeService(service);
        }
    }

    /**
     * The inner break means a service matching several prefixes is still subscribed only once,
     * with DEFAULT_DURATION.
     */
    public void subscribeServices(String[] serviceTypes) {
        ServiceList serviceList = mDevice.getAllServiceList();
        for (Service service : serviceList) {
            for (String serviceType : serviceTypes) {
                if (service.getServiceType().startsWith(serviceType)) {
                    subscribe(service);
                    break;
                }
            }
        }
    }

    public void subscribe() {
        subscribe(DEFAULT_DURATION);
    }

    /**
     * Walks getServiceList rather than getAllServiceList, and skips services already reporting
     * isSubscribed, so repeated calls do not resubscribe them.
     */
    public void subscribe(long duration) {
        ServiceList serviceList = getUpnpDevice().getServiceList();
        Log.v(TAG, "adding " + serviceList.size() + " services");
        for (int i = 0; i < serviceList.size(); i++) {
            Service service = serviceList.getService(i);
            if (!service.isSubscribed()) {
                mCtrl.subscribe(service, duration);
                Log.v(TAG, "newly subscribed service UDN: " + service.getServiceID() + " SID: " + service.getSID() + " TimeOut: " + service.getTimeout());
            } else {
                Log.v(TAG, "already subscribed service UDN: " + service.getServiceID() + " SID: " + service.getSID() + " TimeOut: " + service.getTimeout());
            }
        }
    }

    public boolean subscribe(String serviceType) {
        return subscribe(serviceType, DEFAULT_DURATION);
    }

    public boolean subscribe(Service service) {
        return subscribe(service, DEFAULT_DURATION);
    }

    /**
     * Returns true for any non-null service without checking what ControlPoint.subscribe achieved;
     * the log shows the SID and timeout the service holds after the call.
     */
    public boolean subscribe(Service service, long duration) {
        boolean subscribed = false;
        if (service != null) {
            mCtrl.subscribe(service, duration);
            Log.v(TAG, "newly subscribed service UDN: " + service.getServiceID() + " SID: " + service.getSID() + " TimeOut: " + service.getTimeout());
            subscribed = true;
        }
        return subscribed;
    }

    public boolean subscribe(String serviceType, long duration){
        // When no service of that type exists, the null result makes the call return false.
        Service service = mDevice.getServiceByType(serviceType);
        return subscribe(service, duration);
    }

    public void unsubscribe(){
        // Cancels the device's subscriptions through the control point, then drops all cached
        // values so later queries go back to the device.
        mCtrl.unsubscribe(mDevice);
        synchronized(mState){
            mState.clear();
        }
    }


    /**
     * A later value for the same name replaces the earlier one.
     */
    protected void changeState(String vname, String value){
        synchronized(mState){
            mState.put(vname, value);
        }
    }



    /**
     * Returns a cached value when one is present. Otherwise it sends a state-variable query to the
     * device, logs the status if the query fails, and caches the result. Unknown variable names
     * and failed queries both yield and cache an empty string, so later calls return it without
     * querying again.
     */
    protected String queryStateVariable(String name){
        synchronized(mState){
            // The lock is released during the network query, so another thread may store a value
            // meanwhile; that value is kept and returned.
            if (mState.containsKey(name))
                return mState.get(name);
        }
        String value = "";
        StateVariable stateVar = mDevice.getStateVariable(name);
        if(stateVar != null){
            if (stateVar.postQuerylAction()) {
                value = stateVar.getValue();
            } else {
                UPnPStatus error = stateVar.getStatus();
                error(error);
            }
        }
        synchronized(mState){
            if (mState.containsKey(name)) value = mState.get(name);
            else mState.put(name, value);
        }
        return value;
    }


    /**
     * Copies description fields into child nodes of infoNode under dvc: tags. dvc:ip receives the
     * description location, and dvc:presUrl receives the presentation URL unresolved, unlike
     * getPresentationURL; a null node is ignored.
     */
    public void setDeviceInfo(Node infoNode){
        if(infoNode != null){
            infoNode.setNode("dvc:name",     mDevice.getFriendlyName());
            infoNode.setNode("dvc:urlBase",  mDevice.getURLBase());
            infoNode.setNode("dvc:ip",       mDevice.getLocation());
            infoNode.setNode("dvc:manu",     mDevice.getManufacture());
            infoNode.setNode("dvc:manuUrl",  mDevice.getManufactureURL());
            infoNode.setNode("dvc:modelDesc",mDevice.getModelDescription());
            infoNode.setNode("dvc:modelName",mDevice.getModelName());
            infoNode.setNode("dvc:modelNbr", mDevice.getModelNumber());
            infoNode.setNode("dvc:modelUrl", mDevice.getModelURL());
            infoNode.setNode("dvc:serialNbr",mDevice.getSerialNumber());
            infoNode.setNode("dvc:presUrl",  mDevice.getPresentationURL());
            infoNode.setNode("dvc:UDN",      mDevice.getUDN());
            infoNode.setNode("dvc:type",     mDevice.getDeviceType());
            infoNode.setNode("dvc:prodCode", mDevice.getUPC());
        }
    }

    public Action getAction(String action){
        return mDevice.getAction(action);
    }

    public Action getAction(String serviceName, String action){
        return mDevice.getAction(serviceName, action);
    }

    /**
     * Only sets the value on the local action object; nothing is sent until postControlAction.
     */
    public void setArgumentValue(Action act, String name, String value) {
        if (act != null) {
            act.setArgumentValue(name, value);
        }
    }

    public boolean postControlAction(Action act) {
        return postControlAction(act, true);
    }

    /**
     * Returns true only when the device accepted the action. A null action is logged as
     * INVALID_ACTION and returns false. A rejected post logs both the action status and the
     * control status unless showError is false, and input and output arguments are logged only
     * when the log level exceeds 6.
     */
    public boolean postControlAction(Action act, boolean showError) {
        boolean handled = false;
        if (act == null) {
            error(new UPnPStatus(UPnPStatus.INVALID_ACTION, "Invalid Action"));
        } else {
            Log.v(mDevice.getFriendlyName(), "postControlAction s: " + act.getName());
            if (Log.level > 6) {
                ArgumentList argListTemp = act.getInputArgumentList();
                for (Argument arg : argListTemp) {
                    Log.v(TAG, arg.getName() + ": " + arg.getValue());
                }
            }
            if (!act.postControlAction()) {
                if (showError) {
                    error(act.getStatus(), act.getControlStatus());
                }
            } else {
                Log.v(TAG, "postControlAction e: " + act.getName());
                if (Log.level > 6) {
                    ArgumentList argList = act.getOutputArgumentList();
                    for (Argument arg : argList) {
                        Log.v(TAG, arg.getName() + ": " + arg.getValue());
                    }
                }


                handled = true;
            }
        }


        return handled;
    }

    /**
     * Meant to be used after a successful postControlAction; it returns the value of the first
     * output argument whose name matches exactly. A missing list or an unknown name is logged as
     * INVALID_ARGS and yields an empty string, the same result as an argument whose value is
     * empty.
     */
    public String getArgumentValue(Action act, String argName) {
        String argValue = "";
        if(act == null)
            return argValue;
        ArgumentList argList = act.getOutputArgumentList();
        if (argList != null) {
            for(int i = 0; i < argList.size(); i++) {
                Argument arg = argList.getArgument(i);
                String name = arg.getName();
                if(argName.equals(name)){
                    argValue = arg.getValue();
                    return argValue;
                }
            }
        } else {
            error(new UPnPStatus(UPnPStatus.INVALID_ARGS, "Invalid Arg: " + argName));
            return argValue;
        }
        error(new UPnPStatus(UPnPStatus.INVALID_ARGS, "Invalid Arg: " + argName));
        return argValue;
    }

    /**
     * A null action maps to INVALID_ACTION; otherwise the code comes from the action's last
     * status.
     */
    public int getStatusCode(Action action) {
        if (null == action) {
            return UPnPStatus.INVALID_ACTION;//void action
        }
        UPnPStatus status = action.getStatus();
        return status.getCode();
    }


    /**
     * Only logs; subclasses may override these protected methods to report errors another way.
     */
    protected void error(UPnPStatus err){
        Log.e(TAG, "Error " + err.getCode() + ": '" + err.getDescription() + "'");
    }

    protected void error(UPnPStatus stat, UPnPStatus err){
        Log.e(TAG, "Status " + stat.getCode() + ": '" + stat.getDescription() + "'\n" + "Error " + err.getCode() + ": '" + err.getDescription() + "'");
    }
}
