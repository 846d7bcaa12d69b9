/*
 * Non-method counterpart of MethodObjectArgsEvent: a control object event keeping the additional
 * data array createEvent builds for the flexible kind.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.api.agent.probe.ProbeEvent;

public class ObjectArgsEvent extends ControlObjectEvent {

    private Object[] args;

    ObjectArgsEvent(int type) {
        super(type);
    }

    public ProbeEvent additionalData(Object[] value) {
        args = value;
        return this;
    }

    public Object[] getAdditionalData() {
        return args;
    }

    /**
     * Returns null for a null array or an index past its end.
     */
    public Object getAdditionalDataAt(int index) {
        if (args != null && args.length > index)
            return args[index];
        else
            return null;
    }
}
