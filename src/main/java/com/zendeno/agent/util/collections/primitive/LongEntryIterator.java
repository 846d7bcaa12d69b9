/*
 * Walks the entries of a long keyed map: advance moves to the next entry, after which key and
 * value read it.
 */
package com.zendeno.agent.util.collections.primitive;

public interface LongEntryIterator {

    boolean hasNext();

    void advance();

    long key();

    Object value();
}
