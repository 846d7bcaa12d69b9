/*
 * Supplies a ProbeMetaData object through getMetaData.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.ProbeMetaData;

public abstract interface MetaDataSource
{
  public abstract ProbeMetaData getMetaData();
}
