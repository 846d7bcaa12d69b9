package com.zendeno.agent.mbean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.management.Descriptor;
import javax.management.ImmutableDescriptor;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

/**
 * Writes and reads the descriptors of MBean features and the open types they hold (an MXBean
 * attribute's "openType" field). A descriptor is its field count and, per field, the name, a flag
 * for an open type and the value, written as an open type or by the open value codec.
 */
public class DescriptorCodec {
    private static final int KIND_SIMPLE = 0;
    private static final int KIND_ARRAY = 1;
    private static final int KIND_COMPOSITE = 2;
    private static final int KIND_TABULAR = 3;

    private static final SimpleType<?>[] SIMPLE_TYPES = {SimpleType.VOID, SimpleType.BOOLEAN, SimpleType.CHARACTER,
            SimpleType.BYTE, SimpleType.SHORT, SimpleType.INTEGER, SimpleType.LONG, SimpleType.FLOAT, SimpleType.DOUBLE,
            SimpleType.STRING, SimpleType.BIGDECIMAL, SimpleType.BIGINTEGER, SimpleType.DATE, SimpleType.OBJECTNAME};

    /** Writes a descriptor; null is written as an empty descriptor. */
    public static void writeDescriptor(DataOutput out, Descriptor descriptor) throws IOException {
        String[] names = descriptor == null ? new String[0] : descriptor.getFieldNames();
        out.writeInt(names.length);
        for (String name : names) {
            Object value = descriptor.getFieldValue(name);
            out.writeUTF(name);
            out.writeBoolean(value instanceof OpenType);
            if (value instanceof OpenType) {
                writeOpenType(out, (OpenType<?>) value);
            } else {
                MBeanValueCodec.writeValue(out, value, null);
            }
        }
    }

    public static Descriptor readDescriptor(DataInput in) throws IOException {
        String[] names = new String[in.readInt()];
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
            values[i] = in.readBoolean() ? readOpenType(in) : MBeanValueCodec.readValue(in);
        }
        return names.length == 0 ? ImmutableDescriptor.EMPTY_DESCRIPTOR : new ImmutableDescriptor(names, values);
    }

    /** The open type that an MXBean descriptor gives for the feature's values, or null. */
    public static OpenType toOpenType(Descriptor descriptor) {
        Object openType = descriptor == null ? null : descriptor.getFieldValue("openType");
        return openType instanceof OpenType ? (OpenType) openType : null;
    }

    public static void writeCompositeType(DataOutput out, CompositeType type) throws IOException {
        writeOpenType(out, type);
    }

    public static OpenType readCompositeType(DataInput in) throws IOException {
        return readOpenType(in);
    }

    private static void writeOpenType(DataOutput out, OpenType<?> type) throws IOException {
        if (type instanceof ArrayType) {
            ArrayType<?> arrayType = (ArrayType<?>) type;
            out.writeByte(KIND_ARRAY);
            out.writeInt(arrayType.getDimension());
            out.writeBoolean(arrayType.isPrimitiveArray());
            writeOpenType(out, arrayType.getElementOpenType());
        } else if (type instanceof CompositeType) {
            CompositeType compositeType = (CompositeType) type;
            Set<String> keys = compositeType.keySet();
            out.writeByte(KIND_COMPOSITE);
            out.writeUTF(compositeType.getTypeName());
            out.writeUTF(compositeType.getDescription());
            out.writeInt(keys.size());
            for (String key : keys) {
                out.writeUTF(key);
                out.writeUTF(compositeType.getDescription(key));
                writeOpenType(out, compositeType.getType(key));
            }
        } else if (type instanceof TabularType) {
            TabularType tabularType = (TabularType) type;
            List<String> indexNames = tabularType.getIndexNames();
            out.writeByte(KIND_TABULAR);
            out.writeUTF(tabularType.getTypeName());
            out.writeUTF(tabularType.getDescription());
            writeOpenType(out, tabularType.getRowType());
            out.writeInt(indexNames.size());
            for (String indexName : indexNames) {
                out.writeUTF(indexName);
            }
        } else {
            out.writeByte(KIND_SIMPLE);
            out.writeUTF(type.getClassName());
        }
    }

    private static OpenType<?> readOpenType(DataInput in) throws IOException {
        try {
            switch (in.readByte()) {
                case KIND_ARRAY:
                    int dimension = in.readInt();
                    boolean primitive = in.readBoolean();
                    OpenType<?> elementType = readOpenType(in);
                    if (!primitive) {
                        return new ArrayType<Object>(dimension, elementType);
                    }
                    ArrayType<?> arrayType = new ArrayType<Object>((SimpleType<?>) elementType, true);
                    return dimension == 1 ? arrayType : new ArrayType<Object>(dimension - 1, arrayType);
                case KIND_COMPOSITE:
                    String typeName = in.readUTF();
                    String description = in.readUTF();
                    String[] keys = new String[in.readInt()];
                    String[] descriptions = new String[keys.length];
                    OpenType<?>[] types = new OpenType<?>[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = in.readUTF();
                        descriptions[i] = in.readUTF();
                        types[i] = readOpenType(in);
                    }
                    return new CompositeType(typeName, description, keys, descriptions, types);
                case KIND_TABULAR:
                    String tableName = in.readUTF();
                    String tableDescription = in.readUTF();
                    CompositeType rowType = (CompositeType) readOpenType(in);
                    String[] indexNames = new String[in.readInt()];
                    for (int i = 0; i < indexNames.length; i++) {
                        indexNames[i] = in.readUTF();
                    }
                    return new TabularType(tableName, tableDescription, rowType, indexNames);
                default:
                    String className = in.readUTF();
                    for (SimpleType<?> simpleType : SIMPLE_TYPES) {
                        if (simpleType.getClassName().equals(className)) {
                            return simpleType;
                        }
                    }
                    throw new IOException("unknown simple type " + className);
            }
        } catch (OpenDataException e) {
            throw new IOException(e);
        }
    }
}
