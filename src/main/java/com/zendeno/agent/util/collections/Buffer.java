/*
 * A stack of long values.
 */
package com.zendeno.agent.util.collections;

public interface Buffer {

    void push(long value);

    /**
     * Removes and returns the newest value, or returns defaultValue when empty.
     */
    long pop(long defaultValue);

    boolean isEmpty();

    void clear();
}
