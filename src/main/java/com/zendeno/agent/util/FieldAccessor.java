package com.zendeno.agent.util;

import java.lang.reflect.Field;

/**
 * A field found by {@link ReflectionUtil#findField}; {@link #value} is null if there was none.
 */
public final class FieldAccessor {
  public final Field value;

  FieldAccessor(Field value) {
    this.value = value;
  }

  /**
   * Reads the field from the target (null for a static field), returns null if there is no field.
   */
  public Object get(Object target) {
    if (value == null) {
      return null;
    }
    try {
      return value.get(target);
    } catch (IllegalAccessException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
