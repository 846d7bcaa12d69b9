/*
 * Serializes content as a length-prefixed block: subclasses write into an in-memory buffer, then
 * the byte count and the bytes go to the action stream. Reading is not supported.
 */
package com.zendeno.agent.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BufferedSerializable implements Serializable {
  /**
   * Writes the content, which {@link #write} sends prefixed with its length.
   */
  protected abstract void write(DataOutput out) throws IOException;

  public void read(ActionInputStream ais, int version) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void write(ActionOutputStream aos, int version) throws IOException {
    // The content is buffered first because its length must be written before it.
    ExposedByteArrayOutputStream baos = new ExposedByteArrayOutputStream();
    write(new DataOutputStream(baos));
    aos.writeInt(baos.size());
    aos.write(baos.getBuffer(), 0, baos.size());
  }
}
