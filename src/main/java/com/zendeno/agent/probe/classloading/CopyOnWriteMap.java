/*
 * Map with identity keys whose reads go to an immutable snapshot. Each write copies the current
 * snapshot into a new IdentityHashMap, changes the copy, and publishes it through a volatile
 * field. Only put and getOrCompute change the contents; remove, putAll and clear throw
 * UnsupportedOperationException. Keys compare with ==, not equals. C is only the context handed to
 * the value loader.
 */
package com.zendeno.agent.probe.classloading;

import com.zendeno.agent.util.collections.ValueLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteMap<K, C, V> implements Map<K, V> {
    /**
     * Starts as the shared empty map and is never changed in place, only replaced.
     */
    private volatile Map<K, V> entries = Collections.emptyMap();

    /**
     * Takes no lock: if two threads miss the same key at once, each computes a value and publishes
     * its own copy, and the last copy published wins. A null from the loader counts as missing, so
     * it is computed again on the next call.
     */
    public V getOrCompute(K key, C context, ValueLoader<C, V> valueFactory) {
        Map<K, V> currentEntries = entries;
        V value = currentEntries.get(key);
        if (value == null) {
            value = valueFactory.load(context);
            IdentityHashMap<K, V> newEntries = copyOf(currentEntries);
            newEntries.put(key, value);
            entries = newEntries;
        }
        return value;
    }

    public V put(K key, V value) {
        IdentityHashMap<K, V> newEntries = copyOf(entries);
        V oldValue = newEntries.put(key, value);
        entries = newEntries;
        return oldValue;
    }

    private IdentityHashMap<K, V> copyOf(Map<K, V> map) {
        return new IdentityHashMap<K, V>(map);
    }

    public V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read methods and views work on the snapshot current at the time of the call and do not
     * follow later writes.
     */
    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return entries.containsValue(value);
    }

    public V get(Object key) {
        return entries.get(key);
    }

    public Set<K> keySet() {
        return entries.keySet();
    }

    public Collection<V> values() {
        return entries.values();
    }

    public Set<Entry<K, V>> entrySet() {
        return entries.entrySet();
    }
}
