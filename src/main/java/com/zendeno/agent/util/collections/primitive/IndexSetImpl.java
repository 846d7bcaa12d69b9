/*
 * Open-addressing hash set of int values with linear probing; every int, 0 and negative values
 * included, can be a member.
 */
package com.zendeno.agent.util.collections.primitive;

public class IndexSetImpl implements IndexSet {

    private int[] values = new int[16];
    private boolean[] used = new boolean[16];
    private int size;

    private static int home(int value, int mask) {
        int h = value * 0x9E3779B9;
        return (h ^ (h >>> 16)) & mask;
    }

    private int slotOf(int value) {
        int mask = values.length - 1;
        int slot = home(value, mask);
        while (used[slot] && values[slot] != value) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    public boolean add(int value) {
        int slot = slotOf(value);
        if (used[slot]) {
            return false;
        }
        values[slot] = value;
        used[slot] = true;
        if (++size * 4 > values.length * 3) {
            int[] oldValues = values;
            boolean[] oldUsed = used;
            values = new int[oldValues.length * 2];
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

    public boolean contains(int value) {
        return used[slotOf(value)];
    }

    public int[] toArray() {
        int[] result = new int[size];
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (used[i]) {
                result[count++] = values[i];
            }
        }
        return result;
    }

    public void clear() {
        if (size > 0) {
            values = new int[16];
            used = new boolean[16];
            size = 0;
        }
    }

    public IntIterator intIterator() {
        final int[] snapshot = toArray();
        return new IntIterator() {
            private int index;

            public boolean hasNext() {
                return index < snapshot.length;
            }

            public int next() {
                return snapshot[index++];
            }
        };
    }
}
