/*
 * LongValues in a growable array.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.Arrays;

public class LongValueBuffer implements LongValues {

    private long[] values;
    private int size;

    public LongValueBuffer() {
        this(10);
    }

    public LongValueBuffer(int capacity) {
        values = new long[capacity];
    }

    public void add(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, Math.max(size + 1, size * 2));
        }
        values[size++] = value;
    }

    public void clear() {
        size = 0;
    }

    public long[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
