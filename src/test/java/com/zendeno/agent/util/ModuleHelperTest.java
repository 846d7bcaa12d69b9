package com.zendeno.agent.util;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleHelperTest {

    @Test
    void opensAndExportsJdkPackagesToTheAgent() throws Exception {
        // java.util.zip is exported but not open: a private field stays closed until addOpens
        Field crc = CRC32.class.getDeclaredField("crc");
        assertThrows(InaccessibleObjectException.class, () -> crc.setAccessible(true));
        ModuleHelper.addOpens(CRC32.class, "java.util.zip");
        crc.setAccessible(true);
        CRC32 checksum = new CRC32();
        checksum.update(new byte[] {1, 2, 3});
        assertEquals(checksum.getValue(), crc.getInt(checksum) & 0xFFFFFFFFL);

        // sun.nio.cs is not exported: its public members are unreachable until addExports
        Method historicalName = StandardCharsets.UTF_8.getClass().getMethod("historicalName");
        assertThrows(IllegalAccessException.class, () -> historicalName.invoke(StandardCharsets.UTF_8));
        ModuleHelper.addExports(StandardCharsets.UTF_8.getClass(), "sun.nio.cs");
        assertEquals("UTF8", historicalName.invoke(StandardCharsets.UTF_8));
    }

    @Test
    void addsReadEdge() {
        Module logging = java.util.logging.Logger.class.getModule();
        Module agent = ModuleHelper.class.getModule();
        assertFalse(logging.canRead(agent));
        ModuleHelper.addReads(logging, agent);
        assertTrue(logging.canRead(agent));
    }
}
