/*
 * Lets a caller take a GC snapshot and optionally clear the collected data; GcDataCollector
 * exposes its backend through this type.
 */
package com.zendeno.agent.gc;

import com.zendeno.agent.gc.data.GcSnapshot;

public interface Snapshotable {

  /**
   * Returns a snapshot of the current GC data.
   *
   * @param clearData Set to true to reset the data.
   * @return A {@link GcSnapshot} instance.
   * @see GcSnapshot
   */
  GcSnapshot snapshot(boolean clearData);

}
