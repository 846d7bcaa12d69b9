package com.zendeno.agent.sampler;

import com.zendeno.agent.gc.GcDataCollector;
import com.zendeno.agent.gc.ReferenceCodec;
import com.zendeno.agent.gc.data.GcSnapshot;
import com.zendeno.agent.gc.data.MemoryPoolRecord;
import com.zendeno.agent.mbean.AttributePathParser;
import com.zendeno.agent.mbean.MBeanInstaller;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MBean telemetries sampled from the platform MBean server, and GC data streamed from JFR.
 */
class TelemetryTest {

    private static MBeanTelemetry memoryTelemetry(String line, String path) throws Exception {
        MBeanInstaller.registerServer(ManagementFactory.getPlatformMBeanServer());
        return new MBeanTelemetry("Heap", line, new ObjectName("java.lang:type=Memory"), AttributePathParser.splitPath(path));
    }

    @Test
    void missingPathsReportErrors() throws Exception {
        MBeanTelemetry telemetry = memoryTelemetry("nope", "HeapMemoryUsage.nope");
        assertEquals(Long.MIN_VALUE, telemetry.sample());
        List<TelemetryError> errors = telemetry.collectErrors(null);
        assertEquals(1, errors.size());
        assertEquals("Heap\tnope", errors.get(0).getName());
        assertEquals(SampleStatus.MBEAN_ATTRIBUTE_NOT_FOUND, errors.get(0).getStatus());
        // reported once only
        telemetry.sample();
        assertNull(telemetry.collectErrors(null));

        MBeanTelemetry noAttribute = memoryTelemetry("x", "NoSuchAttribute");
        noAttribute.sample();
        assertEquals(SampleStatus.MBEAN_ATTRIBUTE_NOT_FOUND, noAttribute.collectErrors(null).get(0).getStatus());
        MBeanTelemetry noBean = new MBeanTelemetry("Heap", "y", new ObjectName("java.lang:type=Nothing"), new String[] {"A"});
        noBean.sample();
        assertEquals(SampleStatus.MBEAN_NOT_FOUND, noBean.collectErrors(null).get(0).getStatus());
    }

    @Test
    void attributePaths() throws Exception {
        assertArrayEquals(new String[] {"HeapMemoryUsage", "used"}, AttributePathParser.splitPath("HeapMemoryUsage.used"));
        assertArrayEquals(new String[] {"Map", "a.b", "c"}, AttributePathParser.splitPath("Map.a\\.b.c"));
        assertEquals(42L, AttributePathParser.convertValue("42", "long"));
        assertArrayEquals(new long[] {1, 2}, (long[]) AttributePathParser.convertValue(new Object[] {"1", 2}, "[J"));
        assertEquals(new ObjectName("a:b=c"), AttributePathParser.convertValue("a:b=c", "javax.management.ObjectName"));
    }

    @Test
    void gcDataFromJfr() throws Exception {
        GcDataCollector.start(0);
        try {
            GcSnapshot snapshot = null;
            for (int i = 0; i < 100 && (snapshot == null || snapshot.getPools().length < 2); i++) {
                System.gc();
                Thread.sleep(200);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GcDataCollector.writeSnapshot(new DataOutputStream(bytes));
                snapshot = new GcSnapshot(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
            }
            Set<Integer> gcIds = new HashSet<Integer>();
            boolean systemGc = false;
            for (MemoryPoolRecord gc : snapshot.getPools()) {
                gcIds.add(gc.getId());
                systemGc |= gc.poolType.equals("System.gc()");
            }
            assertTrue(systemGc, "no System.gc() collection recorded");
            // reference statistics carry the GC id as their index, one entry per reference type
            Map<Long, Set<Long>> typesByGc = new HashMap<Long, Set<Long>>();
            for (long reference : snapshot.getDurations()) {
                assertTrue(gcIds.contains((int) ReferenceCodec.indexOf(reference)), Long.toHexString(reference));
                assertTrue(typesByGc.computeIfAbsent(ReferenceCodec.indexOf(reference), k -> new HashSet<Long>())
                        .add(ReferenceCodec.typeOf(reference)));
            }
            assertTrue(snapshot.getHeapSummaries().length > 0);
        } finally {
            GcDataCollector.stop(false);
        }
    }
}
