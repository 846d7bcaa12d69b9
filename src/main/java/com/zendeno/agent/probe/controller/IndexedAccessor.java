/*
 * Looks up the value at an index within a descriptors object.
 */
package com.zendeno.agent.probe.controller;

public abstract interface IndexedAccessor
{
  public Object getValueAt(Object descriptors, int index);
}
