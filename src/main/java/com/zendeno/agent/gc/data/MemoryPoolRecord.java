/*
 * Pool usage record with four byte sizes and name and type strings, exposed as public final fields
 * and serialized after the inherited id.
 */
package com.zendeno.agent.gc.data;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class MemoryPoolRecord extends GcRecord {

   public final long usedBytes;
   public final long committedBytes;
   public final long reservedBytes;
   public final long maxBytes;
   public final String poolName;
   public final String poolType;

   public MemoryPoolRecord(int id, long usedBytes, long committedBytes, long reservedBytes, long maxBytes, String poolName, String poolType) {
      super(id);
      this.usedBytes = usedBytes;
      this.committedBytes = committedBytes;
      this.reservedBytes = reservedBytes;
      this.maxBytes = maxBytes;
      this.poolName = poolName;
      this.poolType = poolType;
   }

   /**
    * Field order here must match write: id, used, committed, reserved, max, name, type.
    */
   public MemoryPoolRecord(DataInput dataInputStream) throws IOException {
      super(dataInputStream.readInt());
      usedBytes = dataInputStream.readLong();
      committedBytes = dataInputStream.readLong();
      reservedBytes = dataInputStream.readLong();
      maxBytes = dataInputStream.readLong();
      poolName = dataInputStream.readUTF();
      poolType = dataInputStream.readUTF();
   }

   public void write(DataOutputStream dataOutputStream) throws IOException {
      dataOutputStream.writeInt(id);
      dataOutputStream.writeLong(usedBytes);
      dataOutputStream.writeLong(committedBytes);
      dataOutputStream.writeLong(reservedBytes);
      dataOutputStream.writeLong(maxBytes);
      // Null names are written as empty strings, so a read-back record holds "" where the original
      // held null; writeUTF also caps each string at 65535 encoded bytes.
      dataOutputStream.writeUTF(poolName == null ? "" : poolName);
      dataOutputStream.writeUTF(poolType == null ? "" : poolType);
   }
}
