/*
 * Reads big-endian data, pointers of 4 or 8 bytes, and UTF-8 strings prefixed by an int length
 * where -1 encodes null; it reads back what PointerDataOutputStream writes.
 */
package com.zendeno.agent.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryInputStream extends DataInputStream implements ActionInputStream
{
    /**
     * Zero until the second constructor or setPointerSize sets it, so readPointer() without a size
     * throws until then.
     */
    private int pointerSize;

    public BinaryInputStream(InputStream inputStream)
    {
        super(inputStream);
    }

    public BinaryInputStream(InputStream inputStream, int pointerSize)
    {
        super(inputStream);
        this.pointerSize = pointerSize;
    }

    public void setPointerSize(int pointerSize)
    {
        this.pointerSize = pointerSize;
    }

    public long readPointer(int pointerSize) throws IOException
    {
        if (pointerSize == 4) {
            // A 4-byte pointer is sign-extended when widened to long.
            return readInt();
        }
        if (pointerSize == 8) {
            return readLong();
        }
        throw new IOException("unsupported pointer size");
    }

    public int getPointerSize()
    {
        return pointerSize;
    }

    public String readString() throws IOException
    {
        return readNullableString(this);
    }

    public long readPointer() throws IOException
    {
        return readPointer(pointerSize);
    }

    public static String readNullableString(DataInput di) throws IOException
    {
        int count = di.readInt();
        // Any other negative count makes the array allocation throw NegativeArraySizeException.
        if (count == -1) return null;
        byte[] buffer = new byte[count];
        di.readFully(buffer);
        return new String(buffer, "UTF-8");
    }
}
