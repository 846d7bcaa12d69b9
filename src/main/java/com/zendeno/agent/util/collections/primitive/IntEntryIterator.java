/*
 * Walks the entries of an int to int map: advance moves to the next entry, after which key and
 * value read it.
 */
package com.zendeno.agent.util.collections.primitive;

public interface IntEntryIterator {

    boolean hasNext();

    void advance();

    int key();

    int value();
}
