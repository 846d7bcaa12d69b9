/*
 * Extends DataInput with pointer reads, using either the stream's pointer size or an explicit one,
 * and with strings that may be null; BinaryInputStream is the implementation shown.
 */
package com.zendeno.agent.io;

import java.io.DataInput;
import java.io.IOException;

public interface ActionInputStream extends DataInput
{
    /**
     * Reads a pointer value.
     * @return The pointer.
     * @throws IOException Thrown by the underlying DataInput stream.
     */
    long readPointer() throws IOException;

    /**
     * Reads a pointer value.
     * @param pointerSize The pointer size.
     * @return The pointer.
     * @throws IOException Thrown by the underlying DataInput stream.
     */
    long readPointer(int pointerSize) throws IOException;

    /**
     * Gets the pointer size.
     * @return The pointer size.
     */
    int getPointerSize();

    /** A string that can be encoded as null.
     * @return The string.
     * @throws IOException Thrown by the underlying DataInput stream.
     */
    String readString() throws IOException;
}
