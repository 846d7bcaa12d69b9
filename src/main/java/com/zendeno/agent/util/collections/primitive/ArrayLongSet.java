/*
 * Open-addressing hash set of long values held in an array, with linear probing. Any long can be
 * a member.
 */
package com.zendeno.agent.util.collections.primitive;

public class ArrayLongSet implements LongSet {

    private long[] values = new long[16];
    private boolean[] used = new boolean[16];
    private int size;

    public ArrayLongSet() {
    }

    /**
     * A set of the given values; duplicates count once.
     */
    public ArrayLongSet(long[] initial) {
        for (long value : initial) {
            add(value);
        }
    }

    private int slotOf(long value) {
        int mask = values.length - 1;
        int slot = LongMapImpl.home(value, mask);
        while (used[slot] && values[slot] != value) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    public boolean add(long value) {
        int slot = slotOf(value);
        if (used[slot]) {
            return false;
        }
        values[slot] = value;
        used[slot] = true;
        if (++size * 4 > values.length * 3) {
            long[] oldValues = values;
            boolean[] oldUsed = used;
            values = new long[oldValues.length * 2];
            used = new boolean[oldValues.length * 2];
            for (int i = 0; i < oldValues.length; i++) {
                if (oldUsed[i]) {
                    int newSlot = slotOf(oldValues[i]);
                    values[newSlot] = oldValues[i];
                    used[newSlot] = true;
                }
            }
        }
        return true;
    }

    public boolean contains(long value) {
        return used[slotOf(value)];
    }

    public int size() {
        return size;
    }

    public LongIterator longIterator() {
        return new LongIterator() {
            private int next = find(0);

            private int find(int from) {
                while (from < used.length && !used[from]) {
                    from++;
                }
                return from;
            }

            public boolean hasNext() {
                return next < used.length;
            }

            public long next() {
                long value = values[next];
                next = find(next + 1);
                return value;
            }
        };
    }
}
