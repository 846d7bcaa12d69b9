/*
 * Control object event with an int throughput, the non-method kind createEvent builds for
 * throughput events without secondary payloads.
 */
package com.zendeno.agent.probe.events;

public class ThroughputEvent extends ControlObjectEvent {

    private int throughput;

    ThroughputEvent(int type) {
        super(type);
    }

    public int getThroughput() {
        return throughput;
    }

    public BaseProbeEvent withThroughput(int throughput) {
        this.throughput = throughput;
        return this;
    }

}
