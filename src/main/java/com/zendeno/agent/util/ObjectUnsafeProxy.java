/*
 * Lets subclasses supply object reads through readObject, to which getObject forwards unchanged.
 */
package com.zendeno.agent.util;

public abstract class ObjectUnsafeProxy extends UnsafeProxy {
  public abstract Object readObject(Object target, long address);

  @Override
  public Object getObject(Object target, long address) {
    return readObject(target, address);
  }
}
