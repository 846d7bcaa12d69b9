/*
 * Records one pause phase by nesting level, name and duration, serialized after the inherited id.
 */
package com.zendeno.agent.gc.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PhasePause extends GcRecord {

   private final int level;
   private final String name;
   private final long duration;

   public PhasePause(int id, int level, String name, long duration) {
      super(id);
      this.level = level;
      this.name = name;
      this.duration = duration;
   }

   public PhasePause(DataInput dataInputStream, int version) throws IOException {
      super(dataInputStream.readInt());
      // level travels as a short, so only values from -32768 to 32767 survive; 70000 would come
      // back as 4464.
      level = dataInputStream.readShort();
      name = dataInputStream.readUTF();
      duration = dataInputStream.readLong();
   }

   public int getLevel() {
      return level;
   }

   public String getName() {
      return name;
   }

   public long getDuration() {
      return duration;
   }

   /**
    * Two pauses match on level and name alone, ignoring id and duration.
    */
   public boolean matchesPhase(PhasePause other) {
      return other.getLevel() == level && other.getName().equals(name);
   }

   @Override
   public String toString() {
      return "PhasePause{" +
              "level=" + level +
              ", name='" + name + '\'' +
              ", duration=" + duration +
              '}';
   }

   /**
    * The order int, short, UTF, long must mirror the stream constructor.
    */
   public void write(DataOutput dataOutputStream) throws IOException {
      dataOutputStream.writeInt(id);
      dataOutputStream.writeShort(level);
      dataOutputStream.writeUTF(name);
      dataOutputStream.writeLong(duration);
   }
}
