/*
 * Collects timing for statement payloads handled through ContextProvider: each finished payload
 * becomes a custom event with its description and adds its call count and time to two shared
 * atomic totals. fillTelemetryData reads and resets both totals, so each telemetry sample covers
 * only the interval since the previous one.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.concurrent.atomic.AtomicLong;

public class FileThroughputProbe extends ContextProvider implements TelemetryFiller {

    private AtomicLong invocationCount = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    public FileThroughputProbe() {
        super(true);
    }

    /**
     * data[0] is the call count and data[1] the mean time per call: 4 calls totalling 200 give 50,
     * and an interval with no calls reports Long.MIN_VALUE instead of dividing by zero.
     */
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
        // Stopping recording clears both totals so the next recording starts from zero.
        if (!record) {
            invocationCount.set(0);
            totalTime.set(0);
        }
    }

    @Override
    protected StatementPayload createPayload(StatementContext parent, int op, String probeId) {
        // Attaches the new payload to its parent context before returning it.
        StatementPayload ce = new StatementPayload(contextImpl, op, probeId, metaData);
        parent.payload = ce;
        return ce;
    }

    @Override
    protected void recordPayload4(StatementContext parentFrame, StatementPayload ce) {
        contextImpl.recordPayload(parentFrame.threadManager, (PayloadInfo) ce);
    }

    @Override
    protected void onPayloadEnd(StatementContext parentFrame, StatementPayload ce) {
        // Built with no thread manager and no control object, using the payload's index as the
        // event kind.
        BaseProbeEvent be = (BaseProbeEvent) contextImpl.customEvent((ProbeThreadManager) null, (PayloadInfo) ce, ce.getIndex(), (Object) null);
        be.withDescriptor(contextImpl, ce.takeDescription());
        contextImpl.addEvent(be);

        totalTime.addAndGet(ce.getTime(4));
        invocationCount.addAndGet(ce.getCount());
    }

}
