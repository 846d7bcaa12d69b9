/*
 * Pairs a probe's metadata with the BaseProbe it is bound to, serving the Probe interface through
 * two getters; the binding cannot be reassigned.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class ProbeHolder implements Probe
{
  private ProbeMetaData metaData;
  private final BaseProbe binding;

  public ProbeHolder(ProbeMetaData metaData, BaseProbe binding)
  {
    this.metaData = metaData;
    this.binding = binding;
  }

  public ProbeMetaData getMetaData()
  {
    return metaData;
  }

  public BaseProbe getBinding()
  {
    return binding;
  }

}
