/*
 * Gives direct access to the internal buffer; only the first size() bytes hold data.
 */
package com.zendeno.agent.io;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

  public byte[] getBuffer() {
    return buf;
  }

}
