/*
 * A Buffer that starts at the given capacity and grows when full, so that no pushed value is lost.
 */
package com.zendeno.agent.util.collections;

import java.util.Arrays;

public class FixedBuffer implements Buffer {

    private long[] values;
    private int size;

    public FixedBuffer(int capacity) {
        values = new long[capacity];
    }

    public void push(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2 + 1);
        }
        values[size++] = value;
    }

    public long pop(long defaultValue) {
        if (size == 0) {
            return defaultValue;
        }
        return values[--size];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }
}
