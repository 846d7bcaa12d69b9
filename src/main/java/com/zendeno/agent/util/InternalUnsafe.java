package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

public final class InternalUnsafe extends UnsafeProxy {
  private final Unsafe delegate;

  public InternalUnsafe(Object delegate) {
    this.delegate = (Unsafe) delegate;
  }

  @Override
  public Object getObject(Object target, long offset) {
    return delegate.getObject(target, offset);
  }

  @Override
  public long getLong(Object target, long address) {
    return delegate.getLong(target, address);
  }

  @Override
  public void putLong(long address, long x) {
    delegate.putLong(address, x);
  }

  @Override
  public Class defineClass(String s, byte[] bytes, int i, int i1, ClassLoader cl, ProtectionDomain pd) {
    return delegate.defineClass(s, bytes, i, i1, cl, pd);
  }

  @Override
  public long objectFieldOffset(Field field) {
    return delegate.objectFieldOffset(field);
  }

}
