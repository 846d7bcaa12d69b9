package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

public class ReflectionUtil {
  private static final UnsafeProxy internalUnsafe;
  private static final UnsafeProxy unsafe;

  static {
    UnsafeProxy iUnsafe = null;
    UnsafeProxy sunUnsafe = null;
    try {
      iUnsafe = createInternalUnsafe();
      sunUnsafe = !VmInfo.hasModules() || !Boolean.getBoolean("zendeno.internalUnsafeOnly")? createSunUnsafe() : null;
    } finally {
      if (sunUnsafe == null) {
        sunUnsafe = iUnsafe;
      }
      internalUnsafe = iUnsafe;
      unsafe = sunUnsafe;
    }
  }

  private static UnsafeProxy createSunUnsafe() {
    try {
      Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      theUnsafeField.setAccessible(true);
      return new SunUnsafe(theUnsafeField.get(null));
    } catch (Throwable t) {
      if (!VmInfo.hasModules()) {
        t.printStackTrace();
      }
      return null;
    }
  }

  private static UnsafeProxy createInternalUnsafe() {
    if (VmInfo.hasModules() && ! ModuleHelper.isFrontend()) {
      try {
        Class unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
        ModuleHelper.addOpens(unsafeClass, unsafeClass.getPackage().getName());
        Object theUnsafe = unsafeClass.getMethod("getUnsafe").invoke(null);
        Class<?> clazz;
        if (VmInfo.javaVersion >= 12) {
          clazz = Class.forName("com.zendeno.agent.util.o");
        }
        else {
          clazz = Class.forName("com.zendeno.agent.util.InternalUnsafe");
        }
        return (UnsafeProxy) clazz.getConstructor(Object.class).newInstance(theUnsafe);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return null;
  }

  public static void putLong2(long address, long x) {
    unsafe.putLong(address, x);
  }

  public static Class defineClass2(String name, byte[] bytes, int offset, int length, ClassLoader loader,
                                   ProtectionDomain protectionDomain) {
    if (loader == null && VmInfo.isIbm() && !VmInfo.hasModules()) {
      // on IBM VMs the bootstrap class loader instance is passed instead of null
      try {
        Class<?> bootClassLoaderClass = Class.forName("com.ibm.oti.vm.BootstrapClassLoader");
        Field singletonField = bootClassLoaderClass.getDeclaredField("singleton");
        singletonField.setAccessible(true);
        Object bootClassLoaderInstance = singletonField.get(null);
        if (bootClassLoaderInstance instanceof ClassLoader) {
          loader = (ClassLoader) bootClassLoaderInstance;
        }
        else {
          throwBootloaderUnavailable();
        }
      } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException ex) {
        throwBootloaderUnavailable();
      }
    }
    if (internalUnsafe != null) {
      return internalUnsafe.defineClass(name, bytes, offset, length, loader, protectionDomain);
    }
    else {
      return unsafe.defineClass(name, bytes, offset, length, loader, protectionDomain);
    }
  }

  private static void throwBootloaderUnavailable() {
    throw new UnsupportedOperationException("could not access IBM bootstrap class loader");
  }

  public static long objectFieldOffset2(Field field) {
    return unsafe.objectFieldOffset(field);
  }

  public static Object getObject2(Object target, long address) {
    return unsafe.getObject(target, address);
  }

  public static long getLong2(Object target, long offset) {
    return unsafe.getLong(target, offset);
  }

  private static class SunUnsafe extends UnsafeProxy {
    private final Unsafe unsafe;

    public SunUnsafe(Object theUnsafe) {
      this.unsafe = (Unsafe) theUnsafe;
    }

    @Override
    public void putLong(long address, long x) {
      unsafe.putLong(address, x);
    }

    @Override
    public Class defineClass(String name, byte[] bytes, int offset, int length, ClassLoader loader,
                             ProtectionDomain protectionDomain) {
      return unsafe.defineClass(name, bytes, offset, length, loader, protectionDomain);
    }

    @Override
    public long objectFieldOffset(Field field) {
      return unsafe.objectFieldOffset(field);
    }

    @Override
    public Object getObject(Object target, long address) {
      return unsafe.getObject(target, address);
    }

    @Override
    public long getLong(Object target, long address) {
      return unsafe.getLong(target, address);
    }
  }
}
