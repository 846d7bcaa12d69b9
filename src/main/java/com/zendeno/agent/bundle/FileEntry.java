/*
 * Stores one file's name and bytes and writes them to a stream as a UTF name, an int length and
 * the raw bytes, which the DataInput constructor reads back in the same order.
 */
package com.zendeno.agent.bundle;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileEntry {
    private final String name;
    private final byte[] content;

    public FileEntry(DataInput dataInputStream) throws IOException {
        name = dataInputStream.readUTF();
        int length = dataInputStream.readInt();
        // A negative length is rejected; zero gives an empty array.
        if (length < 0) {
            throw new IOException("Invalid content length: " + length);
        }
        content = readContent(dataInputStream, length);
    }

    private static byte[] readContent(DataInput input, int length) throws IOException {
        // Reading in chunks of at most 8192 bytes means a declared length larger than the data
        // does not allocate the full size up front; readFully throws EOFException once the stream
        // runs out.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public FileEntry(File file) throws IOException {
        name = file.getName();
        // The array is sized from the file length at this moment, and readFully expects exactly
        // that many bytes; the cast requires the length to fit in an int.
        content = new byte[(int) file.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(content);
        } finally {
            try {
                // Close failures are ignored so they do not replace an exception thrown by
                // readFully.
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeUTF(name);
        output.writeInt(content.length);
        output.write(content);
    }
}
