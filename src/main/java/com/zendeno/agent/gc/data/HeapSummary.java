/*
 * Heap usage record with used, committed and reserved sizes plus a compressed flag, serialized
 * after the inherited id.
 */
package com.zendeno.agent.gc.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapSummary extends GcRecord {

   private final boolean compressed;
   private final long heapUsed;
   private final long committedSize;
   private final long reservedSize;

   public HeapSummary(int id, boolean compressed, long heapUsed, long committedSize, long reservedSize) {
      super(id);
      this.compressed = compressed;
      this.heapUsed = heapUsed;
      this.committedSize = committedSize;
      this.reservedSize = reservedSize;
   }

   /**
    * Reads id, compressed, used, committed and reserved in exactly the order write emits them;
    * reordering either side corrupts every later section of the enclosing stream.
    */
   public HeapSummary(DataInput dataInputStream, int version) throws IOException {
      super(dataInputStream.readInt());
      this.compressed = dataInputStream.readBoolean();
      this.heapUsed = dataInputStream.readLong();
      this.committedSize = dataInputStream.readLong();
      this.reservedSize = dataInputStream.readLong();
   }

   /**
    * Writes one int, one boolean and three longs, 29 bytes per summary, with no length prefix.
    */
   public void write(DataOutput dataOutputStream) throws IOException {
      dataOutputStream.writeInt(id);
      dataOutputStream.writeBoolean(compressed);
      dataOutputStream.writeLong(heapUsed);
      dataOutputStream.writeLong(committedSize);
      dataOutputStream.writeLong(reservedSize);
   }

   public boolean isCompressed() {
      return compressed;
   }

   public long getHeapUsed() {
      return heapUsed;
   }

   public long getCommittedSize() {
      return committedSize;
   }

   public long getReservedSize() {
      return reservedSize;
   }

   /**
    * Leaves out id and compressed, so two summaries that differ only there print the same.
    */
   @Override
   public String toString() {
      return "HeapSummary{" +
              "heapUsed=" + heapUsed +
              ", committedSize=" + committedSize +
              ", reservedSize=" + reservedSize +
              '}';
   }
}
