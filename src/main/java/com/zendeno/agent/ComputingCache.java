/*
 * Concurrent map that fills missing entries when they are read. get runs the loader through
 * computeIfAbsent, while containsKey and getOrDefault only inspect entries already present and
 * never trigger loading.
 */
package com.zendeno.agent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ComputingCache<K, V> extends ConcurrentHashMap<K, V> {
    private final Function<? super K, ? extends V> loader;

    public ComputingCache(Function<? super K, ? extends V> loader) {
        this.loader = loader;
    }

    @Override
    public V get(Object key) {
        // The unchecked cast accepts any key. If the loader returns null, computeIfAbsent stores
        // nothing and null comes back.
        return computeIfAbsent((K) key, loader);
    }

    @Override
    public boolean containsKey(Object key) {
        // super.get does not load, so a key counts as present only after a get has computed a
        // non-null value for it.
        return super.get(key) != null;
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        V v = super.get(key);
        return v == null ? defaultValue : v;
    }
}
