/*
 * Encodes single values into a tagged binary form on a DataOutput and decodes them back from a
 * DataInput. Each value starts with a one-byte tag naming its kind, followed by the payload
 * written with the matching DataOutput primitive. Strings pick a short or a long encoding by
 * length, and other objects can be sent as their toString text. readValue mirrors writeValue tag
 * by tag, so both depend on the same TAG_ constants.
 */
package com.zendeno.agent.mbean;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.zendeno.agent.io.BinaryInputStream;

public class ValueCodec
{
    /**
     * readValue switches on these same numbers, so renumbering a tag makes data written with the
     * old number read wrongly.
     */
    static final int TAG_NULL = 0;
    static final int TAG_BOOLEAN = 2;
    static final int TAG_BYTE = 3;
    static final int TAG_CHAR = 4;
    static final int TAG_SHORT = 5;
    static final int TAG_INT = 6;
    static final int TAG_LONG = 7;
    static final int TAG_FLOAT = 8;
    static final int TAG_DOUBLE = 9;
    static final int TAG_STRING = 10;
    static final int TAG_LONG_STRING = 11;

    /**
     * Returns false, having written nothing, only when the value is none of the handled boxed
     * primitives or String and includeObjects is false. The caller must then deal with the value
     * itself, since no tag was emitted.
     */
    public static boolean writeValue(DataOutput out, Object value, boolean includeObjects) throws IOException
    {
        if (value == null)
            out.writeByte(TAG_NULL);
        else if (value instanceof Boolean)
        {
            out.writeByte(TAG_BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        }
        else if (value instanceof Byte)
        {
            out.writeByte(TAG_BYTE);
            out.writeByte(((Byte) value).byteValue());
        }
        else if (value instanceof Character)
        {
            out.writeByte(TAG_CHAR);
            out.writeChar(((Character) value).charValue());
        }
        else if (value instanceof Short)
        {
            out.writeByte(TAG_SHORT);
            out.writeShort(((Short) value).shortValue());
        }
        else if (value instanceof Integer)
        {
            out.writeByte(TAG_INT);
            out.writeInt(((Integer) value).intValue());
        }
        else if (value instanceof Long)
        {
            out.writeByte(TAG_LONG);
            out.writeLong(((Long) value).longValue());
        }
        else if (value instanceof Float)
        {
            out.writeByte(TAG_FLOAT);
            out.writeFloat(((Float) value).floatValue());
        }
        else if (value instanceof Double)
        {
            out.writeByte(TAG_DOUBLE);
            out.writeDouble(((Double) value).doubleValue());
        }
        else if (value instanceof String)
            writeString(out, (String) value);
        else
        {
            if (!includeObjects)
                return false;
            writeObjectAsString(out, value);
        }
        return true;
    }

    static void writeString(DataOutput out, String s) throws IOException
    {
        // writeUTF fails for encodings over 65535 bytes, and a char takes at most three bytes in
        // modified UTF-8. So 19999 chars need at most 59997 bytes and fit, while longer strings
        // switch to a length-prefixed UTF-8 form.
        if (s.length() < 20000)
        {
            out.writeByte(TAG_STRING);
            out.writeUTF(s);
        }
        else
        {
            out.writeByte(TAG_LONG_STRING);
            writeUtf8Bytes(out, s);
        }
    }

    public static void writeUtf8Bytes(DataOutput out, String s) throws IOException
    {
        // A length of -1 marks null. Otherwise the int byte count precedes the bytes, so a 3-char
        // ASCII string takes 4 + 3 bytes.
        if (s == null)
            out.writeInt(-1);
        else
        {
            byte[] arr = s.getBytes("UTF-8");
            out.writeInt(arr.length);
            out.write(arr);
        }
    }

    static void writeObjectAsString(DataOutput out, Object value) throws IOException
    {
        String str;
        try
        {
            // toString on an arbitrary object may throw. The error text is sent in its place, so
            // one bad value does not abort the whole write.
            str = value.toString();
        }
        catch (Throwable t)
        {
            str = "[ERROR: " + t + "]";
        }
        writeString(out, str);
    }

    public static Object readValue(DataInput dataInput) throws IOException
    {
        // readByte is signed, which still matches every tag here, since all of them are below 128.
        int type = dataInput.readByte();
        switch (type)
        {
            case TAG_NULL:
                return null;
            case TAG_BOOLEAN:
                return dataInput.readBoolean();
            case TAG_BYTE:
                return dataInput.readByte();
            case TAG_CHAR:
                return dataInput.readChar();
            case TAG_SHORT:
                return dataInput.readShort();
            case TAG_INT:
                return dataInput.readInt();
            case TAG_LONG:
                return dataInput.readLong();
            case TAG_FLOAT:
                return dataInput.readFloat();
            case TAG_DOUBLE:
                return dataInput.readDouble();
            case TAG_STRING:
                return dataInput.readUTF();
            case TAG_LONG_STRING:
                return readString(dataInput);
            // An unknown tag returns null just like TAG_NULL and reads nothing further, so any
            // payload that followed it stays unread.
            default:
                // unknown type
                return null;
        }
    }

    public static String readString(DataInput in) throws IOException
    {
        // Reads the TAG_LONG_STRING payload, with the decoding delegated to BinaryInputStream.
        return BinaryInputStream.readNullableString(in);
    }
}
