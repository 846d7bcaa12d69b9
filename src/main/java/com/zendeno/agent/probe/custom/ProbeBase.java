package com.zendeno.agent.probe.custom;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.probe.injected.Payload;

/**
 * The payload of a user's probe: an embedded probe (reflect.MethodFilter), an injected probe
 * (injected.ContextHolder) or a script probe (scripting.ScriptProbeListener). Its type is the
 * metadata id of the probe's context, and it carries the custom event type (a constant of the
 * probe's custom type enum, whose ordinal is the custom event state) and the control object of the
 * event it belongs to. The name may be set after the timing has started.
 */
public class ProbeBase extends BasePayloadInfo implements Payload {
    private final int contextId;
    private Enum<?> eventType;
    private Object controlObject;

    public ProbeBase(ProbeContext2 context, String name, int contextId) {
        super(context, name);
        this.contextId = contextId;
    }

    private ProbeBase(int contextId, Enum<?> eventType, Object controlObject) {
        this.contextId = contextId;
        this.eventType = eventType;
        this.controlObject = controlObject;
    }

    /**
     * A payload whose name is set later with setDescription.
     */
    public static ProbeBase create(int contextId, Enum<?> eventType, Object controlObject) {
        return new ProbeBase(contextId, eventType, controlObject);
    }

    /**
     * Without an event type, the payload belongs to the first custom type.
     */
    public static int ordinalOf(Enum<?> eventType) {
        return eventType == null ? 0 : eventType.ordinal();
    }

    @Override
    public int getType() {
        return contextId;
    }

    public int getEventOrdinal() {
        return ordinalOf(eventType);
    }

    public Enum<?> getEventType() {
        return eventType;
    }

    public Object getControlObject() {
        return controlObject;
    }

    /**
     * Null while the name has not been set.
     */
    public String getName() {
        return descriptor == null ? null : getDescription();
    }

    /**
     * Takes the name, event type and control object of a payload that a probe method returned.
     */
    public void update(ProbeContext2 context, Payload payload) {
        if (payload.getName() != null) {
            setDescription(context, payload.getName());
        }
        eventType = payload.getEventType();
        controlObject = payload.getControlObject();
    }

    public ProbeBase copy() {
        return (ProbeBase) clone();
    }
}
