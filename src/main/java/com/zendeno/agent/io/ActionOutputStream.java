/*
 * Extends DataOutput with pointer writes sized by getPointerSize and with strings that may be
 * null, mirroring ActionInputStream.
 */
package com.zendeno.agent.io;

import java.io.DataOutput;
import java.io.IOException;

public interface ActionOutputStream extends DataOutput
{
    /**
     * Writes a pointer.
     * @param pointer The pointer.
     * @throws IOException Thrown by the underlying DataOutput stream.
     */
    void writePointer(long pointer) throws IOException;

    /** A string that can be encoded as null.
     * @param value The string.
     * @throws IOException Thrown by the underlying DataOutput stream.
     */
    public void writeString(String value) throws IOException;

    /**
     * The pointer width in bytes that writePointer uses.
     */
    int getPointerSize();
}
