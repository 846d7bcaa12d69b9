/*
 * Open-addressing hash map from int keys to values, with linear probing and removal by shifting
 * the following entries back, so no deleted markers are left behind. Every int is a valid key,
 * 0 and negative values included.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.ArrayList;
import java.util.Collection;

public class HashKeyValueMap<V> implements DescriptorCollector<V> {

    private int[] keys;
    private Object[] values;
    private boolean[] used;
    private int size;

    public HashKeyValueMap() {
        allocate(16);
    }

    /**
     * Copies the entries of another map, which is a HashKeyValueMap since that is the only
     * implementation of DescriptorCollector.
     */
    public HashKeyValueMap(DescriptorCollector<? extends V> other) {
        HashKeyValueMap<? extends V> source = (HashKeyValueMap<? extends V>) other;
        keys = source.keys.clone();
        values = source.values.clone();
        used = source.used.clone();
        size = source.size;
    }

    private void allocate(int capacity) {
        keys = new int[capacity];
        values = new Object[capacity];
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

    public V get(int key) {
        int slot = slotOf(key);
        return used[slot] ? (V) values[slot] : null;
    }

    public V put(int key, V value) {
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
            rehash(keys.length * 2);
        }
        return null;
    }

    private void rehash(int capacity) {
        int[] oldKeys = keys;
        Object[] oldValues = values;
        boolean[] oldUsed = used;
        allocate(capacity);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                int slot = slotOf(oldKeys[i]);
                keys[slot] = oldKeys[i];
                values[slot] = oldValues[i];
                used[slot] = true;
            }
        }
    }

    public V remove(int key) {
        int slot = slotOf(key);
        if (!used[slot]) {
            return null;
        }
        V old = (V) values[slot];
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
        values[gap] = null;
        size--;
        return old;
    }

    public void clear() {
        if (size > 0) {
            allocate(16);
            size = 0;
        }
    }

    public int size() {
        return size;
    }

    public Collection<V> values() {
        ArrayList<V> result = new ArrayList<V>(size);
        for (int i = 0; i < used.length; i++) {
            if (used[i]) {
                result.add((V) values[i]);
            }
        }
        return result;
    }

    public int nextIndex() {
        return size;
    }
}
