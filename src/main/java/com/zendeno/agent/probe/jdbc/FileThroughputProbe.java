package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.concurrent.atomic.AtomicLong;

public class FileThroughputProbe extends InvocationProbeBase implements TelemetryFiller {

    private AtomicLong invocationCount = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    public FileThroughputProbe() {
        super(true);
    }

    public void fillTelemetryData(ProbeContext context, long []data) {
        long countValue = invocationCount.getAndSet(0);
        long timeValue = totalTime.getAndSet(0);
        data[0] = countValue;
        if (countValue > 0) {
            data[1] = timeValue/countValue;
        } else {
            data[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean record, boolean recordMethodCalls, boolean recordFullStackTraces) {
        super.setRecording(record, recordMethodCalls, recordFullStackTraces);
        if (!record) {
            invocationCount.set(0);
            totalTime.set(0);
        }
    }

    @Override
    protected CallEntry createCallEntry(CallFrame parent, int op, String probeId) {
        CallEntry ce = new CallEntry(contextImpl, op, probeId, metaData);
        parent.callEntry = ce;
        return ce;
    }

    @Override
    protected void startCall(CallFrame parentFrame, CallEntry ce) {
        contextImpl.addPayloadInfo(parentFrame.threadManager, (PayloadInfo) ce);
    }

    @Override
    protected void finishCall(CallFrame parentFrame, CallEntry ce) {
        BaseProbeEvent be = (BaseProbeEvent) contextImpl.createPayloadEvent((ProbeThreadManager) null, (PayloadInfo) ce, ce.getEventType(), (Object) null);
        be.setDescription(contextImpl, ce.getDescription());
        contextImpl.addEvent(be);

        totalTime.addAndGet((int) ce.getTime(4));
        invocationCount.addAndGet(ce.getCount());
    }

}
