/*
 * Holds one measurement: a descriptor, a call tree id, a thread id, four time buckets in
 * microseconds (runnable, waiting, blocked, net I/O), a timestamp and a count. merge, addTime,
 * subtractTime, multiplyTime and the calcDifference methods combine measurements bucket by bucket.
 * equals and hashCode look only at description text, call tree id, thread id and type, so hash
 * maps merge matching payloads. write emits a fixed binary record, and save follows it with
 * boolean-framed secondary records. The DATA_ constants give the layout of the long[] snapshot
 * used by copyData and calcDifference.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class BasePayloadInfo implements PayloadInfo, Serializable, Cloneable {
    /**
     * Negative type codes are shifted below this value to mark them as deferred in the subclasses
     * that store a type.
     */
    protected static final int OFFSET_DEFERRED = -10000;

    public static final int EXTERNAL_CALL_TREE_ID = 0x7FFFFFFF;
    /**
     * isInvalid tests for this value (0x7FFFFFFE, that is 2147483646).
     */
    public static final int INVALID_CALL_TREE_ID = 0x7FFFFFFE;

    /**
     * Indexes into the long[] snapshot read by copyData and calcDifference; DATA_LENGTH (7) is the
     * number of slots used.
     */
    public static final int DATA_CALL_TREE_ID = 0;
    public static final int DATA_THREAD_ID = 1;
    public static final int DATA_RUNNABLE = 2;
    public static final int DATA_WAITING = 3;
    public static final int DATA_BLOCKED = 4;
    public static final int DATA_NETIO = 5;
    public static final int DATA_TIMESTAMP = 6;
    public static final int DATA_LENGTH = 7;

    protected int callTreeId;
    protected long threadId;
    protected long runnableMicro;
    protected long waitingMicro;
    protected long blockedMicro;
    protected long netioMicro;
    protected long timeStampMicro;
    /**
     * Every public constructor starts the count at 1; merge adds counts together and clear sets it
     * to 0.
     */
    protected int count;
    /**
     * Any object; its toString is the description used for equality and hashing, and only a
     * ProbeDescriptor supplies an id.
     */
    protected Object descriptor;

    public BasePayloadInfo() {
        count = 1;
    }

    public BasePayloadInfo(Object descriptor) {
        count = 1;
        this.descriptor = descriptor;
    }

    public BasePayloadInfo(InterceptorContext context, String title) {
        count = 1;
        setDescription(context, title);
    }

    /**
     * Sets one bucket using the setTime codes, then overrides the starting count of 1 with the
     * given count.
     */
    protected BasePayloadInfo(Object descriptor, long time, int timeType, int count) {
        this(descriptor);
        setTime(timeType, time);
        this.count = count;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setRunnableMicro(long runnableMicro) {
        this.runnableMicro = runnableMicro;
    }

    public void setWaitingMicro(long waitingMicro) {
        this.waitingMicro = waitingMicro;
    }

    public void setBlockedMicro(long blockedMicro) {
        this.blockedMicro = blockedMicro;
    }

    public void setNetioMicro(long netioMicro) {
        this.netioMicro = netioMicro;
    }

    public void setTimeStampMicro(long timeStampMicro) {
        this.timeStampMicro = timeStampMicro;
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }

    public long getRunnableMicro() {
        return runnableMicro;
    }

    public long getWaitingMicro() {
        return waitingMicro;
    }

    public long getBlockedMicro() {
        return blockedMicro;
    }

    public long getNetioMicro() {
        return netioMicro;
    }

    public long getTimeStampMicro() {
        return timeStampMicro;
    }

    /**
     * Codes: 1 runnable, 2 waiting, 3 blocked, 4 the sum of all four buckets, 5 net I/O, anything
     * else 0. With r=10, w=5, b=2 and n=3, code 4 gives 20.
     */
    public final long getTime(int timeType) {
        switch (timeType) {
            case 1:
                return getRunnableMicro();
            case 2:
                return getWaitingMicro();
            case 3:
                return getBlockedMicro();
            case 4:
                return getRunnableMicro() + getWaitingMicro() + getBlockedMicro() + getNetioMicro();
            case 5:
                return getNetioMicro();
            default:
                return 0;
        }
    }

    /**
     * Code 4 stores the whole value in runnable, so getTime(4) returns it unchanged while the
     * other buckets are zero. Unknown codes throw.
     */
    private void setTime(int timeType, long time) {
        switch (timeType) {
            case 1:
                this.runnableMicro = time;
                break;
            case 2:
                this.waitingMicro = time;
                break;
            case 3:
                this.blockedMicro = time;
                break;
            case 4:
                this.runnableMicro = time;
                break;
            case 5:
                this.netioMicro = time;
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(timeType));
        }
    }

    public String toString() {
        return "type: " + getType() + ", " + "descr: " + getDescription() + ", " + "count: " + getCount() + ", " + "ct: " + getCallTreeId() + ", " + "tm: " + getThreadId() + ", " + "r: " + getRunnableMicro() + ", " + "w: " + getWaitingMicro() + ", " + "b: " + getBlockedMicro() + ", " + "n: " + getNetioMicro() + ", " + "ts: " + getTimeStampMicro();
    }

    /**
     * Only the four buckets change; count and timestamp stay as they are.
     */
    public void subtractTime(BasePayloadInfo that) {
        this.runnableMicro -= that.runnableMicro;
        this.waitingMicro -= that.waitingMicro;
        this.blockedMicro -= that.blockedMicro;
        this.netioMicro -= that.netioMicro;
    }

    /**
     * Each bucket becomes this + factor*that, truncated toward zero: 10 + 0.5*3 = 11.5 gives 11.
     */
    public void addTime(BasePayloadInfo that, double factor) {
        this.runnableMicro = ((long)(this.runnableMicro + factor * that.runnableMicro));
        this.waitingMicro = ((long)(this.waitingMicro + factor * that.waitingMicro));
        this.blockedMicro = ((long)(this.blockedMicro + factor * that.blockedMicro));
        this.netioMicro = ((long)(this.netioMicro + factor * that.netioMicro));
    }

    /**
     * Copies the buckets and the timestamp as a starting snapshot for a later calcDifference.
     */
    public final void initTime(BasePayloadInfo minus) {
        this.runnableMicro = minus.runnableMicro;
        this.waitingMicro = minus.waitingMicro;
        this.blockedMicro = minus.blockedMicro;
        this.netioMicro = minus.netioMicro;
        this.timeStampMicro = minus.timeStampMicro;
    }

    /**
     * Always subtracts the earlier snapshot from the later one. If minus has the later timestamp,
     * the result is minus minus this; otherwise (equal timestamps included) it is this minus
     * minus. For example, this r=100 at ts 5 and minus r=130 at ts 9 give r=30. The timestamp
     * itself is left unchanged.
     */
    public final void calcDifference(BasePayloadInfo minus, boolean fillId) {
        if (minus.getTimeStampMicro() > getTimeStampMicro()) {
            this.runnableMicro = (minus.runnableMicro - this.runnableMicro);
            this.waitingMicro = (minus.waitingMicro - this.waitingMicro);
            this.blockedMicro = (minus.blockedMicro - this.blockedMicro);
            this.netioMicro = (minus.netioMicro - this.netioMicro);
        } else {
            this.runnableMicro -= minus.runnableMicro;
            this.waitingMicro -= minus.waitingMicro;
            this.blockedMicro -= minus.blockedMicro;
            this.netioMicro -= minus.netioMicro;
        }
        if (fillId) {
            this.callTreeId = minus.callTreeId;
            this.threadId = minus.threadId;
        }
    }

    public Collection<? extends BasePayloadInfo> getSecondaryPayloads() {
        return null;
    }

    public int getType() {
        return 0;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Null when the descriptor is null or is not a ProbeDescriptor.
     */
    public ProbeDescriptor getZendeNoDescriptor() {
        return ((this.descriptor instanceof ProbeDescriptor)) ? (ProbeDescriptor)this.descriptor : null;
    }

    /**
     * Record layout: short type, int descriptor id (0 when none), int count, then seven longs:
     * call tree id widened, thread id, the four buckets and the timestamp.
     * StreamPayloadInfo.readFields reads fields in this order.
     */
    public void write(DataOutput dos) throws IOException {
        dos.writeShort(getType());
        dos.writeInt(getZendeNoDescriptor() == null ? 0 : getZendeNoDescriptor().getId());
        dos.writeInt(this.count);
        dos.writeLong(this.callTreeId);
        dos.writeLong(this.threadId);
        dos.writeLong(this.runnableMicro);
        dos.writeLong(this.waitingMicro);
        dos.writeLong(this.blockedMicro);
        dos.writeLong(this.netioMicro);
        dos.writeLong(this.timeStampMicro);
    }

    /**
     * Each bucket is scaled and truncated toward zero; count and timestamp are unchanged.
     */
    public void multiplyTime(double factor) {
        this.runnableMicro = ((long)(factor * this.runnableMicro));
        this.waitingMicro = ((long)(factor * this.waitingMicro));
        this.blockedMicro = ((long)(factor * this.blockedMicro));
        this.netioMicro = ((long)(factor * this.netioMicro));
    }

    /**
     * Buckets and counts are summed, but the timestamp is replaced by that's timestamp, so the
     * last merge sets it.
     */
    public void merge(BasePayloadInfo that) {
        this.runnableMicro += that.runnableMicro;
        this.waitingMicro += that.waitingMicro;
        this.blockedMicro += that.blockedMicro;
        this.netioMicro += that.netioMicro;
        this.timeStampMicro = that.timeStampMicro;
        this.count += that.count;
    }

    /**
     * Same as merge, but under the lock on this.
     */
    public void mergeAsync(BasePayloadInfo that) {
        synchronized (this) {
            this.runnableMicro += that.runnableMicro;
            this.waitingMicro += that.waitingMicro;
            this.blockedMicro += that.blockedMicro;
            this.netioMicro += that.netioMicro;
            this.timeStampMicro = that.timeStampMicro;
            this.count += that.count;
        }
    }

    /**
     * Times, count and timestamp play no part in equality.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BasePayloadInfo)) {
            return false;
        }
        BasePayloadInfo that = (BasePayloadInfo)obj;
        if (!isDescriptionEqual(that)) {
            return false;
        }

        return (this.callTreeId == that.callTreeId) && (this.threadId == that.threadId) && (getType() == that.getType());
    }

    /**
     * Compares by the descriptors' toString text; a null descriptor equals only another null
     * descriptor.
     */
    protected boolean isDescriptionEqual(BasePayloadInfo that) {
        if (this.descriptor == null) {
            return that.descriptor == null;
        }
        if (this.descriptor.toString() == null) {
            return (that.descriptor != null) && (that.descriptor.toString() == null);
        }
        return (that.descriptor != null) && (this.descriptor.toString().equals(that.descriptor.toString()));
    }

    /**
     * Uses the same fields as equals, so equal payloads hash alike.
     */
    public int hashCode() {
        return 29 * (29 * (29 * ((this.descriptor == null) || (this.descriptor.toString() == null) ? 0 : this.descriptor
            .toString().hashCode()) + this.callTreeId) + (int)(this.threadId ^ this.threadId >>> 32)) + getType();
    }

    public final String getDescription() {
        return this.descriptor == null ? "" : this.descriptor.toString();
    }

    /**
     * The context must be a ProbeContext2, or the cast throws ClassCastException. The descriptor
     * becomes whatever the recorder's getStructure returns for the text.
     */
    public final void setDescription(InterceptorContext ic, String descr) {
        this.descriptor = ((ProbeContext2)ic).getRecorder().getStructure(descr);
    }

    public Object getMemento() {
        return null;
    }

    public void setMemento(Object memento) {
    }

    /**
     * Hands this payload to the recorder's endPayload and returns this same object.
     */
    public PayloadInfo calculateTime(InterceptorContext ic) {
        ((ProbeContext2)ic).getRecorder().endPayload(this);
        return this;
    }

    /**
     * Zeroes the four buckets and keeps count, ids and timestamp.
     */
    public PayloadInfo discardTime() {
        this.runnableMicro = 0;
        this.waitingMicro = 0;
        this.blockedMicro = 0;
        this.netioMicro = 0;
        return this;
    }

    public Object getDescriptor() {
        return this.descriptor;
    }

    /**
     * When nested, each secondary is written after a true flag, and a final false ends the list;
     * NestedPayloadInfo.readList reads it back this way. When not nested, only the single record
     * is written, with no terminator.
     */
    public final void save(DataOutput output, boolean isNested) throws IOException {
        write(output);
        if (isNested) {
            Collection<? extends BasePayloadInfo> s = getSecondaryPayloads();
            if (s != null) {
                for (BasePayloadInfo secondary : s) {
                    output.writeBoolean(true);
                    secondary.write(output);
                }
            }
            output.writeBoolean(false);
        }
    }

    /**
     * Clamps at zero: a timestamp of 1200 with a VM start of 1500 becomes 0.
     */
    public void substractVmStartTime(long vmStartTime) {
        this.timeStampMicro -= vmStartTime;
        if (this.timeStampMicro < 0) {
            this.timeStampMicro = 0;
        }
    }

    /**
     * Negates a positive call tree id; zero and negative ids are left alone, so a second call does
     * not flip it back.
     */
    public void setDeferred() {
        if (getCallTreeId() > 0) {
            setCallTreeId(-getCallTreeId());
        }
    }

    /**
     * Zeroes the count and buckets; ids, timestamp and descriptor remain.
     */
    public void clear() {
        discardTime();
        this.count = 0;
    }

    /**
     * This class implements Cloneable, so super.clone does not throw here. The copy is shallow and
     * shares the descriptor.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Keyed by description text, so a later descriptor with the same text replaces an earlier one
     * in the map.
     */
    public void addAllDescriptors(Map<String, ProbeDescriptor> descriptorMap) {
        if ((this.descriptor instanceof ProbeDescriptor)) {
            if (this.descriptor.toString() != null) {
                descriptorMap.put(this.descriptor.toString(), (ProbeDescriptor)this.descriptor);
            }
        }
    }

    public boolean isInvalid() {
        return this.callTreeId == 2147483646;
    }

    /**
     * Reads slots 0 to 6, so the buffer needs at least DATA_LENGTH entries. The call tree id is
     * cast to int. Count and descriptor are untouched.
     */
    public void copyData(long[] dataBuffer) {
        this.callTreeId = ((int)dataBuffer[DATA_CALL_TREE_ID]);
        this.threadId = dataBuffer[DATA_THREAD_ID];
        this.runnableMicro = dataBuffer[DATA_RUNNABLE];
        this.waitingMicro = dataBuffer[DATA_WAITING];
        this.blockedMicro = dataBuffer[DATA_BLOCKED];
        this.netioMicro = dataBuffer[DATA_NETIO];
        this.timeStampMicro = dataBuffer[DATA_TIMESTAMP];
    }

    /**
     * The site's index becomes the call tree id, its start time goes into threadId, and its end
     * time becomes the timestamp.
     */
    public void copyData(CallSiteInfo siteInfo) {
        this.callTreeId = siteInfo.getIndex();
        this.threadId = siteInfo.getStartTime();
        this.timeStampMicro = siteInfo.getEndTime();
    }

    public void initTimestamp(BasePayloadInfo info) {
        this.timeStampMicro = info.timeStampMicro;
    }

    public boolean isDeferred() {
        return false;
    }

    /**
     * Sets the call tree id only if it is still 0, and never touches the thread id. The buckets
     * follow the same later-minus-earlier rule as calcDifference(BasePayloadInfo, boolean), with
     * the buffer's timestamp slot as the other side.
     */
    public void calcDifference(long[] dataBuffer) {
        if (this.callTreeId == 0) {
            this.callTreeId = ((int)dataBuffer[DATA_CALL_TREE_ID]);
        }
        if (dataBuffer[DATA_TIMESTAMP] > getTimeStampMicro()) {
            this.runnableMicro = (dataBuffer[DATA_RUNNABLE] - this.runnableMicro);
            this.waitingMicro = (dataBuffer[DATA_WAITING] - this.waitingMicro);
            this.blockedMicro = (dataBuffer[DATA_BLOCKED] - this.blockedMicro);
            this.netioMicro = (dataBuffer[DATA_NETIO] - this.netioMicro);
        } else {
            this.runnableMicro -= dataBuffer[DATA_RUNNABLE];
            this.waitingMicro -= dataBuffer[DATA_WAITING];
            this.blockedMicro -= dataBuffer[DATA_BLOCKED];
            this.netioMicro -= dataBuffer[DATA_NETIO];
        }
    }
}
