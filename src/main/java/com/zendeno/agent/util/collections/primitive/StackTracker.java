/*
 * A growable list of int values that is also used as a stack: add appends, pop and peek work on
 * the last value added.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.Arrays;

public class StackTracker implements CountSink {

    private int[] values;
    private int size;

    public StackTracker() {
        this(10);
    }

    public StackTracker(int capacity) {
        values = new int[capacity];
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > values.length) {
            values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
        }
    }

    /**
     * Removes and returns the last value; throws IndexOutOfBoundsException when empty.
     */
    public int pop() {
        int value = peek();
        size--;
        return value;
    }

    /**
     * Returns the last value; throws IndexOutOfBoundsException when empty.
     */
    public int peek() {
        return get(size - 1);
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
