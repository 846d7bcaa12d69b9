/*
 * Non-method duration event that stores secondary events, which readFields fills through
 * withSecondaryEvents and writeFields serializes after the main record.
 */
package com.zendeno.agent.probe.events;

public class ArrayEvent extends ControlObjectEvent {

    private SecondaryEvent[] secondaryEvents;

    public ArrayEvent(int type) {
        super(type);
    }

    public SecondaryEvent[] getSecondaryEvents() {
        return secondaryEvents;
    }

    public BaseProbeEvent withSecondaryEvents(SecondaryEvent[] secondaryEvents) {
        this.secondaryEvents = secondaryEvents;
        return this;
    }
}
