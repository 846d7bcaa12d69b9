/*
 * Contract shared by probe events for reading, writing and comparing, plus the type codes stored
 * in the first byte of each serialized record. Being Comparable lets events be sorted;
 * BaseProbeEvent orders them by start time.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataOutput;
import java.io.IOException;

public interface ProbeEventRecord extends ProbeEvent, Comparable {

    int TYPE_UNKNOWN = 0;
    int TYPE_ENTRY = 1;
    int TYPE_EXIT = 2;
    int TYPE_SAMPLE = 3;
    int TYPE_SECONDARY = 10;

    int getType();

    Object getDescriptor();

    long getThreadId();

    long getStartTime();

    long getDuration();

    boolean isCallTreeNegative();

    int getThroughput();

    SecondaryEvent[] getSecondaryEvents();

    Object getAdditionalDataAt(int index);

    void write(DataOutput out, byte[] argTypes, EventDescriptor eventDescriptor, DescriptorCollector<ProbeDescriptor> descriptorCollector) throws IOException;

    /**
     * Separate from equals; BaseProbeEvent compares type, call tree id, thread id, start time and
     * descriptor, but not duration.
     */
    boolean sameEvent(ProbeEventRecord event);
}
