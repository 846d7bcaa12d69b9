/*
 * Small header written before a block of data giving the event kind, two counts and a
 * secondary-payloads flag, so readers know how much follows. Two static writers produce it from a
 * MetaDataImpl or from a bare EventDescriptor, and the constructor reads the four fields back,
 * reading the flag only for versions 32 and later.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.EventKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetaDataHeader {

    // metadata header format: event type, sum count, control count, isSecondaryPayloads

    private EventKind eventType;
    private int sumCount;
    private int controlCount;
    private boolean secondaryPayloads;

    /**
     * A null metaData writes the DURATION_ONLY kind with zero counts and false, the same bytes the
     * other writer produces for null. The second int, read back as sumCount, is the event
     * descriptor count.
     */
    public static void write(MetaDataImpl metaData, DataOutput dos) throws IOException {
        if (metaData == null) {
            dos.writeInt(EventDescriptor.kindToCode(EventKind.DURATION_ONLY));
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeBoolean(false);
        } else {
            dos.writeInt(EventDescriptor.kindToCode(metaData.getEventMetaData().getKind()));
            dos.writeInt(metaData.getEventMetaData().getDescriptors().size());
            dos.writeInt(metaData.getAdditionalControlObjectData().size());
            dos.writeBoolean(metaData.isSecondaryPayloads());
        }
    }

    /**
     * The control count and flag are always 0 and false here, so headers written this way never
     * announce control-object data.
     */
    public static void write(EventDescriptor eventDescriptor, DataOutput dos) throws IOException {
        // additional data of event descriptor
        if (eventDescriptor == null) {
            dos.writeInt(EventDescriptor.kindToCode(EventKind.DURATION_ONLY));
            dos.writeInt(0);
            // control object data
            dos.writeInt(0);
            dos.writeBoolean(false);
        } else {
            dos.writeInt(EventDescriptor.kindToCode(eventDescriptor.getKind()));
            dos.writeInt(eventDescriptor.getDescriptors().size());
            // control object data
            dos.writeInt(0);
            dos.writeBoolean(false);
        }
    }

    /**
     * Usually, you will need to read the header first, then use the information
     * to parse the interesting bits
     */
    public MetaDataHeader(DataInput dis, int version) throws IOException {
        eventType = EventDescriptor.codeToKind(dis.readInt());
        sumCount = dis.readInt();
        controlCount = dis.readInt();
        if (version >= 32) {
            secondaryPayloads = dis.readBoolean();
        }
    }

    public boolean isSecondaryPayloads() {
        return secondaryPayloads;
    }

    public EventKind getEventType() {
        return eventType;
    }

    public int getSumCount() {
        return sumCount;
    }

    public int getControlCount() {
        return controlCount;
    }
}
