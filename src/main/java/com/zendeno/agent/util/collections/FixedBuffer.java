/*
 * A Buffer of fixed capacity: pushing onto a full buffer drops the oldest value.
 */
package com.zendeno.agent.util.collections;

public class FixedBuffer implements Buffer {

    private final long[] values;
    private int head;
    private int size;

    public FixedBuffer(int capacity) {
        values = new long[capacity];
    }

    public void push(long value) {
        if (size == values.length) {
            // drop the oldest value
            head = (head + 1) % values.length;
            size--;
        }
        values[(head + size) % values.length] = value;
        size++;
    }

    public long pop(long defaultValue) {
        if (size == 0) {
            return defaultValue;
        }
        size--;
        return values[(head + size) % values.length];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        head = 0;
        size = 0;
    }
}
