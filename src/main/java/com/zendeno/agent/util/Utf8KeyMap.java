package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Utf8KeyMap<T> extends AbstractMap {

    private Map<ByteBuffer, T> entries = new HashMap<ByteBuffer, T>();
    private int maxKeyLength = 0;

    public Utf8KeyMap(Map<String, T> values) {
        putAll(values);
    }

    public int getMaxKeyLength() {
        return maxKeyLength;
    }

    public static Method getLookupMethod() {
        try {
            return Utf8KeyMap.class.getMethod("lookup", ByteBuffer.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Looked up by name in getLookupMethod(). */
    public T lookup(ByteBuffer byteBuffer, int length) {
        byteBuffer.limit(length);
        return entries.get(byteBuffer);
    }

    @Override
    public T get(Object key) {
        if (key instanceof String) {
            try {
                return entries.get(ByteBuffer.wrap(((String) key).getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public int size() {
        return entries.size();
    }

    public T putValue(String key, T value) {
        try {
            byte[] buffer = key.getBytes("UTF-8");
            maxKeyLength = Math.max(maxKeyLength, buffer.length);
            return entries.put(ByteBuffer.wrap(buffer), value);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<Entry<String, T>> entrySet() {
        return new EntrySet();
    }

    Iterator<Entry<String, T>> entryIterator() {
        final Iterator<Entry<ByteBuffer, T>> iterator = entries.entrySet().iterator();
        return new Iterator<Entry<String, T>>() {

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Entry<String, T> nextEntry() {
                Entry<ByteBuffer, T> entry = iterator.next();
                try {
                    return new KeyEntry<T>(entry);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void remove() {
                iterator.remove();
            }

            public Entry<String, T> next() {
                return nextEntry();
            }
        };
    }

    @Override
    public Object put(Object key, Object val) {
        return putValue((String) key, (T) val);
    }

    private static class KeyEntry<T> implements Entry {

        private final String stringKey;
        private final Entry<ByteBuffer, T> entry;

        public KeyEntry(Entry<ByteBuffer, T> entry) throws UnsupportedEncodingException {
            this.stringKey = new String(entry.getKey().array(), entry.getKey().arrayOffset() + entry.getKey().position(), entry.getKey().limit(), "UTF-8");
            this.entry = entry;
        }

        public Object getKey() {
            return getStringKey();
        }

        public String getStringKey() {
            return stringKey;
        }

        public T getValue() {
            return entry.getValue();
        }

        public Object setValue(Object newValue) {
            return entry.setValue((T) newValue);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            KeyEntry that = (KeyEntry) o;
            if (!entry.equals(that.entry)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return entry.hashCode();
        }
    }

    private final class EntrySet extends AbstractSet<Entry<String, T>> {

        @Override
        public Iterator<Entry<String, T>> iterator() {
            return entryIterator();
        }

        @Override
        public boolean contains(Object obj) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object obj) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public void clear() {
            entries.clear();
        }
    }
}
