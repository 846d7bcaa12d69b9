/*
 * Looks up probe descriptors by integer id or by name, and renames a descriptor by id.
 */
package com.zendeno.agent.probe;

public abstract interface DescriptorTable
{
  public abstract ProbeDescriptor getDescriptor(int id);

  public abstract void setDescriptorName(int id, String name);

  public abstract ProbeDescriptor findDescriptor(String name);
}
