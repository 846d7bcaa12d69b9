/*
 * Fixed set of three event kinds; createEvent compares them by identity, and the label serves only
 * toString, including the unknown-kind error text.
 */
package com.zendeno.agent.probe.events;

public class EventKind {

    public static final EventKind DURATION_ONLY = new EventKind("duration only");
    public static final EventKind THROUGHPUT = new EventKind("throughput");
    public static final EventKind FLEXIBLE = new EventKind("flexible");

    private String label;

    private EventKind(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }

}
