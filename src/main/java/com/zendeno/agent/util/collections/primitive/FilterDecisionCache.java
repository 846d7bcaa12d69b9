/*
 * A map from int keys to int values in which 0 stands for "no entry": get of a missing key and
 * remove of a missing key return 0.
 */
package com.zendeno.agent.util.collections.primitive;

public interface FilterDecisionCache {

    int get(int key);

    /**
     * Returns the value held before, or 0.
     */
    int put(int key, int value);

    /**
     * Returns the value removed, or 0.
     */
    int remove(int key);

    int size();

    IntEntryIterator entryIterator();

    /**
     * A snapshot of the keys.
     */
    IndexSet keys();
}
