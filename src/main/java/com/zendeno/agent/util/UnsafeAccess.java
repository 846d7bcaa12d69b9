package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

/**
 * {@link ObjectUnsafeProxy} implementation backed by jdk.internal.misc.Unsafe.
 */
public final class UnsafeAccess extends ObjectUnsafeProxy {

    private final Unsafe unsafe;

    public UnsafeAccess(Object unsafe) {
        this.unsafe = (Unsafe) unsafe;
    }

    @Override
    public Object readObject(Object obj, long offset) {
        return unsafe.getReference(obj, offset);
    }

    @Override
    public long getLong(Object obj, long offset) {
        return unsafe.getLong(obj, offset);
    }

    @Override
    public void putLong(long address, long x) {
        unsafe.putLong(address, x);
    }

    @Override
    public Class defineClass(String name, byte[] classData, int off, int len, ClassLoader parent, ProtectionDomain protectionDomain) {
        return unsafe.defineClass(name, classData, off, len, parent, protectionDomain);
    }

    @Override
    public long objectFieldOffset(Field field) {
        return unsafe.objectFieldOffset(field);
    }

}
