/*
 * A set of int values (parameter indices, call tree ids).
 */
package com.zendeno.agent.util.collections.primitive;

public interface IndexSet {

    /**
     * Returns false if the value was present already.
     */
    boolean add(int value);

    boolean contains(int value);

    /**
     * The values in no particular order.
     */
    int[] toArray();

    void clear();

    IntIterator intIterator();
}
