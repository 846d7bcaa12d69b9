/*
 * Builds the concurrent maps used by the probes: buildMap gives a map with weakly held,
 * identity-compared keys (a BoundedMap) after weakKeys, else a ConcurrentHashMap; build(loader)
 * gives a ComputingCache that fills missing keys from the loader.
 */
package com.zendeno.agent.util.collections;

import com.zendeno.agent.ComputingCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public class CacheBuilder {

    private int initialCapacity = 16;
    private boolean weakKeys;

    public CacheBuilder initialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    public CacheBuilder weakKeys() {
        weakKeys = true;
        return this;
    }

    public <K, V> ConcurrentMap<K, V> buildMap() {
        if (weakKeys) {
            return new BoundedMap<K, V>(initialCapacity);
        }
        return new ConcurrentHashMap<K, V>(initialCapacity);
    }

    public <K, V> ConcurrentMap<K, V> build(final ValueLoader<? super K, ? extends V> loader) {
        return new ComputingCache<K, V>(new Function<K, V>() {
            public V apply(K key) {
                return loader.load(key);
            }
        });
    }
}
