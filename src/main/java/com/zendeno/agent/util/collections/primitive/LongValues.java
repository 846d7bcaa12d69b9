/*
 * A list of long values (packed statistics, pause times) that is read out as an array.
 */
package com.zendeno.agent.util.collections.primitive;

public interface LongValues {

    void add(long value);

    void clear();

    long[] toArray();
}
