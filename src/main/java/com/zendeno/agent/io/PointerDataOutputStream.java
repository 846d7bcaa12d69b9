/*
 * Writes big-endian data, pointers of 4 or 8 bytes and nullable UTF-8 strings, in the format
 * BinaryInputStream reads back.
 */
package com.zendeno.agent.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PointerDataOutputStream extends DataOutputStream implements ActionOutputStream
{

    /**
     * Stays zero with the one-argument constructor until setPointerSize is called; while it is
     * zero, writePointer throws.
     */
    private int pointerSize;

    public PointerDataOutputStream(OutputStream out)
    {
        super(out);
    }

    public PointerDataOutputStream(OutputStream out, int pointerSize)
    {
        this(out);
        this.pointerSize = pointerSize;
    }

    public void setPointerSize(int pointerSize)
    {
        this.pointerSize = pointerSize;
    }

    public int getPointerSize()
    {
        return pointerSize;
    }

    public void writePointer(long pointer) throws IOException
    {
        if (pointerSize == 4) {
            // Only the low 32 bits are written, so higher bits are lost.
            writeInt((int) pointer);
        } else if (pointerSize == 8) {
            writeLong(pointer);
        } else {
            throw new IOException("unsupported pointer size");
        }
    }

    public void writeString(String s) throws IOException
    {
        writeNullableString(this, s);
    }

    public static void writeNullableString(DataOutput dataOutput, String string) throws IOException
    {
        if (string == null) {
            // A length of -1 encodes null; readNullableString turns it back into null.
            dataOutput.writeInt(-1);
        } else {
            byte[] bytes = string.getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the char count: for example, "aé" has 2
            // chars but is written as 3 bytes.
            dataOutput.writeInt(bytes.length);
            dataOutput.write(bytes);
        }
    }

}
