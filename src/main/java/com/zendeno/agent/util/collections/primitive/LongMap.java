/*
 * A map from long keys to values.
 */
package com.zendeno.agent.util.collections.primitive;

public interface LongMap<V> {

    V get(long key);

    /**
     * Returns the value held before, or null.
     */
    V put(long key, V value);

    int size();

    void clear();

    LongEntryIterator entryIterator();

    /**
     * A snapshot of the keys.
     */
    LongSet keys();
}
