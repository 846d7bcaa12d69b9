/*
 * Tracks one control object: its descriptor, start and end times, running sums of counts,
 * durations and costs, a sampled timeline of state changes, and optional additional data, and
 * serialises all of it to and from a binary stream. Probe callbacks feed it through
 * setControlObject, recordSample, recordEvent and close, while a periodic sampler calls sample to
 * append a time and state pair whenever currentState differs from the last sampled value. write
 * emits everything in the order the DataInput constructor reads it back and clears changed.
 * Updates to the sums and the state timeline happen under the object's monitor, while currentState
 * is volatile so setState and the sampler's first check run without it.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.context.EventRecorder;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.events.ProbeEventRecord;
import com.zendeno.agent.util.collections.primitive.ByteList;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.StackTracker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ControlObjectInfo implements ControlObjectView {

    /**
     * Marks lastSampledState as nothing sampled yet, so the first sample call records an entry
     * unless currentState itself equals this value.
     */
    private static final int UNSET = Integer.MIN_VALUE;

    private long startTime;
    private long endTime;
    private Object descriptor;
    /**
     * Parallel lists: entry i of stateTimeline is the time and entry i of stateCodes the state
     * recorded by sample; both are created lazily by their getters and are written and cleared
     * pairwise.
     */
    protected StackTracker stateTimeline;
    protected ByteList stateCodes;
    /**
     * One Sums per slot; recordEvent chooses the slot from the record type and recordSample from
     * the caller's index.
     */
    private final Sums[] sums;
    /**
     * Dirty flag set by the recording, sampling and data setters and cleared by write; it starts
     * true so a new object counts as changed.
     */
    private transient boolean changed = true;
    private volatile int currentState = 3;
    /**
     * Transient, so it is not part of the serialised form and starts unset again in the reading
     * constructor.
     */
    private transient int lastSampledState = UNSET;
    private int id;
    private int type;
    private Object[] additionalData;

    /**
     * Reads in the order write emits: the type code (passed to onIdAssigned), id, descriptor id
     * resolved through descriptorTable, times, type, additional data counted by the header's
     * control count, current state, the sums, then the state and time pairs.
     */
    public ControlObjectInfo(DataInput dis, DescriptorTable descriptorTable, MetaDataHeader header, int version) throws IOException {
        onIdAssigned(dis.readInt());
        id = dis.readInt();
        descriptor = descriptorTable.getDescriptor(dis.readInt());
        startTime = dis.readLong();
        endTime = dis.readLong();
        type = dis.readInt();
        additionalData = BaseProbeEvent.readArgs(dis, header.getControlCount());
        currentState = dis.readInt();

        int sumCount = dis.readInt();
        sums = new Sums[sumCount];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = new Sums(dis);
        }

        int stateCount = dis.readInt();
        // Capacity is reserved only when states follow, so an object with none leaves its lazy
        // lists unallocated.
        if (stateCount > 0) {
            getStateCodes().ensureCapacity(stateCount);
            getStateTimeline().ensureCapacity(stateCount);
            for (int i = 0; i < stateCount; i++) {
                getStateCodes().add(dis.readByte());
                getStateTimeline().add(dis.readInt());
            }
        }

    }

    /**
     * With metadata, allocates one Sums per sum name, at least one, each with an additional-sum
     * array sized to the event descriptor count; e.g. 3 sum names and 2 descriptors give 3 Sums
     * each holding long[2]. Without metadata there is a single Sums with no additional sums.
     */
    public ControlObjectInfo(int id, MetaDataImpl caller) {
        this.id = id;
        if (caller != null) {
            sums = new Sums[Math.max(caller.getSumNames().length, 1)];
            initSums(caller.getEventMetaData().getDescriptors().size());
        } else {
            sums = new Sums[1];
            sums[0] = new Sums((long[]) null);
        }
    }

    public ControlObjectInfo(int id, MetaDataImpl caller, EventRecorder recorder, String desc) {
        this(id, caller);
        descriptor = recorder.getStructure(desc);
    }

    public ControlObjectInfo(int id, Object descriptor, int sumCount, int aggregatorCount) {
        this.id = id;
        this.descriptor = descriptor;
        sums = new Sums[sumCount];
        initSums(aggregatorCount);
    }

    /**
     * An aggregatorCount of 0 or less leaves the arrays null, so getAdditionalSum then returns 0
     * for every index.
     */
    private void initSums(int aggregatorCount) {
        for (int i = 0; i < sums.length; i++) {
            sums[i] = new Sums(aggregatorCount > 0 ? new long[aggregatorCount] : null);
        }
    }

    /**
     * Receives the first int of the stream in the reading constructor; it is empty here, so the
     * value is only used where this is overridden.
     */
    public void onIdAssigned(int id) {
    }

    public synchronized void setControlObject(MethodEvent event) {
        if (event != null) {
            descriptor = event.getDescriptor();
            startTime = event.getStartTime();
        }
    }

    /**
     * The end time is taken from the event's start time; a null event sets state 2 and changed but
     * leaves endTime as it was.
     */
    public synchronized void close(MethodEvent event) {
        if (event != null) {
            endTime = event.getStartTime();
        }
        currentState = 2;
        changed = true;
    }

    public void setState(int state) {
        this.currentState = state;
    }

    /**
     * When completeSample is set the state becomes the event's type, otherwise it falls back to 3;
     * both paths mark the object changed.
     */
    public synchronized void recordSample(MethodEvent event, int sumIndex, int samplesCount, boolean completeSample) {
        if (sums != null) {
            sums[sumIndex].addSample(event, samplesCount);
            changed = true;
            if (completeSample) {
                currentState = event.getType();
            } else {
                currentState = 3;
            }
        }
    }

    public synchronized void recordEvent(ProbeEventRecord record) {
        // probe event types start at 10
        sums[record.getType() - 10].recordEvent(record);
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Sums getSums(int index) {
        return sums[index];
    }

    /**
     * The descriptor is written as its ProbeDescriptor id, or 0 when it is not one, and is
     * registered in offlineDescriptors under that id when both exist. Sums and timeline are
     * written inside the lock so they agree with each other; with reset the timeline is emptied
     * after writing, so the next write carries only newer samples.
     */
    public void write(DataOutput dos, MetaDataImpl metaData, DescriptorCollector<ProbeDescriptor> offlineDescriptors, boolean reset) throws IOException {
        dos.writeInt(getTypeCode());
        dos.writeInt(id);

        ProbeDescriptor linkedObject = getLinkedObject();
        dos.writeInt(linkedObject != null ? linkedObject.getId() : 0);
        if (offlineDescriptors != null && linkedObject != null) {
            offlineDescriptors.put(linkedObject.getId(), linkedObject);
        }

        dos.writeLong(startTime);
        dos.writeLong(endTime);
        dos.writeInt(type);
        BaseProbeEvent.writeArgs(dos,
                metaData != null ? metaData.getAdditionalControlObjectData() : null,
                additionalData);
        dos.writeInt(currentState);

        synchronized (this) {
            if (sums != null) {
                dos.writeInt(sums.length);
                for (Sums sum : sums) {
                    sum.write(dos);
                }
            } else {
                dos.writeInt(0);
            }

            // stateTimeline is checked directly so an object never sampled writes a count of 0
            // without allocating the lists.
            int stateCount = stateTimeline == null ? 0 : getStateTimeline().size();
            dos.writeInt(stateCount);
            for (int i = 0; i < stateCount; i++) {
                dos.writeByte(getStateCodes().get(i));
                dos.writeInt(getStateTimeline().get(i));
            }

            if (reset && stateTimeline != null) {
                getStateTimeline().clear();
                getStateCodes().clear();
            }
            changed = false;
        }
    }

    public int getTypeCode() {
        return 0;
    }

    /**
     * The unsynchronised comparison skips the lock when the state is unchanged. The stored time is
     * timelineGranularity divided by 10 and cast to int, e.g. 12345 becomes 1234.
     */
    public void sample(long timelineGranularity, boolean calledInReset) {
        if (lastSampledState != currentState) {
            synchronized (this) {
                getStateTimeline().add((int) (timelineGranularity / 10L));
                getStateCodes().add((byte) currentState);
                lastSampledState = currentState;
                changed = true;
            }
        }
        // The state drops back to 3 after recording, so with no further setState the next call
        // records a 3 entry, unless 3 was already the state last sampled.
        if (calledInReset) {
            currentState = 3;
        }
    }

    protected ByteList getStateCodes() {
        if (stateCodes == null) {
            stateCodes = new ByteList();
        }
        return stateCodes;
    }

    protected StackTracker getStateTimeline() {
        if (stateTimeline == null) {
            stateTimeline = new StackTracker();
        }
        return stateTimeline;
    }

    public void setType(int type) {
        this.type = type;
        changed = true;
    }

    public int getType() {
        return type;
    }

    public void setAdditionalData(Object[] additionalData) {
        this.additionalData = additionalData;
        changed = true;
    }

    /**
     * Stores data only when meta is given and dataPos is below its additional control-object data
     * count; without meta the count is Integer.MIN_VALUE, so nothing is stored. The array is
     * created at that count on first use, e.g. count 4 and dataPos 2 yields a 4-element array with
     * slot 2 set.
     */
    public void setAdditionalDataAt(int dataPos, Object data, MetaDataImpl meta) {
        int numAdditionalData = meta != null ? meta.getAdditionalControlObjectData().size() : UNSET;
        if (numAdditionalData > dataPos) {
            if (additionalData == null) {
                additionalData = new Object[numAdditionalData];
            }
            additionalData[dataPos] = data;
            changed = true;
        }
    }

    public Object[] getAdditionalData() {
        return additionalData;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    /**
     * Re-resolves the descriptor by its string form through recorder, then under the lock returns
     * to state 3, forgets the last sampled state so the next sample records again, replaces both
     * timeline lists and zeroes every Sums while keeping their arrays.
     */
    public void reset(EventRecorder recorder) {
        if (descriptor != null) {
            // resolve the name to the new structure
            descriptor = recorder.getStructure(descriptor.toString());
        }
        synchronized (this) {
            currentState = 3;
            lastSampledState = UNSET;
            stateCodes = new ByteList();
            stateTimeline = new StackTracker();
            if (sums != null) {
                for (Sums sum : sums) {
                    sum.reset();
                }
            }
            changed = true;
        }
    }

    /**
     * endTime is only set by close and by reading, so an object with an end time of zero or less
     * counts as still open.
     */
    public boolean hasEnded() {
        return endTime > 0;
    }

    public ProbeDescriptor getLinkedObject() {
        return descriptor instanceof ProbeDescriptor ? (ProbeDescriptor) descriptor : null;
    }

    public ControlObjectInfo getInfo() {
        return this;
    }

    public int getId() {
        return id;
    }

    /**
     * Running totals for one slot: event count, summed duration, summed throughput kept as cost,
     * and optional per-position additional sums.
     */
    public static class Sums {
        private long count;
        private long duration;
        private long cost;
        private long[] additionalSums;

        private Sums(DataInput dis) throws IOException {
            count = dis.readLong();
            duration = dis.readLong();
            cost = dis.readLong();

            int size = dis.readInt();
            if (size > 0) {
                additionalSums = new long[size];
                for (int i = 0; i < size; i++) {
                    additionalSums[i] = dis.readLong();
                }
            }
        }

        /**
         * @param additionalSums can be null
         */
        private Sums(long[] additionalSums) {
            this.additionalSums = additionalSums;
        }

        public long getCount() {
            return count;
        }

        public long getDuration() {
            return duration;
        }

        public long getCost() {
            return cost;
        }

        /**
         * Out-of-range indexes and a missing array both read as 0.
         */
        public long getAdditionalSum(int i) {
            if (additionalSums != null && i <= additionalSums.length - 1) {
                return additionalSums[i];
            }
            return 0L;
        }

        private void recordEvent(ProbeEventRecord event) {
            count++;
            duration += event.getDuration();
            cost += event.getThroughput();
        }

        /**
         * count grows by samplesCount, not by one, while duration and cost grow by the event's
         * single values.
         */
        private void addSample(MethodEvent event, int samplesCount) {
            count += samplesCount;
            duration += event.getDuration();
            cost += event.getThroughput();

            // update additional sums with additional data from event
            Object[] additionalData = event.getAdditionalData();
            // Merged only when the event has no more values than there are sums; only Integer and
            // Long values are added and anything else is skipped, e.g. data [5, 7L, "x"] adds 5 to
            // sum 0 and 7 to sum 1.
            if (additionalData != null && additionalSums != null && additionalData.length <= additionalSums.length) {
                for (int pos = 0; pos < additionalData.length; pos++) {
                    Object dataValue = additionalData[pos];
                    if (dataValue instanceof Integer) {
                        additionalSums[pos] += (Integer) dataValue;
                    } else if (dataValue instanceof Long) {
                        additionalSums[pos] += (Long) dataValue;
                    }
                }
            }
        }

        /**
         * Writes a length of 0 when there are no additional sums, which the reading constructor
         * turns back into a null array.
         */
        private void write(DataOutput dos) throws IOException {
            dos.writeLong(count);
            dos.writeLong(duration);
            dos.writeLong(cost);
            if (additionalSums != null) {
                dos.writeInt(additionalSums.length);
                for (long additionalSum : additionalSums) {
                    dos.writeLong(additionalSum);
                }
            } else {
                dos.writeInt(0);
            }
        }

        @Override
        public String toString() {
            return "Sums{" +
                   "count=" + count +
                   ", duration=" + duration +
                   ", additionalDataSums=" + Arrays.toString(additionalSums) +
                   '}';
        }

        public void reset() {
            count = 0;
            duration = 0;
            cost = 0;
            if (additionalSums != null) {
                Arrays.fill(additionalSums, 0);
            }
        }
    }

    @Override
    public String toString() {
        return "ControlObjectInfo{" +
               "descriptor=" + descriptor +
               ", startTime=" + startTime +
               ", endTime=" + endTime +
               ", stateTime=" + getStateTimeline() +
               ", state=" + getStateCodes() +
               ", sums=" + Arrays.toString(sums) +
               ", changed=" + changed +
               ", currentState=" + currentState +
               ", lastSampledState=" + lastSampledState +
               ", id=" + id +
               ", type=" + type +
               ", additionalData=" + Arrays.toString(additionalData) +
               '}';
    }

}
