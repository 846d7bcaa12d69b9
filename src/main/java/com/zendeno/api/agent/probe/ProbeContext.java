package com.zendeno.api.agent.probe;

import java.util.Map;

/**
 * Context for implementing interceptor probes.
 *
 */
public interface ProbeContext {

    /**
     * Get a map to locally store arbitrary objects.
     *
     * @return the map
     */
    public Map getMap();

    /**
     * Create an open event.
     *
     * @param description  the description of the entry
     * @param eventType  the representation of the event type as metadata object
     * @return the event object that represents the entry
     */
    public ProbeEvent createOpenEvent(String description, Object eventType);

    /**
     * Same as {@link #createOpenEvent(String, Object)} except that an additional array is passed.
     *
     * @param description  the description of the entry
     * @param eventType  the representation of the event type as metadata object
     * @param ids  array of additional objects
     * @return the event object that represents the entry
     */
    public ProbeEvent createOpenEvent(String description, Object eventType, Object[] ids);

    /**
     * Create a close event.
     *
     * @param description  the description of the event
     * @param eventType  the event type as defined by the metadata
     * @return the event object that represents the entry
     */
    public ProbeEvent createCloseEvent(String description, Object eventType);

    /**
     * Create a custom event type for recording custom telemetries.
     *
     * @param description  the description of the event
     * @param id  the id of the control object that receives the raw data
     * @param customEventType  a custom type
     * @return the event object that receives the raw data
     */
    public ProbeEvent createCustomEvent(String description, int id, Object customEventType);

    /**
     * Add an event.
     *
     * @param event  the event to add
     */
    public void addEvent(ProbeEvent event);

    /**
     * Check whether recording is active.
     *
     * @return whether recording is active
     */
    public boolean isRecording();
}
