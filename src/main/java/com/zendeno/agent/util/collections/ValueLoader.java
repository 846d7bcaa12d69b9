/*
 * Computes the value for a key that a cache or map does not hold yet.
 */
package com.zendeno.agent.util.collections;

public interface ValueLoader<K, V> {

    V load(K key);
}
