package com.zendeno.api.agent.probe;

/**
 * An event of a probe.
 *
 */
public interface ProbeEvent {
    /**
     * Can be used to add additional information to the event after it has already been created.
     *
     * @param additionalData  additional content of the event
     * @return fluent access
     */
    public ProbeEvent additionalData(Object[] additionalData);

    /**
     * Returns the identifier of the control object of the event.
     *
     * @return identifier of control object
     */
    public int getControlObjectId();
}
