/*
 * A set of long values (thread ids, map keys).
 */
package com.zendeno.agent.util.collections.primitive;

public interface LongSet {

    /**
     * Returns false if the value was present already.
     */
    boolean add(long value);

    boolean contains(long value);

    int size();

    LongIterator longIterator();
}
