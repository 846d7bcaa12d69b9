package com.zendeno.agent.probe;

public abstract interface DescriptorTable
{
  public abstract ProbeDescriptor getDescriptor(int paramInt);

  public abstract void setDescriptorName(int paramInt, String paramString);

  public abstract ProbeDescriptor findDescriptor(String paramString);
}
