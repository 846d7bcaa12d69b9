/*
 * Implements UnsafeProxy on top of jdk.internal.misc.Unsafe, forwarding each operation to the
 * wrapped instance. ReflectionUtil loads it by name for Java 9 through 11. getObject goes through
 * a Method looked up in the constructor, so construction fails with NoSuchMethodException if that
 * method is absent. A reflective failure during a read is rethrown as IllegalStateException.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import jdk.internal.misc.Unsafe;

public final class InternalUnsafe extends UnsafeProxy {
  private final Unsafe delegate;
  // getObject exists up to JDK 11 (this class is only loaded there) but is gone from the JDK the build compiles with
  private final Method getObjectMethod;

  public InternalUnsafe(Object delegate) throws NoSuchMethodException {
    this.delegate = (Unsafe) delegate;
    this.getObjectMethod = Unsafe.class.getMethod("getObject", Object.class, long.class);
  }

  @Override
  public Object getObject(Object target, long offset) {
    try {
      return getObjectMethod.invoke(delegate, target, offset);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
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
