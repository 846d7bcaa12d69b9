package com.zendeno.agent.io;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PointerStreamTest {

    @Test
    void readsLegacySizePrefixedPointers() throws Exception {
        // the legacy payload layout: a size byte, then a pointer of that size
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PointerDataOutputStream narrow = new PointerDataOutputStream(bytes, 4);
        narrow.writeByte(4);
        narrow.writePointer(-2);
        PointerDataOutputStream wide = new PointerDataOutputStream(bytes, 8);
        wide.writeByte(8);
        wide.writePointer(1L << 40);

        BinaryInputStream in = new BinaryInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(-2, in.readPointer(in.readByte()));
        assertEquals(1L << 40, in.readPointer(in.readByte()));
    }
}
