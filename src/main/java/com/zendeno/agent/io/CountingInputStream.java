/*
 * Wraps an input stream and counts the bytes that pass through reads and skips, until resetCount
 * sets the tally back to zero.
 */
package com.zendeno.agent.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {

  private long bytesRead = 0L;

  public CountingInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int result = in.read();
    // End of stream (-1) is not counted.
    if (result > -1)
      bytesRead++;
    return result;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int numRead = in.read(b, off, len);
    if (numRead > 0)
      bytesRead += numRead;
    return numRead;
  }

  public long skip(long n) throws IOException {
    // super.skip delegates to the wrapped stream; the count it returns, which may be zero, is
    // added.
    long skipped = super.skip(n);
    bytesRead += skipped;
    return skipped;
  }

  public long getBytesRead() {
    return bytesRead;
  }

  public void resetCount() {
    bytesRead = 0L;
  }

}
