package com.zendeno.agent.probe;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Probe id to flag mapping: fixed flags of the built-in (negative) ids, dynamic flags up to bit 31,
 * and the written state read back.
 */
class ProbeIdRegistryTest {

    @Test
    void dynamicFlagsAndWrittenStateRoundTrip() throws IOException {
        int[] ids = new int[12];
        int last = 0;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 1000 + i;
            last = ProbeIdRegistry.allocateFlag(ids[i]);
        }
        try {
            assertEquals(1 << 31, last);
            assertEquals(0, ProbeIdRegistry.allocateFlag(2000));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ProbeIdRegistry.writeState(new DataOutputStream(bytes), true);
            ProbeIdRegistry read = new ProbeIdRegistry(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);

            assertEquals(ProbeIdRegistry.FLAG_BIT_17, read.flagOf(-47));
            assertEquals(-47, read.idOf(ProbeIdRegistry.FLAG_BIT_17));
            assertEquals(1011, read.idOf(1 << 31));
            assertEquals(1 << 20, read.flagOf(1000));
            int[] flags = read.getFlags();
            Arrays.sort(flags);
            assertEquals(16 + 12, flags.length);
            assertTrue(Arrays.binarySearch(flags, -47) >= 0 && Arrays.binarySearch(flags, 1011) >= 0);
        } finally {
            for (int id : ids) {
                ProbeIdRegistry.releaseFlag(id);
            }
        }
        // a released bit is handed out again
        int flag = ProbeIdRegistry.allocateFlag(3000);
        assertEquals(1 << 20, flag);
        ProbeIdRegistry.releaseFlag(3000);
    }
}
