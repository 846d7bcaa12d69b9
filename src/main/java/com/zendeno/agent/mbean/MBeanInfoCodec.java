/*
 * Serializes JMX metadata (MBean info with its attributes, operations and notifications) and
 * attribute values to a DataOutput, and rebuilds the metadata from a DataInput. Each read method
 * consumes fields in exactly the order its write counterpart produces them, so the two sides must
 * change together. Descriptors are delegated to DescriptorCodec, and values to MBeanValueCodec
 * using an OpenType taken from each attribute's descriptor. Strings go through writeString, so a
 * null comes back as an empty string.
 */
package com.zendeno.agent.mbean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.openmbean.OpenType;

/**
 * Class for writing and reading MBean information objects and attribute values.
 */
public class MBeanInfoCodec {
    /** Writes a MBeanInfo object to an output stream. */
    public static void writeMBeanInfo(DataOutput out, MBeanInfo beanInfo) throws IOException {
        // A leading boolean marks presence; a null info is written as false alone, which
        // readMBeanInfo turns back into null.
        if (beanInfo == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            // Stream order is attributes, operations, notifications, then class name and
            // description, each array preceded by its int length.
            MBeanAttributeInfo[] attrInfo = beanInfo.getAttributes();
            out.writeInt(attrInfo.length);
            for (MBeanAttributeInfo ai : attrInfo) {
                writeAttributeInfo(out, ai);
            }
            MBeanOperationInfo[] opInfo = beanInfo.getOperations();
            out.writeInt(opInfo.length);
            for (MBeanOperationInfo oi : opInfo) {
                writeOperationInfo(out, oi);
            }
            MBeanNotificationInfo[] notifyInfo = beanInfo.getNotifications();
            out.writeInt(notifyInfo.length);
            for (MBeanNotificationInfo ni : notifyInfo) {
                // Notifications carry no descriptor on the stream, so the read side rebuilds them
                // from types, name and description only.
                String[] notifTypes = ni.getNotifTypes();
                out.writeInt(notifTypes.length);
                for (String notifType : notifTypes) {
                    writeString(out, notifType);
                }
                writeString(out, ni.getName());
                writeString(out, ni.getDescription());
            }
            writeString(out, beanInfo.getClassName());
            writeString(out, beanInfo.getDescription());
        }
    }

    public static void writeAttributeInfo(DataOutput out, MBeanAttributeInfo info)
            throws IOException {
        writeString(out, info.getName());
        writeString(out, info.getDescription());
        writeString(out, info.getType());
        // Flags are written as isIs, readable, writable; readAttributeInfo reads them in this
        // order and reorders them for the constructor.
        out.writeBoolean(info.isIs());
        out.writeBoolean(info.isReadable());
        out.writeBoolean(info.isWritable());
        DescriptorCodec.writeDescriptor(out, info.getDescriptor());
    }

    public static void writeOperationInfo(DataOutput out, MBeanOperationInfo info)
            throws IOException {
        // Unlike attribute info, the parameter signature comes first, before the operation's own
        // name.
        MBeanParameterInfo[] signature = info.getSignature();
        out.writeInt(signature.length);
        for (MBeanParameterInfo pi : signature) {
            writeString(out, pi.getName());
            writeString(out, pi.getDescription());
            writeString(out, pi.getType());
            DescriptorCodec.writeDescriptor(out, pi.getDescriptor());
        }
        writeString(out, info.getName());
        writeString(out, info.getDescription());
        out.writeInt(info.getImpact());
        writeString(out, info.getReturnType());
        DescriptorCodec.writeDescriptor(out, info.getDescriptor());
    }

    /** Reads a MBeanInfo object written by {@link #writeMBeanInfo}, or null if none was written. */
    public static MBeanInfo readMBeanInfo(DataInput in) throws IOException {
        if (in.readBoolean()) {
            // Array sizes come straight from the stream; a negative count makes array creation
            // throw.
            MBeanAttributeInfo[] attrInfo = new MBeanAttributeInfo[in.readInt()];
            for (int i = 0; i < attrInfo.length; i++) {
                attrInfo[i] = readAttributeInfo(in);
            }
            MBeanOperationInfo[] opInfo = new MBeanOperationInfo[in.readInt()];
            for (int i = 0; i < opInfo.length; i++) {
                opInfo[i] = readOperationInfo(in);
            }
            MBeanNotificationInfo[] notifyInfo = new MBeanNotificationInfo[in.readInt()];
            for (int i = 0; i < notifyInfo.length; i++) {
                String[] types = new String[in.readInt()];
                for (int j = 0; j < types.length; j++) {
                    // Strings are read with readUTF directly, matching writeString's writeUTF
                    // framing.
                    types[j] = in.readUTF();
                }
                String name = in.readUTF();
                String description = in.readUTF();
                notifyInfo[i] = new MBeanNotificationInfo(types, name, description);
            }
            String className = in.readUTF();
            String classDescription = in.readUTF();
            // Constructor info is never written, so null is passed for it.
            return new MBeanInfo(className, classDescription, attrInfo, null, opInfo, notifyInfo);
        }
        return null;
    }

    public static MBeanAttributeInfo readAttributeInfo(DataInput in) throws IOException {
        String name = in.readUTF();
        String description = in.readUTF();
        String type = in.readUTF();
        boolean isIs = in.readBoolean();
        boolean readable = in.readBoolean();
        boolean writable = in.readBoolean();
        Descriptor descriptor = DescriptorCodec.readDescriptor(in);
        // The constructor takes type before description, the reverse of their stream order.
        return new MBeanAttributeInfo(name, type, description, readable, writable, isIs, descriptor);
    }

    public static MBeanOperationInfo readOperationInfo(DataInput in) throws IOException {
        MBeanParameterInfo[] signature = new MBeanParameterInfo[in.readInt()];
        for (int i = 0; i < signature.length; i++) {
            String piName = in.readUTF();
            String piDescription = in.readUTF();
            String piType = in.readUTF();
            Descriptor descriptor = DescriptorCodec.readDescriptor(in);
            signature[i] = new MBeanParameterInfo(piName, piType, piDescription, descriptor);
        }
        String name = in.readUTF();
        String description = in.readUTF();
        int impact = in.readInt();
        String returnType = in.readUTF();
        Descriptor descriptor = DescriptorCodec.readDescriptor(in);
        // Impact is stored as the raw int from getImpact and passed back unchanged.
        return new MBeanOperationInfo(name, description, signature, returnType, impact, descriptor);
    }

    /**
     * Writes one value per attribute of {@code bi}. A value is taken from {@code list} only if the
     * next entry there has the attribute's name, otherwise null is written.
     */
    public static void writeAttributeValues(DataOutput out, MBeanInfo bi, AttributeList list)
            throws IOException {
        // A null info writes a count of zero, which readValueList reads as an empty list.
        if (bi == null) {
            out.writeInt(0);
        } else {
            MBeanAttributeInfo[] ai = bi.getAttributes();
            out.writeInt(ai.length);
            // Matching is positional: index advances only on a name match. For attributes A, B, C
            // and a list [A, C], A takes list[0]; B sees C and gets null; C takes list[1]. A list
            // [C, A] yields null for A and B and C's value.
            int index = 0;
            for (MBeanAttributeInfo info : ai) {
                Object value = null;
                if (list != null && index < list.size() && ((Attribute) list.get(index)).getName().equals(info.getName())) {
                    value = ((Attribute) list.get(index++)).getValue();
                }
                // The attribute's descriptor supplies the OpenType that MBeanValueCodec uses to
                // encode the value, including a null value.
                OpenType openType = DescriptorCodec.toOpenType(info.getDescriptor());
                MBeanValueCodec.writeValue(out, value, openType);
            }
        }
    }

    public static List<Object> readValueList(DataInput in) throws IOException {
        int count = in.readInt();
        // A zero count returns the shared immutable empty list, so callers cannot add to it.
        if (count == 0) {
            return Collections.emptyList();
        }
        List<Object> list = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            list.add(MBeanValueCodec.readValue(in));
        }
        return list;
    }

    /** Writes a string; null is written as the empty string. */
    public static void writeString(DataOutput out, String text) throws IOException {
        // writeUTF requires a non-null string, so null is mapped to the empty string; readers
        // cannot tell the two apart.
        if (text == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(text);
        }
    }
}
