package com.zendeno.agent.triggers.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TriggerUtil {
    public static final int BUFFER_SIZE = 32768;

    /**
     * Reads from the input stream and copies the data to the output stream.
     * 
     * @param in the input stream
     * @param out the output stream
     * @return the total number of bytes copied
     * @throws IOException if the input stream could not be read or the
     *                     output stream could not be written to
     */
    public static long pumpStream(InputStream in, OutputStream out) throws IOException {
        return pumpStream(in, out, Long.MAX_VALUE);
    }

    /**
     * Reads from the input stream and copies up to <code>maxCount</code> bytes of data
     * to the output stream.
     * 
     * @param in the input stream
     * @param out the output stream
     * @param maxCount the maximum number of bytes to copy from the input stream
     * @return the total number of bytes copied
     * @throws IOException if the input stream could not be read or the
     *                     output stream could not be written to
     */
    public static long pumpStream(InputStream in, OutputStream out, long maxCount) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
            
        while (total < maxCount && (count = in.read(buffer)) != -1) {
            count = (int)Math.min(count, maxCount - total);
            out.write(buffer, 0, count);
            total += count;
        }
            
        return total;
    }
    
    public static byte[] readFile(File f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream((int)f.length());
        FileInputStream in = new FileInputStream(f);
        try {
            pumpStream(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
    
    public static void writeFile(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            pumpStream(new ByteArrayInputStream(data), out);
        } finally {
            out.close();
        }
    }
    
    public static String getSnapshotFilename(String origFileName, String suffix, boolean number) {
        String ret = origFileName.trim();
        if (ret.equals("")) {
            ret = "dump";
        }
        
        if (!ret.endsWith(suffix)) {
            ret += suffix;
        }
        
        if (number) {
            String idFilename = ret.substring(0, ret.length() - suffix.length());
            int i = 0;

            File f;
            do {
                ret = idFilename + "." + i + suffix;
                f = new File(ret);

                i++;
            } while (f.exists());
        }
        
        return ret;
    }
}
