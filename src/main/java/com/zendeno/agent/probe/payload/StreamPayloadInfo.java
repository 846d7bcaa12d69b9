/*
 * Reads payloads back in the record layout of BasePayloadInfo.write: short type, descriptor id (or
 * a UTF name before version 30), count, then seven longs. The stored type also records deferral:
 * deferred negative types are shifted below -10000, getType shifts them back, and equals
 * additionally requires the same deferred state. add and subtract combine buckets and counts.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;

public class StreamPayloadInfo extends BasePayloadInfo {
    protected int type;

    public StreamPayloadInfo() {
    }

    protected StreamPayloadInfo(int type, Object descriptor) {
        // Passes 0 as the count, so payloads made this way start with count 0 and runnable 0.
        this(type, descriptor, 0L, 1, 0);
    }

    protected StreamPayloadInfo(int type, Object descriptor, long time, int timeType, int mode) {
        super(descriptor, time, timeType, mode);
        this.type = type;
    }

    public void readFields(DataInput dis, DescriptorTable descriptorTable, int version) throws IOException {
        this.type = dis.readShort();
        if (version >= 30) {
            this.descriptor = descriptorTable.getDescriptor(dis.readInt());
        } else {
            this.descriptor = descriptorTable.findDescriptor(dis.readUTF());
        }
        this.count = dis.readInt();
        // The long on the stream is narrowed to an int call tree id.
        this.callTreeId = ((int)dis.readLong());
        this.threadId = dis.readLong();

        this.runnableMicro = dis.readLong();
        this.waitingMicro = dis.readLong();
        this.blockedMicro = dis.readLong();
        this.netioMicro = dis.readLong();

        this.timeStampMicro = dis.readLong();
    }

    public Collection<? extends SimplePayloadInfo> getSecondaryPayloads() {
        return null;
    }

    /**
     * The timestamp is not changed.
     */
    public void add(StreamPayloadInfo that) {
        addTime(that, 1.0D);
        this.count += that.getCount();
    }

    public void subtract(StreamPayloadInfo that) {
        subtractTime(that);
        this.count -= that.getCount();
    }


    public void readLegacy(ActionInputStream ais, ThreadIdMapper idMapper, DescriptorTable descriptorTable, int version) throws IOException {
        readFields(ais, descriptorTable, version);
        // before version 66 the thread id follows the fields as a mapped value
        if (version < 66) {
            // Reads a byte, then a pointer, and stores the thread id mapped from that pointer.
            setThreadId(idMapper.mapThreadId(ais.readPointer(ais.readByte())));
        }
    }

    public int getType() {
        if (isDeferred()) {
            // Undoes the shift: a stored -10003 gives -10003 + 10000 = -3.
            return this.type - -10000;
        }
        return this.type;
    }

    public void setDeferred() {
        // a deferred type is shifted below OFFSET_DEFERRED
        if ((this.type < 0) && (this.type > -10000)) {
            this.type -= 10000;
        }
    }

    public boolean isDeferred() {
        // -10000 itself does not count as deferred.
        return this.type < -10000;
    }

    public boolean equals(Object obj) {
        return (super.equals(obj)) && (((StreamPayloadInfo)obj).isDeferred() == isDeferred());
    }

    public StreamPayloadInfo copyDescriptor() {
        return new StreamPayloadInfo(this.type, getDescriptor());
    }
}
