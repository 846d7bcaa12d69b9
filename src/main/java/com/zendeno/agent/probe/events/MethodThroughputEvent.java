/*
 * Method event holding an int throughput that readFields sets through withThroughput and
 * writeFields emits; the base class reports 0.
 */
package com.zendeno.agent.probe.events;

public class MethodThroughputEvent extends MethodEvent {

    private int throughput;

    MethodThroughputEvent(int type) {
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
