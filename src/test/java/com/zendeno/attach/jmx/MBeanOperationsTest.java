package com.zendeno.attach.jmx;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MBeanOperationsTest {

    @Test
    void scriptLinesSplitAtSpacesOutsideQuotes() {
        assertEquals(List.of("addBookmark", "Hello world"), MBeanOperations.tokenize("addBookmark \"Hello world\""));
        assertEquals(List.of("startProbeRecording", "builtin.JdbcProbe", "true", "true"),
            MBeanOperations.tokenize("  startProbeRecording   builtin.JdbcProbe true\ttrue "));
        assertEquals(List.of("saveSnapshot", "a \"b\""), MBeanOperations.tokenize("saveSnapshot \"a \\\"b\\\"\""));
        assertEquals(List.of("addBookmark", ""), MBeanOperations.tokenize("addBookmark \"\""));
        assertThrows(IllegalArgumentException.class, () -> MBeanOperations.tokenize("addBookmark \"open"));
    }

    @Test
    void argumentsConvertToParameterTypes() {
        assertEquals(true, MBeanOperations.convert("true", "boolean"));
        assertEquals(5, MBeanOperations.convert("5", "int"));
        assertThrows(IllegalArgumentException.class, () -> MBeanOperations.convert("yes", "boolean"));
        assertThrows(NumberFormatException.class, () -> MBeanOperations.convert("x", "long"));
    }
}
