package com.zendeno.api.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;

/**
 * Meta data for a probe.
 *
 * <p>
 * Most methods in this class return a {@link ProbeMetaData} to allow chaining of calls.
 * </p>
 *
 */
public abstract class ProbeMetaData {

    /**
     * Create probe meta data.
     *
     * @param name  the name of the probe
     * @return the meta data object
     */
    public static ProbeMetaData create(String name) {
        return new MetaDataImpl(name);
    }

    /**
     * Set the description of the probe.
     *
     * @param description  new description
     * @return the meta data
     */
    public abstract ProbeMetaData description(String description);

    /**
     * Set whether the probe records payloads.
     *
     * @param b  whether payloads should be recorded
     * @return the meta data
     */
    public abstract ProbeMetaData payload(boolean b);

    /**
     * Set whether the probe records events.
     *
     * @param b  whether events should be recorded
     * @return the meta data
     */
    public abstract ProbeMetaData events(boolean b);

    /**
     * Set whether the probe records default telemetries.
     *
     * @param b  whether default telemetries should be recorded
     * @return the meta data
     */
    public abstract ProbeMetaData telemetry(boolean b);

    /**
     * Set whether the probe records control objects.
     *
     * @param b  whether control objects should be recorded
     * @return the meta data
     */
    public abstract ProbeMetaData controlObjectView(boolean b);

    /**
     * Set whether recording should be started at JVM startup.
     *
     * @param b  whether recording should start immediately
     * @return the meta data
     */
    public abstract ProbeMetaData recordOnStartup(boolean b);

    /**
     * Set whether the probe creates contextual comments at payloads.
     *
     * @param b  whether the probe creates contextual comments
     * @return the meta data
     */
    public abstract ProbeMetaData annotatePayloads(boolean b);

    /**
     * Set the name of the payload shown in the call tree views.
     *
     * @param name  new payload name
     * @return the meta data
     */
    public abstract ProbeMetaData payloadName(String name);

    /**
     * Start a group of telemetries.
     *
     * @param groupDescription  name for all telemetries of the group
     * @return the meta data
     * @see #addOpenControlObjectTelemetry(String)
     */
    public abstract ProbeMetaData startTelemetryGroup(String groupDescription);

    /**
     * Make the probe create a telemetry that displays the count of open control objects with the specified description.
     *
     * @param description  probe-local name of the telemetry
     * @return the meta data
     * @see #startTelemetryGroup(String)
     */
    public abstract ProbeMetaData addOpenControlObjectTelemetry(String description);

    /**
     * Add a custom telemetry to the probe.
     *
     * @param name  the name of the telemetry
     * @param unit the units in which the custom telemetries are interpreted
     * @param customInterval the interval in which the agent records custom telemetries
     * @return the meta data
     */
    public abstract ProbeMetaData addCustomTelemetry(String name, Unit unit, float customInterval);

    /**
     * Add additional data columns to a probe method call.
     *
     * @param name  the name of the data
     * @param type  the type of the data
     * @return the meta data
     */
    public abstract ProbeMetaData addAdditionalData(String name, DataType type);

    /**
     * Add control object data, similar to {@link #addAdditionalData(String, DataType)}.
     *
     * @param controlObjectData  the name of the control object data
     * @param type  the type of the data
     * @param attachedToOpenEvent  whether the data should be attached to the open event
     * @return the meta data
     */
    public abstract ProbeMetaData addAdditionalControlObjectData(String controlObjectData, DataType type,
            boolean attachedToOpenEvent);

    /**
     * Set the names of custom event types that the probe records.
     *
     * @param names  names of types
     * @return the meta data
     */
    public abstract ProbeMetaData customTypeNames(String... names);

    /**
     * Set the colors for all custom types.
     *
     * @param colors  colors of the custom types
     * @return the meta data
     * @see #customTypeNames(String...)
     */
    public abstract ProbeMetaData customColors(int... colors);

    /**
     * Same as {@link #customTypeNames(String...)} except that the type is applied to the open method.
     *
     * @param type  a type name
     * @return the meta data
     * @see #customTypeNames(String...)
     */
    public abstract ProbeMetaData openTypeName(String type);

    /**
     * Same as {@link #customTypeNames(String...)} except that the type is applied to the close method.
     *
     * @param type  a type name
     * @return the meta data
     * @see #customTypeNames(String...)
     */
    public abstract ProbeMetaData closeTypeName(String type);
}
