/*
 * Passes every byte through to the wrapped stream while feeding the same bytes to a checksum
 * (CRC32 unless one is supplied). It also counts the bytes since construction or the last
 * resetChecksum.
 */
package com.zendeno.agent.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ChecksumOutputStream extends FilterOutputStream {
    private Checksum checksum;
    private long count;

    public ChecksumOutputStream(OutputStream out) {
        super(out);
        checksum = new CRC32();
        checksum.reset();
    }

    public ChecksumOutputStream(final OutputStream out, final Checksum checksum) {
        super(out);
        this.checksum = checksum;
        checksum.reset();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        checksum.update(b, off, len);
        count += len;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        checksum.update(b);
        count += 1;
    }
    
    public void resetChecksum() {
        checksum.reset();
        count = 0;
    }

    public long getCount() {
        return count;
    }

    public long getChecksumValue(){
        return checksum.getValue();
    }
}
