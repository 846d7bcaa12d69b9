/*
 * Serializes JMX open-data values to a DataOutput and reads them back from a DataInput, with each
 * value preceded by a one-byte tag. writeValue first offers the value to ValueCodec.writeValue.
 * Only when that returns false does it handle arrays, big numbers, dates, object names, and
 * composite or tabular data itself, recursing into nested elements with their OpenType when one is
 * known. readValue switches on the tag, returning composite and tabular records as plain Object
 * arrays, or as CompositeDataWithType when the composite carried its own type. Writer and reader
 * must agree on tags and on the order of fields.
 */
package com.zendeno.agent.mbean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

/**
 * Read and write values of {@link OpenType} objects.
 *
 */
public class MBeanValueCodec {
    /**
     * Tags written by this class; readValue also decodes tags 0 and 2 through 11, which writeValue
     * never emits itself.
     */
    private static final int TYPE_ARRAY              = 1;
    private static final int TYPE_BIG_DECIMAL        = 12;
    private static final int TYPE_BIG_INTEGER        = 13;
    private static final int TYPE_DATE               = 14;
    private static final int TYPE_OBJECT_NAME        = 15;
    private static final int TYPE_COMPOSITE          = 16;
    private static final int TYPE_TABULAR            = 17;
    private static final int TYPE_COMPOSITE_WITH_TYPE = 18;

    /** Writes {@code value} to {@code out}. The {@link OpenType} {@code type}, if given, supplies
     * the types of nested array elements and composite fields. */
    public static void writeValue(DataOutput out, Object value, OpenType type) throws IOException {
        if (ValueCodec.writeValue(out, value, false)) {
            return;
        }

        // An array is written as its tag, an int length and then each element recursively;
        // primitive arrays are boxed element by element through Array.get.
        if (value.getClass().isArray()) {
            OpenType elementType = null;
            if (type instanceof ArrayType) {
                elementType = ((ArrayType) type).getElementOpenType();
            }
            out.writeByte(TYPE_ARRAY);
            int length = Array.getLength(value);
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                writeValue(out, Array.get(value, i), elementType);
            }
        } else if (value instanceof BigInteger) {
            out.writeByte(TYPE_BIG_INTEGER);
            // Written as an int byte count followed by the two's-complement bytes, as
            // readBigInteger expects.
            writeBigInteger(out, (BigInteger) value);
        } else if (value instanceof BigDecimal) {
            out.writeByte(TYPE_BIG_DECIMAL);
            BigDecimal bd = (BigDecimal) value;
            // The unscaled value and scale rebuild the exact decimal, e.g. 12.34 is written as
            // 1234 followed by scale 2.
            writeBigInteger(out, bd.unscaledValue());
            out.writeInt(bd.scale());
        } else if (value instanceof Date) {
            out.writeByte(TYPE_DATE);
            Date date = (Date) value;
            out.writeLong(date.getTime());
        } else if (value instanceof ObjectName) {
            out.writeByte(TYPE_OBJECT_NAME);
            MBeanInfoCodec.writeString(out, ((ObjectName) value).getCanonicalName());
        } else if (value instanceof CompositeData) {
            CompositeType compositeType = null;
            if (type instanceof CompositeType) {
                compositeType = (CompositeType) type;
            }
            writeCompositeData(out, (CompositeData) value, compositeType);
        } else if (value instanceof TabularData) {
            CompositeType rowType = null;
            if (type instanceof TabularType) {
                rowType = ((TabularType) type).getRowType();
            }
            // A table is written as a row count followed by each row as a composite, using the
            // table's row type as the expected type.
            out.writeByte(TYPE_TABULAR);
            Collection<?> data = ((TabularData) value).values();
            out.writeInt(data.size());
            for (Object compositeData : data) {
                writeCompositeData(out, (CompositeData) compositeData, rowType);
            }
        } else {
            // All remaining values are written by the general value codec.
            ValueCodec.writeObjectAsString(out, value);
        }
    }

    /**
     * Writes one composite as a tag, an optional type description, a field count and the field
     * values; field names are not written, so the reader gets values by position only.
     */
    private static void writeCompositeData(DataOutput out, CompositeData compositeData, CompositeType type) throws IOException {
        Collection<?> data = compositeData.values();
        CompositeType actualType = compositeData.getCompositeType();
        // If the actual composite type differs from the expected one, it is written along with
        // the values and the expected field types are not used.
        Set<String> fieldNames = (type != null) ? type.keySet() : null;
        // With no expected type and a non-null actual type, the type is always written in full.
        if (actualType == null || actualType.equals(type)) {
            out.writeByte(TYPE_COMPOSITE);
        } else {
            out.writeByte(TYPE_COMPOSITE_WITH_TYPE);
            DescriptorCodec.writeCompositeType(out, actualType);
            fieldNames = null;
        }
        // A count mismatch would desynchronize the name iterator from the values, so the field
        // types are dropped instead.
        if (fieldNames != null && data.size() != fieldNames.size()) {
            fieldNames = null;
        }
        out.writeInt(data.size());
        // Pairing field names with values by position relies on JMX returning both
        // CompositeType.keySet and CompositeData.values in ascending key order.
        Iterator<String> it = (fieldNames != null) ? fieldNames.iterator() : null;
        for (Object value : data) {
            OpenType fieldType = null;
            if (it != null) {
                fieldType = type.getType(it.next());
            }
            writeValue(out, value, fieldType);
        }
    }

    private static void writeBigInteger(DataOutput out, BigInteger bi) throws IOException {
        byte[] buf = bi.toByteArray();
        out.writeInt(buf.length);
        out.write(buf);
    }

    private static BigInteger readBigInteger(DataInput in) throws IOException {
        byte[] buf = new byte[in.readInt()];
        in.readFully(buf);
        return new BigInteger(buf);
    }

    /** Reads a value that was written with {@link #writeValue(DataOutput, Object, javax.management.openmbean.OpenType)}. */
    public static Object readValue(DataInput in) throws IOException {
        // An unknown tag falls out of the switch and yields null without consuming any further
        // input.
        switch (in.readByte()) {
            case 0:
                return null;
            case TYPE_ARRAY:
                int length = in.readInt();
                Object[] array = new Object[length];
                for (int i = 0; i < length; i++) {
                    array[i] = readValue(in);
                }
                return array;
            case 2:
                return Boolean.valueOf(in.readBoolean());
            case 3:
                return Byte.valueOf(in.readByte());
            case 4:
                return Character.valueOf(in.readChar());
            case 5:
                return Short.valueOf(in.readShort());
            case 6:
                return Integer.valueOf(in.readInt());
            case 7:
                return Long.valueOf(in.readLong());
            case 8:
                return Float.valueOf(in.readFloat());
            case 9:
                return Double.valueOf(in.readDouble());
            case 10:
                return in.readUTF();
            case 11:
                return ValueCodec.readString(in);
            case TYPE_BIG_DECIMAL:
                BigInteger bi = readBigInteger(in);
                int scale = in.readInt();
                return new BigDecimal(bi, scale);
            case TYPE_BIG_INTEGER:
                return readBigInteger(in);
            case TYPE_DATE:
                return new Date(in.readLong());
            case TYPE_OBJECT_NAME:
                try {
                    // If the name cannot be parsed, the error is logged and null is returned
                    // rather than failing the whole read.
                    return new ObjectName(in.readUTF());
                } catch (MalformedObjectNameException e) {
                    MBeanInstaller.getLogger().logException(e);
                    return null;
                }
            // The field values come back positionally as an Object array, losing the composite
            // type and the field names.
            case TYPE_COMPOSITE:
                length = in.readInt();
                Object[] array2 = new Object[length];
                for (int i = 0; i < length; i++) {
                    array2[i] = readValue(in);
                }
                return array2;
            // Each row is read through readValue, so a row tagged TYPE_COMPOSITE becomes a nested
            // Object array.
            case TYPE_TABULAR:
                length = in.readInt();
                Object[] array3 = new Object[length];
                for (int i = 0; i < length; i++) {
                    array3[i] = readValue(in);
                }
                return array3;
            // The type description is read before the values, matching the order used by
            // writeCompositeData.
            case TYPE_COMPOSITE_WITH_TYPE:
                CompositeType type = (CompositeType) DescriptorCodec.readCompositeType(in);
                Object[] valueArray = readValueArray(in);
                return new CompositeDataWithType(type, valueArray);
        }
        return null;
    }

    /**
     * Reads an int count followed by that many tagged values, the layout writeCompositeData
     * produces after the type.
     */
    private static Object[] readValueArray(DataInput in) throws IOException {
        Object[] array2 = new Object[in.readInt()];
        for (int i = 0; i < array2.length; i++) {
            array2[i] = MBeanValueCodec.readValue(in);
        }
        return array2;
    }
}
