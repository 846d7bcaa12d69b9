/*
 * Describes one named, typed additional-data slot of an event, with nested and extended flags, and
 * converts it to and from a binary stream. DataType values map to fixed int codes through toCode
 * and fromCode, which invert each other. write emits name, type code, nested and extended in that
 * order, and read consumes them in the same order, skipping extended for stream versions below 61.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.StringTable;
import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AdditionalDataDescriptor {
    private String name;
    private DataType dataType;
    private boolean nested;
    private boolean extended;

    /**
     * Used only by read, which fills the fields directly after constructing the empty object.
     */
    private AdditionalDataDescriptor() {
    }

    public AdditionalDataDescriptor(String name, DataType dataType, boolean legacyFlag, boolean extended) {
        this.name = name;
        this.dataType = dataType;
        this.nested = legacyFlag;
        this.extended = extended;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNested() {
        return nested;
    }

    public boolean isExtended() {
        return extended;
    }

    public String toString() {
        return "AdditionalDataDescriptor{" +
               "name='" + name + '\'' +
               ", dataType=" + dataType +
               ", nested=" + nested +
               '}';
    }

    /**
     * Codes 0, 1 and 5 have no DataType, so fromCode rejects them and toCode never produces them;
     * the remaining seven codes pair one-to-one with the DataType values handled below.
     */
    public static final int CODE_RESERVED_0 = 0;
    public static final int CODE_RESERVED_1 = 1;
    public static final int CODE_OBJECT = 2;
    public static final int CODE_STRING = 3;
    public static final int CODE_STRING_INTERNED = 4;
    public static final int CODE_RESERVED_5 = 5;
    public static final int CODE_INT = 6;
    public static final int CODE_LONG = 7;
    public static final int CODE_FLOAT = 8;
    public static final int CODE_DOUBLE = 9;

    /**
     * Any DataType other than the seven handled, including null, raises a RuntimeException naming
     * it; fromCode does the same for any code outside 2 to 4 and 6 to 9.
     */
    public static int toCode(DataType t) {
        if (t == DataType.OBJECT) {
            return CODE_OBJECT;
        }
        if (t == DataType.STRING) {
            return CODE_STRING;
        }
        if (t == DataType.INTERNED_STRING) {
            return CODE_STRING_INTERNED;
        }
        if (t == DataType.INT) {
            return CODE_INT;
        }
        if (t == DataType.LONG) {
            return CODE_LONG;
        }
        if (t == DataType.FLOAT) {
            return CODE_FLOAT;
        }
        if (t == DataType.DOUBLE) {
            return CODE_DOUBLE;
        }
        throw new RuntimeException("unknown type " + t);
    }

    public static DataType fromCode(int code) {
        if (code == CODE_OBJECT) {
            return DataType.OBJECT;
        }
        if (code == CODE_STRING) {
            return DataType.STRING;
        }
        if (code == CODE_STRING_INTERNED) {
            return DataType.INTERNED_STRING;
        }
        if (code == CODE_INT) {
            return DataType.INT;
        }
        if (code == CODE_LONG) {
            return DataType.LONG;
        }
        if (code == CODE_FLOAT) {
            return DataType.FLOAT;
        }
        if (code == CODE_DOUBLE) {
            return DataType.DOUBLE;
        }
        throw new RuntimeException("unknown type " + code);
    }

    public void write(DataOutput dos) throws IOException {
        dos.writeUTF(name);
        dos.writeInt(toCode(dataType));
        dos.writeBoolean(nested);
        dos.writeBoolean(extended);
    }

    /**
     * The name goes through StringTable.translate before being stored. For version 60 or lower the
     * extended byte is not in the stream and extended stays false; e.g. version 61 reads four
     * fields, version 60 reads three, so the version must match the writer's or later fields
     * shift.
     */
    public static AdditionalDataDescriptor read(
            DataInput dis, int version) throws IOException {
        AdditionalDataDescriptor desc = new AdditionalDataDescriptor();
        desc.name = StringTable.translate(dis.readUTF());
        desc.dataType = fromCode(dis.readInt());
        desc.nested = dis.readBoolean();
        if (version >= 61) {
            desc.extended = dis.readBoolean();
        }
        return desc;
    }
}
