package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class BaseProbeEvent implements ProbeEventRecord {

    protected int type = TYPE_UNKNOWN;

    protected Object descriptor;

    protected int callTreeId;

    protected long threadId;

    protected long startTime;

    protected long duration;

    protected BaseProbeEvent() {
    }

    protected BaseProbeEvent(int type) {
        this.type = type;
    }

    public BaseProbeEvent withDescriptor(ProbeContext2 context2, String id) {
        descriptor = context2.getRecorder().getStructure(id);
        return this;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    public int getCallTreeId() {
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    public boolean isCallTreeNegative() {
        return callTreeId < 0;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Object[] getAdditionalData() {
        return null;
    }

    public Object getAdditionalDataAt(int index) {
        return null;
    }

    public ProbeEvent additionalData(Object[] value) {
        return this;
    }

    public int getThroughput() {
        return 0;
    }

    public BaseProbeEvent withThroughput(int throughput) {
        return this;
    }

    public int getType() {
        return type;
    }

    public void setControlObjectId(int controlObjectId) {
    }

    public SecondaryEvent[] getSecondaryEvents() {
        return null;
    }

    public BaseProbeEvent withSecondaryEvents(SecondaryEvent[] secondary) {
        return this;
    }

    protected void readFields(DataInput in, ThreadIdMapper mapper, DescriptorTable descriptorTable, MetaDataHeader header, int format) throws IOException {
        int descriptorId = in.readInt();
        descriptor = descriptorTable.getDescriptor(descriptorId);
        setControlObjectId(in.readInt());
        callTreeId = in.readInt();
        if (format >= 66)
            threadId = in.readLong();
        else {
            byte tidSize = in.readByte();
            if (tidSize == 4)
                threadId = in.readInt();
            else if (tidSize == 8)
                threadId = in.readLong();
            if (mapper != null)
                threadId = mapper.mapThreadId(threadId);
        }
        startTime = in.readLong();
        duration = in.readLong();
        withThroughput(in.readInt());
        Object[] additionalData = readArgs(in, header.getSumCount());
        additionalData(additionalData);
        if (format >= 32) {
            int count = in.readInt();
            if (count > 0) {
                SecondaryEvent[] secondary = new SecondaryEvent[count];
                for (int i1 = 0; i1 < secondary.length; i1++) {
                    secondary[i1] = new SecondaryEvent(in, mapper, descriptorTable, header, format);
                }
                withSecondaryEvents(secondary);
            }
        }
    }

    public static BaseProbeEvent readEvent(DataInput in, ThreadIdMapper mapper, DescriptorTable descriptorTable, MetaDataHeader header, int format) throws IOException {
        int type = in.readByte();
        BaseProbeEvent baseProbeEvent = createEvent(type, header.isSecondaryPayloads(), header.getEventType(), false);
        baseProbeEvent.readFields(in, mapper, descriptorTable, header, format);
        return baseProbeEvent;
    }

    public static BaseProbeEvent createEvent(int type, boolean secondaryPayloads, EventKind eventKind, boolean methodBased) {
        BaseProbeEvent e;
        if (eventKind == EventKind.DURATION_ONLY) {
            if (secondaryPayloads)
                e = methodBased ? new MethodArrayEvent(type) : new ArrayEvent(type);
            else
                e =  methodBased ? new MethodEvent(type) : new ControlObjectEvent(type);
        }
        else if (eventKind == EventKind.THROUGHPUT) {
            if (secondaryPayloads)
                throw new IllegalArgumentException("only duration events with secondary data");
            else
                e =  methodBased ? new MethodThroughputEvent(type) : new ThroughputEvent(type);
        }
        else if (eventKind == EventKind.FLEXIBLE) {
            if (secondaryPayloads)
                throw new IllegalArgumentException("only duration events with secondary data");
            else
                e = methodBased ? new MethodObjectArgsEvent(type) : new ObjectArgsEvent(type);
        }
        else {
            throw new IllegalArgumentException("unknown type " + eventKind);
        }

        return e;
    }

    public ProbeDescriptor getPayload() {
        return descriptor instanceof ProbeDescriptor ? (ProbeDescriptor)descriptor : null;
    }

    public void write(DataOutput out, byte[] argTypes, EventDescriptor eventDescriptor, DescriptorCollector<ProbeDescriptor> descriptorCollector) throws IOException {
        writeFields(type, duration, getAdditionalData(), out, argTypes, eventDescriptor, descriptorCollector);
    }

    public void writeFields(int type, long duration, Object[] additionalData, DataOutput out, byte[] argTypes, EventDescriptor eventDescriptor, DescriptorCollector<ProbeDescriptor> descriptorCollector) throws IOException {
        out.writeByte(type);
        final ProbeDescriptor descriptor = getPayload();
        out.writeInt(descriptor == null ? 0 : descriptor.getId());

        if (descriptorCollector != null && descriptor != null) {
            descriptorCollector.put(descriptor.getId(), descriptor);
        }

        out.writeInt(getControlObjectId());
        out.writeInt(callTreeId);
        out.writeLong(threadId);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(getThroughput());
        List secondaryDescriptors = eventDescriptor == null ? null : eventDescriptor.getDescriptors();
        writeArgs(out, secondaryDescriptors, additionalData);
        SecondaryEvent[] secondaryEvents = getSecondaryEvents();
        if (secondaryEvents == null)
            out.writeInt(0);
        else {
            out.writeInt(secondaryEvents.length);

            for (SecondaryEvent secondaryEvent : secondaryEvents) {
                secondaryEvent.write(out, argTypes, eventDescriptor, descriptorCollector);
            }
        }
    }

    public static void writeArgs(DataOutput out, List descriptors, Object[] additionalData) throws IOException {
        if (descriptors != null && additionalData != null) {
            for (int i = 0; i < descriptors.size(); i++) {
                AdditionalDataDescriptor additionalDataDescriptor = (AdditionalDataDescriptor) descriptors.get(i);
                DataType dataType = additionalDataDescriptor.getDataType();
                Object arg = null;
                if (additionalData.length > i)
                    arg = additionalData[i];

                if ((dataType == DataType.OBJECT || dataType == DataType.STRING || dataType == DataType.INTERNED_STRING) && arg != null) {
                    out.writeByte(AdditionalDataDescriptor.toCode(dataType));
                    String value;
                    try {
                        value = arg.toString();
                    } catch (Throwable e) {
                        value = "[exception in toString()]";
                    }
                    ProbeDescriptor.writeString(out, value);
                } else if (dataType == DataType.BOOLEAN && arg instanceof Boolean) {
                    out.writeByte(AdditionalDataDescriptor.toCode(dataType));
                    out.writeBoolean((Boolean)arg);
                } else if (dataType == DataType.INT && arg instanceof Integer) {
                    out.writeByte(AdditionalDataDescriptor.toCode(dataType));
                    out.writeInt((Integer)arg);
                } else if (dataType == DataType.LONG && arg instanceof Long) {
                    out.writeByte(AdditionalDataDescriptor.toCode(dataType));
                    out.writeLong((Long)arg);
                } else if (dataType == DataType.FLOAT && arg instanceof Float) {
                    out.writeByte(AdditionalDataDescriptor.toCode(dataType));
                    out.writeFloat((Float)arg);
                } else if (dataType == DataType.DOUBLE && arg instanceof Double) {
                    out.writeByte(AdditionalDataDescriptor.toCode(dataType));
                    out.writeDouble((Double)arg);
                } else {
                    out.writeByte(1); // no value
                }
            }
        }
        out.writeByte(0); // done
    }

    public static Object[] readArgs(DataInput in, int presumedSize) throws IOException {
        byte dataType = in.readByte();
        Object[] array = null;
        int pos = 0;
        while (dataType != '\u0000') {
            if (array == null)
                array = new Object[presumedSize];

            switch (dataType) {
                case 2:
                case 3:
                    array[pos] = in.readUTF();
                    break;
                case 4:
                    String value = in.readUTF();
                    array[pos] = value.intern();
                    break;
                case 6:
                    array[pos] = in.readInt();
                    break;
                case 7:
                    array[pos] = in.readLong();
                    break;
                case 8:
                    array[pos] = in.readFloat();
                    break;
                case 9:
                    array[pos] = in.readDouble();
                    break;
                default:
                    break;
            }
            dataType = in.readByte();
            pos++;
        }
        return array;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + type +
                ", id=" + getControlObjectId() +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getThroughput() +
                ", additionalData=" + Arrays.toString(getAdditionalData()) +
                ", secondary=" + Arrays.toString(getSecondaryEvents()) +
                '}';
    }

    public boolean sameEvent(ProbeEventRecord e) {
        if (this == e) return true;
        if (!(e instanceof BaseProbeEvent)) return false;

        BaseProbeEvent that = (BaseProbeEvent) e;

        if (type != that.type) return false;
        if (callTreeId != that.callTreeId) return false;
        if (threadId != that.threadId) return false;
        if (startTime != that.startTime) return false;
        if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null) return false;

        return true;
    }

    public int hashCode() {
        int result = type;
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + callTreeId;
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    public int compareTo(Object o) {
        long d = startTime - ((BaseProbeEvent)o).startTime;
        return d > 0 ? 1 : d < 0 ? -1 : 0;
    }

    public boolean isOverflowed() {
        // call tree id has reached its maximum value
        return callTreeId == Integer.MAX_VALUE;
    }

}
