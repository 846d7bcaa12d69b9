/*
 * A map from int keys (descriptor, probe and call tree ids, which may be negative) to values.
 * HashKeyValueMap is the implementation.
 */
package com.zendeno.agent.util.collections.primitive;

import java.util.Collection;

public interface DescriptorCollector<V> {

    V get(int key);

    /**
     * Returns the value held before, or null.
     */
    V put(int key, V value);

    /**
     * Returns the value removed, or null.
     */
    V remove(int key);

    void clear();

    int size();

    /**
     * A snapshot of the values, in no particular order.
     */
    Collection<V> values();

    /**
     * The index the next added entry gets when entries are numbered 0, 1, 2 in the order they are
     * added, which is the current size.
     */
    int nextIndex();
}
