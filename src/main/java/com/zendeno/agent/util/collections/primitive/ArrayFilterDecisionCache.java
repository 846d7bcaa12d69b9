/*
 * FilterDecisionCache held in parallel key and value arrays: open addressing with linear probing,
 * removal by shifting the following entries back. Any int can be a key, negative ones included.
 */
package com.zendeno.agent.util.collections.primitive;

public class ArrayFilterDecisionCache implements FilterDecisionCache {

    private int[] keys;
    private int[] values;
    private boolean[] used;
    private int size;

    public ArrayFilterDecisionCache() {
        allocate(16);
    }

    private void allocate(int capacity) {
        keys = new int[capacity];
        values = new int[capacity];
        used = new boolean[capacity];
    }

    private static int home(int key, int mask) {
        int h = key * 0x9E3779B9;
        return (h ^ (h >>> 16)) & mask;
    }

    private int slotOf(int key) {
        int mask = keys.length - 1;
        int slot = home(key, mask);
        while (used[slot] && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    public int get(int key) {
        int slot = slotOf(key);
        return used[slot] ? values[slot] : 0;
    }

    public int put(int key, int value) {
        int slot = slotOf(key);
        if (used[slot]) {
            int old = values[slot];
            values[slot] = value;
            return old;
        }
        keys[slot] = key;
        values[slot] = value;
        used[slot] = true;
        if (++size * 4 > keys.length * 3) {
            int[] oldKeys = keys;
            int[] oldValues = values;
            boolean[] oldUsed = used;
            allocate(oldKeys.length * 2);
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldUsed[i]) {
                    int newSlot = slotOf(oldKeys[i]);
                    keys[newSlot] = oldKeys[i];
                    values[newSlot] = oldValues[i];
                    used[newSlot] = true;
                }
            }
        }
        return 0;
    }

    public int remove(int key) {
        int slot = slotOf(key);
        if (!used[slot]) {
            return 0;
        }
        int old = values[slot];
        int mask = keys.length - 1;
        int gap = slot;
        for (int i = (slot + 1) & mask; used[i]; i = (i + 1) & mask) {
            int home = home(keys[i], mask);
            // the entry may fill the gap if its home slot is not between the gap and itself
            if (((i - home) & mask) >= ((i - gap) & mask)) {
                keys[gap] = keys[i];
                values[gap] = values[i];
                gap = i;
            }
        }
        used[gap] = false;
        size--;
        return old;
    }

    public int size() {
        return size;
    }

    public IntEntryIterator entryIterator() {
        return new IntEntryIterator() {
            private int next = find(0);
            private int current = -1;

            private int find(int from) {
                while (from < used.length && !used[from]) {
                    from++;
                }
                return from;
            }

            public boolean hasNext() {
                return next < used.length;
            }

            public void advance() {
                current = next;
                next = find(next + 1);
            }

            public int key() {
                return keys[current];
            }

            public int value() {
                return values[current];
            }
        };
    }

    public IndexSet keys() {
        IndexSet result = new IndexSetImpl();
        for (int i = 0; i < used.length; i++) {
            if (used[i]) {
                result.add(keys[i]);
            }
        }
        return result;
    }
}
