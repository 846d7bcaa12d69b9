package com.zendeno.api.agent.probe;

/**
 * Context used by interceptor probes.
 *
 */
public interface InterceptorContext extends ProbeContext {
    /**
     * Create info about an enclosing payload.
     *
     * @param  description  description of the payload
     * @return              info about the enclosing payload
     */
    public PayloadInfo createPayloadInfo(String description);

    /**
     * Create info about an enclosing payload.
     *
     * @param  description  description of the payload
     * @param  memento      the memento object to associate with the payload
     * @return              info about the enclosing payload
     */
    public PayloadInfo createPayloadInfo(String description, Object memento);

    /**
     * Check if a class implements an interface
     *
     * @param  clazz          the potentially implementing class
     * @param  interfaceName  fully qualified interface class name
     * @return                whether the class implements the interface
     */
    public boolean implementsInterface(Class clazz, String interfaceName);

    /**
     * Checks if a certain method is interesting during profiling.
     *
     * @param probeId the id of the probe to test for interest
     * @param methodClassName the name of the class that declares the method
     * @param methodName the name of the method
     * @param methodSignature the signature of the method to test for interest
     * @return whether the method is interesting
     */
    public boolean isTargetMethod(String probeId, String methodClassName, String methodName,
            String methodSignature);

    /**
     * Add a payload based on the payload info.
     *
     * @param payloadInfo  info about the new payload
     */
    public void addPayloadInfo(PayloadInfo payloadInfo);

    /**
     * Marks an event that has created a payload.
     *
     * @param payloadInfo  info about the new payload
     */
    public void push(PayloadInfo payloadInfo);

    /**
     * Pop the payload info to restore the state that was in place when
     * {@link #push(PayloadInfo)} was called.
     *
     * @return the popped payload info
     */
    public PayloadInfo pop();

    /**
     * Checks whether there was an event previously marked by
     * {@link #push(PayloadInfo)}.
     *
     * @return if there was an event marked by {@link #push(PayloadInfo)}
     * not yet returned from by {@link #pop()}.
     */
    public boolean isPayloadStackEmpty();

    /**
     * Create an open event for a payload describing a control object.
     *
     * @param payloadInfo  info about the opened payload where the event occurred
     * @param controlObject  the control object that was opened
     * @return the event object
     */
    public ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object controlObject);

    /**
     * Create a close event for a payload describing a control object.
     *
     * @param payloadInfo  info about the enclosing payload
     * @param controlObject  the control object that was closed
     * @return the event object
     */
    public ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object controlObject);

    /**
     * Create an event type of custom telemetry recording.
     *
     * @param payloadInfo  info about the payload to attach the event to
     * @param id  the id of the control object that receives the raw data
     * @param customEventType  one of the custom event types of the probe
     * @return the event object
     */
    public ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int id, Object customEventType);

    /**
     * Open a region for custom telemetry recording.
     *
     * @param controlObject  the control object the region belongs to
     * @param id  the id of the control object that receives the raw data
     */
    public void startCustomState(Object controlObject, int id);

    /**
     * Evaluate the opening event of a control object with event views.
     *
     * @param controlObject  the control object that may have been recently opened
     * @return description of the control object
     */
    public String getOpenEventDescription(Object controlObject);
}
