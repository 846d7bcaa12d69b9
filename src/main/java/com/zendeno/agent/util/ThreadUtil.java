/*
 * Reads a thread's id straight from the Thread object's memory, using a field offset found once at
 * class initialization: field "tid" first, else "uniqueId". An offset of 0 means neither field was
 * found. Then threadId() is used through reflection, and Thread.getId is the last resort; if even
 * that fails, the result is 0.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ThreadUtil {
  private static final long tidOffset;
  private static final Method threadIdMethod;
  static {
    long offset = 0L;
    try {
      Field tidField = Thread.class.getDeclaredField("tid");
      offset = ReflectionUtil.objectFieldOffset2(tidField);
    } catch (Throwable t) {
      try {
        Field tidField = Thread.class.getDeclaredField("uniqueId");
        offset = ReflectionUtil.objectFieldOffset2(tidField);
      } catch (Throwable tt) {
      }
    }
    tidOffset = offset;
    Method method = null;
    // threadId() is only looked up on Java 19 or later, and only when no field offset was found.
    if (offset == 0 && JavaVersion.JAVA_MAJOR_VERSION >= 19) {
      try {
        method = Thread.class.getMethod("threadId");
      } catch (Throwable tt) {
      }
    }
    threadIdMethod = method;
  }

  public static long getThreadId(Thread thread) {
    try {
      if (tidOffset != 0) {
        return ReflectionUtil.getLong2(thread, tidOffset);
      }
      else if (threadIdMethod != null) {
        return (Long) threadIdMethod.invoke(thread);
      }
    } catch (Throwable t) {
    }
    try {
      return thread.getId();
    } catch (Throwable t) {
      return 0;
    }
  }
}
