/*
 * Event tied to a method call that copies descriptor, call tree id, thread id, start time and
 * duration from a payload info object in fillFrom. Its control object id comes from an attached
 * ControlObjectInfo rather than a stored int. The recordPayload variants build that info through
 * ProbeHandler before copying it, then zero the duration.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;

public class MethodEvent extends BaseProbeEvent {

    public MethodEvent caller;

    public MethodEvent callee;

    private ControlObjectInfo controlObject;

    public MethodEvent() {
    }

    public void recordPayload(ProbeContext2 context2, Object payload) {
        BasePayloadInfo info = ProbeHandler.fillTimingAndIdWithoutLink(context2, new MementoPayloadInfo(payload, null, 0));
        fillFrom(info);
        // Duration is reset after fillFrom, so the event carries no elapsed time even when the
        // info reported one.
        duration = 0;
    }

    public MethodEvent recordPayloadText(ProbeContext2 context2, String payloadText) {
        BasePayloadInfo info = ProbeHandler.fillTimingAndIdWithoutLink(context2, new MementoPayloadInfo(context2, payloadText, null, 0));
        fillFrom(info);
        duration = 0;
        return this;
    }

    public MethodEvent fillFrom(BasePayloadInfo info) {
        descriptor = info.getDescriptor();
        callTreeId = info.getCallTreeId();
        threadId = info.getThreadId();
        startTime = info.getTimeStampMicro();
        duration = info.getTime(4);
        return this;
    }

    public MethodEvent(int type) {
        super(type);
    }

    public ControlObjectInfo getControlObject() {
        return controlObject;
    }

    public void setControlObject(ControlObjectInfo controlObject) {
        this.controlObject = controlObject;
    }

    /**
     * With no control object attached this yields 0, which writeFields then emits as the id.
     */
    public int getControlObjectId() {
        return controlObject == null ? 0 : controlObject.getId();
    }

}
