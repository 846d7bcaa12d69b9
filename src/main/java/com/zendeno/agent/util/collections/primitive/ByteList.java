/*
 * A growable list of byte values.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.Arrays;

public class ByteList {

    private byte[] values = new byte[10];
    private int size;

    public void ensureCapacity(int capacity) {
        if (capacity > values.length) {
            values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
        }
    }

    public void add(byte value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public byte get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    public void clear() {
        size = 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(values, size));
    }
}
