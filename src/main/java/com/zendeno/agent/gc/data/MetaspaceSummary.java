/*
 * Metaspace usage record holding committed, used and reserved sizes three times, for the total,
 * the data part and the class part, plus a compressed flag. It is serialized after the inherited
 * id as one boolean and nine longs.
 */
package com.zendeno.agent.gc.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MetaspaceSummary extends GcRecord {

   private final boolean compressed;
   /**
    * Overall figures; the data and class triples below follow the same committed, used, reserved
    * order, which is also their stream order.
    */
   private final long committedTotal;
   private final long usedTotal;
   private final long reservedTotal;
   /**
    * Data-part triple, read and written right after the total triple.
    */
   private final long committedData;
   private final long usedData;
   private final long reservedData;
   /**
    * Class-part triple, last in the stream.
    */
   private final long committedClass;
   private final long usedClass;
   private final long reservedClass;

   public MetaspaceSummary(int id, boolean compressed, long committedTotal, long usedTotal, long reservedTotal, long committedData, long usedData, long reservedData, long committedClass, long usedClass, long reservedClass) {
      super(id);
      this.compressed = compressed;
      this.committedTotal = committedTotal;
      this.usedTotal = usedTotal;
      this.reservedTotal = reservedTotal;
      this.committedData = committedData;
      this.usedData = usedData;
      this.reservedData = reservedData;
      this.committedClass = committedClass;
      this.usedClass = usedClass;
      this.reservedClass = reservedClass;
   }

   /**
    * Must read in the order write emits: id, compressed, then the total, data and class triples,
    * each as committed, used, reserved; swapping two longs would still parse but silently mislabel
    * the values.
    */
   public MetaspaceSummary(DataInput dataInputStream, int version) throws IOException {
      super(dataInputStream.readInt());
      this.compressed = dataInputStream.readBoolean();
      this.committedTotal = dataInputStream.readLong();
      this.usedTotal = dataInputStream.readLong();
      this.reservedTotal = dataInputStream.readLong();
      this.committedData = dataInputStream.readLong();
      this.usedData = dataInputStream.readLong();
      this.reservedData = dataInputStream.readLong();
      this.committedClass = dataInputStream.readLong();
      this.usedClass = dataInputStream.readLong();
      this.reservedClass = dataInputStream.readLong();
   }

   /**
    * Fixed 77-byte layout: a 4-byte id, a 1-byte flag and nine 8-byte longs; no length is written,
    * so the enclosing snapshot finds the next record only by this fixed size.
    */
   public void write(DataOutput dataOutputStream) throws IOException {
      dataOutputStream.writeInt(id);
      dataOutputStream.writeBoolean(compressed);
      dataOutputStream.writeLong(committedTotal);
      dataOutputStream.writeLong(usedTotal);
      dataOutputStream.writeLong(reservedTotal);
      dataOutputStream.writeLong(committedData);
      dataOutputStream.writeLong(usedData);
      dataOutputStream.writeLong(reservedData);
      dataOutputStream.writeLong(committedClass);
      dataOutputStream.writeLong(usedClass);
      dataOutputStream.writeLong(reservedClass);
   }

   public boolean isCompressed() {
      return compressed;
   }

   public long getCommittedTotal() {
      return committedTotal;
   }

   public long getUsedTotal() {
      return usedTotal;
   }

   public long getReservedTotal() {
      return reservedTotal;
   }

   public long getCommittedData() {
      return committedData;
   }

   public long getUsedData() {
      return usedData;
   }

   public long getReservedData() {
      return reservedData;
   }

   public long getCommittedClass() {
      return committedClass;
   }

   public long getUsedClass() {
      return usedClass;
   }

   public long getReservedClass() {
      return reservedClass;
   }

   /**
    * Prints all nine sizes but not id or compressed.
    */
   @Override
   public String toString() {
      return "MetaspaceSummary{" +
              "committedTotal=" + committedTotal +
              ", usedTotal=" + usedTotal +
              ", reservedTotal=" + reservedTotal +
              ", committedData=" + committedData +
              ", usedData=" + usedData +
              ", reservedData=" + reservedData +
              ", committedClass=" + committedClass +
              ", usedClass=" + usedClass +
              ", reservedClass=" + reservedClass +
              '}';
   }
}
