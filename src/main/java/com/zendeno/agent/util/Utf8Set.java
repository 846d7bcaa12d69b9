package com.zendeno.agent.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Utf8Set extends AbstractSet {

    private Set<ByteBuffer> buffers = new HashSet<ByteBuffer>();
    private int maxLength = 0;

    public Utf8Set(Set<String> values) {
        addAll(values);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public static Method getLookupMethod() {
        try {
            return Utf8Set.class.getMethod("lookup", ByteBuffer.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Looked up by name in getLookupMethod(). */
    public boolean lookup(ByteBuffer byteBuffer, int length) {
        byteBuffer.limit(length);
        return buffers.contains(byteBuffer);
    }

    @Override
    public Iterator<String> iterator() {
        final Iterator<ByteBuffer> iterator = buffers.iterator();
        return new Iterator<String>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public String nextString() {
                ByteBuffer entry = iterator.next();
                try {
                    return new String(entry.array(), entry.arrayOffset() + entry.position(), entry.limit(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void remove() {
                iterator.remove();
            }

            public String next() {
                return nextString();
            }
        };
    }


    @Override
    public boolean contains(Object o) {
        if (o instanceof String) {
            try {
                return buffers.contains(ByteBuffer.wrap(((String) o).getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int size() {
        return buffers.size();
    }

    public boolean addString(String s) {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            maxLength = Math.max(maxLength, bytes.length);
            return buffers.add(ByteBuffer.wrap(bytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean add(Object o) {
        return addString((String) o);
    }
}
