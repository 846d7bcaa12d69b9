/*
 * Declares the raw memory, field-offset and class-definition operations that ReflectionUtil routes
 * to whichever Unsafe implementation it chose during its static initialization.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

public abstract class UnsafeProxy {
  public abstract void putLong(long address, long x);

  public abstract Class defineClass(String name, byte[] bytes, int offset, int length, ClassLoader loader,
                                    ProtectionDomain protectionDomain);

  public abstract long objectFieldOffset(Field field);

  public abstract Object getObject(Object target, long address);

  public abstract long getLong(Object target, long offset);

}
