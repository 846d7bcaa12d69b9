/*
 * Holds the int id that each subclass writes and reads first.
 */
package com.zendeno.agent.gc.data;

public class GcRecord {
   protected final int id;

   public GcRecord(int id) {
      this.id = id;
   }

   public int getId() {
      return id;
   }
}
