/*
 * Translates thread ids read from an older snapshot format into the ids used by the current data.
 */
package com.zendeno.agent.util.collections.primitive;

public interface ThreadIdMapper {

    long mapThreadId(long threadId);
}
