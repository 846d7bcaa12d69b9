/*
 * Method-based counterpart of ArrayEvent: keeps the caller, callee and control object of
 * MethodEvent and adds a secondary event array set by withSecondaryEvents.
 */
package com.zendeno.agent.probe.events;

public class MethodArrayEvent extends MethodEvent {

    private SecondaryEvent[] secondaryEvents;

    public MethodArrayEvent(int type) {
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
