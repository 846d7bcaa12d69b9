package com.zendeno.cli;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * jpenable's modes that work without the profiling agent, against a JVM the test starts.
 */
class EnableApplicationTest {

    private static TargetJvm target;
    private static String pid;

    @BeforeAll
    static void startTarget() throws Exception {
        target = TargetJvm.start();
        pid = String.valueOf(target.pid());
    }

    @AfterAll
    static void stopTarget() {
        target.close();
    }

    private static TargetJvm.Result jpenable(String... args) throws Exception {
        return TargetJvm.run(EnableApplication.class, args);
    }

    @Test
    void attachListNamesTheJvm() throws Exception {
        TargetJvm.Result result = jpenable("--attach-list");
        assertEquals(0, result.exitCode, result.err);
        assertTrue(result.out.contains("<vm pid=\"" + pid + "\""), result.out);
    }

    @Test
    void attachHprofWritesHeapDump(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("heap.hprof");
        TargetJvm.Result result = jpenable("--attach-hprof-ui", pid, "--attach-file", file.toString());
        assertTrue(result.out.contains("fileLength=\"" + Files.size(file) + "\""), result.out);
        assertTrue(Files.size(file) > 0);
    }

    @Test
    void jfrStartInfoAndStopWriteRecording(@TempDir Path dir) throws Exception {
        assertTrue(jpenable("--jfr-start", pid).out.contains("vmFound=\"true\""));
        TargetJvm.Result info = jpenable("--jfr-info", pid);
        assertTrue(info.out.contains("vmFound=\"true\"") && info.out.contains("name=\"zendeno\""), info.out);

        Path file = dir.resolve("recording.jfr");
        TargetJvm.Result result = jpenable("--jfr-stop", pid, "--attach-file", file.toString());
        assertTrue(result.out.contains("fileName=\"" + file + "\""), result.out + result.err);
        assertTrue(Files.size(file) > 0);
    }

    @Test
    void unknownPid() throws Exception {
        assertTrue(jpenable("--jfr-info", "999999999").out.contains("<attach vmFound=\"false\"/>"));
        TargetJvm.Result result = jpenable("-d", "999999999", "-g", "-p", "1", "-n");
        assertEquals(1, result.exitCode);
        assertTrue(result.err.contains("999999999"), result.err);
    }

    @Test
    void optionChecks() throws Exception {
        TargetJvm.Result result = jpenable("--gui", "--offline");
        assertEquals(1, result.exitCode);
        assertTrue(result.err.contains("cannot specify --gui and --offline at the same time."), result.err);
        assertTrue(jpenable("-o", "--recording=cpu").err.contains("specify --snapshot"));
        assertTrue(jpenable("-o", "--snapshot=s", "--recording=nothing").err.contains("invalid value for --recording: nothing"));
        assertTrue(jpenable("-n").err.contains("specify either --gui or --offline."));
    }

    @Test
    void helpFormatsUsageWithRecordingTypes() throws Exception {
        TargetJvm.Result result = jpenable("-h");
        assertEquals(0, result.exitCode);
        assertTrue(result.out.contains("separated with ':'") && result.out.contains("cpu, allocation, jdbc"), result.out);
    }
}
