/*
 * Keeps the control object id read by readFields, replacing the base class's empty setter, so the
 * id round-trips through writeFields.
 */
package com.zendeno.agent.probe.events;

public class ControlObjectEvent extends BaseProbeEvent {

    private int controlObjectId;

    ControlObjectEvent(int type) {
        super(type);
    }

    public int getControlObjectId() {
        return controlObjectId;
    }

    public void setControlObjectId(int controlObjectId) {
        this.controlObjectId = controlObjectId;
    }
}
