/*
 * A CyberLink device that batches state changes into UPnP AV LastChange events and dispatches
 * incoming actions by reflection. start() gives each service that has a LastChange variable a
 * LastChangeNode, an Event XML tree with an InstanceID val="0" child. setStateVariableValue sets
 * the variable and also queues a name/value child in its service's node. flushEvents later writes
 * each pending tree as that service's LastChange value and clears it. On a new subscription the
 * matching node is filled with a snapshot of the other variables before the library answers. An
 * action named X is handled by a public method actionX(Action) looked up on AndroidRenderer.
 */
package com.dalravel.upnpctrl;

import com.dalravel.util.Log;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.ServiceStateTable;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.control.QueryListener;
import org.cybergarage.upnp.event.SubscriptionRequest;
import org.cybergarage.xml.Node;

class CyberLCDevice extends Device implements ActionListener, QueryListener
{
    private static final String TAG = "CyberLCDevice";
    private static final String A_ARG_TYPE = "A_ARG_TYPE";
    private static final String INSTANCE_ID = "InstanceID";
    private static final String LAST_CHANGE = "LastChange";
    private static final String EVENT_XMLNS = "urn:schemas-upnp-org:metadata-1-0/AVT/";
    private static final String EVENT = "Event";
    private static final String VAL = "val";
    /**
     * One node per service with a LastChange variable, filled only by start(); while it is empty,
     * setStateVariableValue just sets the variable.
     */
    private List<LastChangeNode> mLastChangeNodes;

    CyberLCDevice()
    {
        mLastChangeNodes = new LinkedList<LastChangeNode>();
    }
    
    // Device
    @Override
    public boolean start()
    {
        // Nodes are built before super.start() so they exist before any subscription can arrive.
        ServiceList services = getServiceList();
        for (Service service: services)
        {
            if (service.hasStateVariable(LAST_CHANGE))
            {
                Log.v(TAG, "LastChange Service found");
                mLastChangeNodes.add(new LastChangeNode(service, service.getStateVariable(LAST_CHANGE)));
            }
            else
            {
                Log.v(TAG, "No LastChange in Service");
            }
        }
        setNMPRMode(true);
        return super.start();
    }

    @Override
    public synchronized void deviceEventNewSubscriptionRecieved(Service service, SubscriptionRequest subReq)
    {
        // The matching node collects all current values and is flushed while LastChange has event
        // sending turned off. The snapshot becomes LastChange's value for the initial event that
        // super sends.
        for (LastChangeNode lastChange: mLastChangeNodes)
        {
            if (service.getServiceID().equals(lastChange.getService().getServiceID()))
            {
                Log.v(TAG, "Start LastChange subscription of" + service.getServiceID());
                lastChange.setAllValues();
                lastChange.setSendEvents(false);
                lastChange.flush();
                lastChange.setSendEvents(true);
                break;
            }
        }
        StateVariable lastChange = service.getStateVariable(LAST_CHANGE);
        if (lastChange != null)
        {
            // toggle event sending of the LastChange variable
            lastChange.setSendEvents(false);
            lastChange.setSendEvents(true);
        }
        // Runs after the LastChange value holds the snapshot.
        super.deviceEventNewSubscriptionRecieved(service, subReq);
    }

    // derived classes have to override this method if they want to
    // react to queries
    @Override
    public boolean queryControlReceived(StateVariable stateVar)
    {
        Log.v(TAG, "queryControlReceived " + stateVar.getName());
        return false;
    }
    
    // ActionListener
    @Override
    public boolean actionControlReceived(Action action)
    {
        // Returned as false whenever the handler is not found or fails.
        boolean status = false;
        String actionName = action.getName();
        Log.v(TAG, "actionControlReceived " + actionName);
        // For action "Play" this looks up actionPlay(Action). invoke throws when this object is
        // not an AndroidRenderer, and the catch handles that too.
        Class rendererClass = AndroidRenderer.class;
        try
        {
            Log.v(TAG, "searching for method " + actionName);
            Method m = rendererClass.getMethod("action" + actionName, Action.class);
            Log.v(TAG, "method found");
            status = (Boolean) m.invoke(this, action);
        }
        catch (Exception e)
        {
            // Any failure sets INVALID_ACTION and returns false. This includes a missing method,
            // an exception from the handler, or a null result failing to unbox.
            action.setStatus(UPnPStatus.INVALID_ACTION, "Action '" + actionName + "' not implemented");
        }
        return status;
    }

    /**
     * Serialises as <Event xmlns=...><InstanceID val="0"> with one child per queued change;
     * mFlushed is false while changes are pending.
     */
    class LastChangeNode extends Node
    {
        private Service mService;
        private Node mInstanceId;
        private StateVariable mLastChange;
        private boolean mFlushed;

        LastChangeNode(Service service, StateVariable lastChange)
        {
            super(EVENT);
            mService = service;
            setAttribute("xmlns", EVENT_XMLNS);
            mInstanceId = new Node(INSTANCE_ID);
            addNode(mInstanceId);
            mInstanceId.addAttribute(VAL, "0");
            mLastChange = lastChange;
            // Starts flushed because no changes are queued yet.
            mFlushed = true;
        }

        public Service getService()
        {
            return mService;
        }

        public synchronized void setAllValues()
        {
            ServiceStateTable list = mService.getServiceStateTable();
            // Variables that send their own events are skipped, and so are A_ARG_TYPE ones.
            for (StateVariable var: list)
            {
                if (var.isSendEvents())
                    continue;
                String name = var.getName();
                if (name.startsWith(A_ARG_TYPE))
                    continue;
                addValue(name, var.getValue());
            }
        }
        
        public void setSendEvents(boolean set)
        {
            mLastChange.setSendEvents(set);
        }

        public synchronized void addValue(String name, String value)
        {
            // Nothing is deduplicated: the same name added twice gives two children.
            Node variable = new Node(name);
            variable.setAttribute(VAL, value);
            mInstanceId.addNode(variable);
            mFlushed = false;
        }

        public synchronized void flush()
        {
            Log.v(TAG, "flush " + mService.getServiceID());
            // Without queued changes LastChange is left as it is. After writing, only the
            // InstanceID children are removed, so the node can be reused.
            if (!mFlushed)
            {
                Log.v(TAG, "flush LastChange: \"" + toString() + "\"");
                mLastChange.setValue(toString());
                mInstanceId.removeAllNodes();
                mFlushed = true;
            }
        }
    }

    public void flushEvents()
    {
        Log.v(TAG, "flushEvents");
        for (LastChangeNode lastChange: mLastChangeNodes)
        {
            lastChange.flush();
        }
    }
    
    public void setArgumentValue(Action action, String name, String value)
    {
        Argument argument = action.getArgument(name);
        // A name that is not an argument of the action gives a null argument and a
        // NullPointerException here.
        argument.setValue(value);
    }

    public void setRelatedArgument(Action action, String name, String related)
    {
        Argument argument = action.getArgument(name);
        // Copies the current value of the device state variable named related into the argument.
        String value = getStateVariable(related).getValue();
        argument.setValue(value);
    }
    public void setStateVariableValue(String name, String value)
    {       
        Log.v(TAG, "setStateVariableValue " + name);
        StateVariable variable = getStateVariable(name);
        Service service = variable.getService();
        for (LastChangeNode lastChange: mLastChangeNodes)
        {
            Log.v(TAG, "compare: " + service.getServiceID() + " with " + lastChange.getService().getServiceID());
            // Only the first node whose service ID matches gets the change.
            if (service.getServiceID().equals(lastChange.getService().getServiceID()))
            {
                Log.v(TAG, "addLastChangeValue " + name);
                lastChange.addValue(name, value);
                break;
            }
        }
        // The variable is also set at once, so getValue and setRelatedArgument see the new value
        // before flushEvents runs.
        variable.setValue(value);
    }
}
