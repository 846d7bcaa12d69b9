package com.zendeno.cli;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HprofApplicationTest {

    @Test
    void dumpsHeapOfRunningJvmWithoutQuestions(@TempDir Path dir) throws Exception {
        Path dumpFile = dir.resolve("dump.hprof");
        try (TargetJvm target = TargetJvm.start()) {
            TargetJvm.Result result = TargetJvm.run(HprofApplication.class, "-p", String.valueOf(target.pid()), "-a", "-f", dumpFile.toString());
            assertEquals(0, result.exitCode, result.out + result.err);
        }
        byte[] header = new byte[12];
        try (InputStream in = Files.newInputStream(dumpFile)) {
            assertEquals(12, in.read(header));
        }
        assertEquals("JAVA PROFILE", new String(header, StandardCharsets.US_ASCII));
    }

    @Test
    void helpPrintsUsage() throws Exception {
        TargetJvm.Result result = TargetJvm.run(HprofApplication.class, "-h");
        assertEquals(0, result.exitCode);
        assertTrue(result.out.startsWith("Usage: jpdump"), result.out);
    }
}
