/*
 * Receives int values (call tree ids of written events) and hands them back as an array.
 */
package com.zendeno.agent.util.collections.primitive;

public interface CountSink {

    void add(int value);

    int[] toArray();
}
