/*
 * Pairs an arbitrary value with a display name; the value is encoded by ValueCodec and comes
 * before the name in the stream.
 */
package com.zendeno.agent.gc.data;

import com.zendeno.agent.mbean.ValueCodec;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NamedValue {

   private final Object value;
   private final String name;

   public NamedValue(Object value, String name) {
      this.value = value;
      this.name = name;
   }

   public NamedValue(DataInput dataInputStream) throws IOException {
      this.value = ValueCodec.readValue(dataInputStream);
      this.name = dataInputStream.readUTF();
   }

   public Object getValue() {
      return value;
   }

   public String getName() {
      return name;
   }

   /**
    * A null name is written as "", so readers get an empty string back instead of null.
    */
   public void write(DataOutput dataOutputStream) throws IOException {
      ValueCodec.writeValue(dataOutputStream, value, true);
      dataOutputStream.writeUTF(name != null ? name : "");
   }
}
