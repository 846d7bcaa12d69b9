package com.zendeno.agent.sampler;

import com.zendeno.agent.mbean.AttributePathParser;
import org.junit.jupiter.api.Test;

import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Attribute paths of MBean telemetries; the telemetries themselves are sampled in TelemetryIT.
 */
class TelemetryTest {

    @Test
    void attributePaths() throws Exception {
        assertArrayEquals(new String[] {"HeapMemoryUsage", "used"}, AttributePathParser.splitPath("HeapMemoryUsage.used"));
        assertArrayEquals(new String[] {"Map", "a.b", "c"}, AttributePathParser.splitPath("Map.a\\.b.c"));
        assertEquals(42L, AttributePathParser.convertValue("42", "long"));
        assertArrayEquals(new long[] {1, 2}, (long[]) AttributePathParser.convertValue(new Object[] {"1", 2}, "[J"));
        assertEquals(new ObjectName("a:b=c"), AttributePathParser.convertValue("a:b=c", "javax.management.ObjectName"));
    }
}
