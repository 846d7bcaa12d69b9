package com.zendeno.agent.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

public class ReflectionUtil {
  /** Empty argument array for {@link Method#invoke}. */
  public static final Object[] NO_ARGS = new Object[0];
  /** Empty parameter type array for method lookups. */
  public static final Class[] EMPTY_CLASSES = new Class[0];

  private static final UnsafeProxy internalUnsafe;
  private static final UnsafeProxy unsafe;

  static {
    UnsafeProxy iUnsafe = null;
    UnsafeProxy sunUnsafe = null;
    try {
      iUnsafe = createInternalUnsafe();
      sunUnsafe = !JavaVersion.isJava9OrLater() || !Boolean.getBoolean("zendeno.internalUnsafeOnly")? createSunUnsafe() : null;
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
      if (!JavaVersion.isJava9OrLater()) {
        t.printStackTrace();
      }
      return null;
    }
  }

  private static UnsafeProxy createInternalUnsafe() {
    if (JavaVersion.isJava9OrLater() && ! ModuleHelper.isFrontend()) {
      try {
        Class unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
        ModuleHelper.addOpens(unsafeClass, unsafeClass.getPackage().getName());
        Object theUnsafe = unsafeClass.getMethod("getUnsafe").invoke(null);
        Class<?> clazz;
        if (JavaVersion.JAVA_MAJOR_VERSION >= 12) {
          clazz = Class.forName("com.zendeno.agent.util.UnsafeAccess");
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

  public static void putLong(long address, long x) {
    unsafe.putLong(address, x);
  }

  public static Class defineClass(String name, byte[] bytes, int offset, int length, ClassLoader loader,
                                   ProtectionDomain protectionDomain) {
    if (loader == null && JavaVersion.isIbmJvm() && !JavaVersion.isJava9OrLater()) {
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

  /**
   * Finds a field declared by the class or one of its superclasses and makes it accessible.
   * A missing field gives an accessor whose field is null.
   */
  public static FieldAccessor findField(Class<?> cls, String name) {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      FieldAccessor accessor = findDeclaredField(c, name);
      if (accessor.value != null) {
        return accessor;
      }
    }
    return new FieldAccessor(null);
  }

  /**
   * Finds a field declared by the class itself and makes it accessible.
   * A missing field gives an accessor whose field is null.
   */
  public static FieldAccessor findDeclaredField(Class<?> cls, String name) {
    try {
      return new FieldAccessor(makeAccessible(cls.getDeclaredField(name)));
    } catch (NoSuchFieldException ex) {
      return new FieldAccessor(null);
    }
  }

  /**
   * Finds a method declared by the class or one of its superclasses, else a public method
   * (also from interfaces), and makes it accessible. A missing method gives a holder whose method is null.
   */
  public static MethodRef findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      MethodRef ref = findDeclaredMethod(c, name, parameterTypes);
      if (ref.value != null) {
        return ref;
      }
    }
    try {
      return new MethodRef(makeAccessible(cls.getMethod(name, parameterTypes)));
    } catch (NoSuchMethodException ex) {
      return new MethodRef(null);
    }
  }

  /**
   * Finds a method declared by the class itself and makes it accessible.
   * A missing method gives a holder whose method is null.
   */
  public static MethodRef findDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
    try {
      return new MethodRef(makeAccessible(cls.getDeclaredMethod(name, parameterTypes)));
    } catch (NoSuchMethodException ex) {
      return new MethodRef(null);
    }
  }

  /**
   * Finds a constructor declared by the class and makes it accessible.
   * A missing constructor gives a holder whose constructor is null.
   */
  public static ConstructorRef findConstructor(Class<?> cls, Class<?>... parameterTypes) {
    try {
      return new ConstructorRef(makeAccessible(cls.getDeclaredConstructor(parameterTypes)));
    } catch (NoSuchMethodException ex) {
      return new ConstructorRef(null);
    }
  }

  /**
   * Makes the member accessible; on a module system the declaring package is opened first when needed.
   */
  public static <T extends AccessibleObject> T makeAccessible(T object) {
    setAccessible(object, true);
    return object;
  }

  public static void setAccessible(AccessibleObject object, boolean flag) {
    try {
      object.setAccessible(flag);
    } catch (RuntimeException ex) {
      // InaccessibleObjectException: the declaring package is not open to us
      if (!flag || !JavaVersion.isJava9OrLater() || !(object instanceof Member)) {
        throw ex;
      }
      Class<?> declaringClass = ((Member)object).getDeclaringClass();
      ModuleHelper.addOpens(declaringClass, declaringClass.getPackage().getName());
      object.setAccessible(true);
    }
  }

  /**
   * Reads a field of the target, or returns the default value if the field is missing or cannot be read.
   * @param declaringClassName the name of the class in the hierarchy of cls that declares the field, or null
   *                           for the first class in the hierarchy that declares it
   */
  public static Object getFieldValue(Object target, Class<?> cls, String declaringClassName, String fieldName,
                                     Object defaultValue) {
    try {
      return readField(target, cls, declaringClassName, fieldName);
    } catch (NoSuchFieldException | RuntimeException ex) {
      return defaultValue;
    }
  }

  /**
   * Reads a field of the target.
   * @param declaringClassName the name of the class in the hierarchy of cls that declares the field, or null
   *                           for the first class in the hierarchy that declares it
   * @throws NoSuchFieldException if no such field is found
   */
  public static Object readField(Object target, Class<?> cls, String declaringClassName, String fieldName)
      throws NoSuchFieldException {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      if (declaringClassName == null || declaringClassName.equals(c.getName())) {
        FieldAccessor accessor = findDeclaredField(c, fieldName);
        if (accessor.value != null) {
          return accessor.get(target);
        }
        if (declaringClassName != null) {
          break;
        }
      }
    }
    throw new NoSuchFieldException((declaringClassName == null ? cls.getName() : declaringClassName) + "." + fieldName);
  }

  /**
   * A method found by a lookup; {@link #value} is null if there was none.
   */
  public static final class MethodRef {
    public final Method value;

    MethodRef(Method value) {
      this.value = value;
    }

    /**
     * Invokes the method, returns null if there is no method.
     */
    public Object invoke(Object target, Object... args) {
      if (value == null) {
        return null;
      }
      try {
        return value.invoke(target, args);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  /**
   * A constructor found by a lookup; {@link #value} is null if there was none.
   */
  public static final class ConstructorRef {
    public final Constructor<?> value;

    ConstructorRef(Constructor<?> value) {
      this.value = value;
    }

    /**
     * Creates an instance, returns null if there is no constructor.
     */
    public Object invoke(Object... args) {
      if (value == null) {
        return null;
      }
      try {
        return value.newInstance(args);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException(ex);
      }
    }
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
      // sun.misc.Unsafe.defineClass is gone since JDK 11 (there the internal Unsafe defines classes)
      try {
        return (Class) Unsafe.class.getMethod("defineClass", String.class, byte[].class, int.class, int.class,
            ClassLoader.class, ProtectionDomain.class).invoke(unsafe, name, bytes, offset, length, loader, protectionDomain);
      } catch (ReflectiveOperationException ex) {
        throw new UnsupportedOperationException("sun.misc.Unsafe.defineClass not available", ex);
      }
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
