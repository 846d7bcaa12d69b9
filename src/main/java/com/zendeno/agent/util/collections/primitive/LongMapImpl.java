/*
 * Open-addressing hash map from long keys to values with linear probing. Any long can be a key.
 */
package com.zendeno.agent.util.collections.primitive;

public class LongMapImpl<V> implements LongMap<V> {

    private long[] keys;
    private Object[] values;
    private boolean[] used;
    private int size;

    public LongMapImpl() {
        allocate(16);
    }

    private void allocate(int capacity) {
        keys = new long[capacity];
        values = new Object[capacity];
        used = new boolean[capacity];
    }

    static int home(long key, int mask) {
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32) ^ (h >>> 48)) & mask;
    }

    private int slotOf(long key) {
        int mask = keys.length - 1;
        int slot = home(key, mask);
        while (used[slot] && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    public V get(long key) {
        int slot = slotOf(key);
        return used[slot] ? (V) values[slot] : null;
    }

    public V put(long key, V value) {
        int slot = slotOf(key);
        if (used[slot]) {
            V old = (V) values[slot];
            values[slot] = value;
            return old;
        }
        keys[slot] = key;
        values[slot] = value;
        used[slot] = true;
        if (++size * 4 > keys.length * 3) {
            long[] oldKeys = keys;
            Object[] oldValues = values;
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
        return null;
    }

    public int size() {
        return size;
    }

    public void clear() {
        if (size > 0) {
            allocate(16);
            size = 0;
        }
    }

    public LongEntryIterator entryIterator() {
        return new LongEntryIterator() {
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

            public long key() {
                return keys[current];
            }

            public Object value() {
                return values[current];
            }
        };
    }

    public LongSet keys() {
        LongSet result = new ArrayLongSet();
        for (int i = 0; i < used.length; i++) {
            if (used[i]) {
                result.add(keys[i]);
            }
        }
        return result;
    }
}
