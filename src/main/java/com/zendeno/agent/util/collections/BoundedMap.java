/*
 * A concurrent map that holds its keys weakly and compares them by identity, so it never keeps a
 * class loader, connection, statement or other instrumented object alive. The entry of a key that
 * has been garbage collected is dropped by the next operation on the map (containsKey(null) is
 * enough), and its value is then handed to the removal listener, if one is set. Explicit remove
 * and clear do not call the listener. A null key (held strongly) and null values are allowed.
 */
package com.zendeno.agent.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BoundedMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    public interface RemovalListener<V> {
        void valueRemoved(V value);
    }

    /**
     * Both key forms answer get() with the object they stand for, so a stored WeakKey and a
     * LookupKey for the same object are equal.
     */
    private interface KeyRef {
        Object get();
    }

    private static final class WeakKey extends WeakReference<Object> implements KeyRef {
        private final int hash;

        WeakKey(Object key, ReferenceQueue<Object> queue) {
            super(key, queue);
            hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            Object key = get();
            return key != null && o instanceof KeyRef && ((KeyRef) o).get() == key;
        }
    }

    private static final class LookupKey implements KeyRef {
        private final Object key;

        LookupKey(Object key) {
            this.key = key;
        }

        public Object get() {
            return key;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof KeyRef && ((KeyRef) o).get() == key;
        }
    }

    /** Stands for the null key and for null values inside the backing map. */
    private static final Object NULL = new Object();

    private final ConcurrentHashMap<KeyRef, Object> map;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private volatile RemovalListener<V> removalListener;

    public BoundedMap() {
        this(16);
    }

    public BoundedMap(int initialCapacity) {
        map = new ConcurrentHashMap<KeyRef, Object>(initialCapacity);
    }

    private static Object mask(Object o) {
        return o == null ? NULL : o;
    }

    private static <T> T unmask(Object o) {
        return o == NULL ? null : (T) o;
    }

    private KeyRef lookup(Object key) {
        return new LookupKey(mask(key));
    }

    private KeyRef weak(Object key) {
        return new WeakKey(mask(key), queue);
    }

    public BoundedMap<K, V> setRemovalListener(RemovalListener<V> removalListener) {
        this.removalListener = removalListener;
        return this;
    }

    /**
     * Drops the entries whose keys have been collected and passes their values to the listener.
     */
    public void expungeStaleEntries() {
        Object stale;
        while ((stale = queue.poll()) != null) {
            Object value = map.remove(stale);
            RemovalListener<V> listener = removalListener;
            if (value != null && listener != null) {
                listener.valueRemoved(BoundedMap.<V>unmask(value));
            }
        }
    }

    @Override
    public V get(Object key) {
        expungeStaleEntries();
        return unmask(map.get(lookup(key)));
    }

    @Override
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        return map.containsKey(lookup(key));
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        return unmask(map.put(weak(key), mask(value)));
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        return unmask(map.remove(lookup(key)));
    }

    public V putIfAbsent(K key, V value) {
        expungeStaleEntries();
        return unmask(map.putIfAbsent(weak(key), mask(value)));
    }

    public boolean remove(Object key, Object value) {
        expungeStaleEntries();
        return map.remove(lookup(key), mask(value));
    }

    public boolean replace(K key, V oldValue, V newValue) {
        expungeStaleEntries();
        return map.replace(lookup(key), mask(oldValue), mask(newValue));
    }

    public V replace(K key, V value) {
        expungeStaleEntries();
        return unmask(map.replace(lookup(key), mask(value)));
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
        // references of the cleared keys that are still queued find no entry any more
        while (queue.poll() != null) {
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        expungeStaleEntries();
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public int size() {
                return map.size();
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<KeyRef, Object>> it = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> next = findNext();

                    private Map.Entry<K, V> findNext() {
                        while (it.hasNext()) {
                            Map.Entry<KeyRef, Object> e = it.next();
                            Object key = e.getKey().get();
                            // skip keys collected but not yet expunged
                            if (key != null) {
                                return new AbstractMap.SimpleImmutableEntry<K, V>(BoundedMap.<K>unmask(key), BoundedMap.<V>unmask(e.getValue()));
                            }
                        }
                        return null;
                    }

                    public boolean hasNext() {
                        return next != null;
                    }

                    public Map.Entry<K, V> next() {
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        Map.Entry<K, V> result = next;
                        next = findNext();
                        return result;
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }
}
