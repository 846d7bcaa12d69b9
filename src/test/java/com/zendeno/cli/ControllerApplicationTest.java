package com.zendeno.cli;

import com.ejt.framework.util.PortUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControllerApplicationTest {

    /** The operations of the profiling MBean that the script uses; the JVM prints each call. */
    public interface ControllerMBean {
        void startCPURecording(boolean reset);

        void addBookmark(String description);
    }

    public static class Controller implements ControllerMBean {
        @Override
        public void startCPURecording(boolean reset) {
            System.out.println("startCPURecording " + reset);
        }

        @Override
        public void addBookmark(String description) {
            System.out.println("addBookmark " + description);
        }
    }

    /** A JVM with the MBean under the agent's name on a JMX connector. */
    public static void main(String[] args) throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Controller(), new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController"));
        System.out.println("ready");
        System.out.flush();
        Thread.sleep(120_000);
    }

    @Test
    void commandFileRunsOperationsOnRemoteMBean(@TempDir Path dir) throws Exception {
        int port = PortUtil.findFreePort();
        Path script = dir.resolve("commands.txt");
        Files.writeString(script, "# comment\nstartCPURecording true\n\nsleep 0.1\nunknownOperation 1\naddBookmark \"hello world\"\n");
        try (TargetJvm target = TargetJvm.start(ControllerApplicationTest.class, "-Dcom.sun.management.jmxremote.port=" + port,
            "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false")) {
            TargetJvm.Result result = TargetJvm.run(ControllerApplication.class, "-n", "-f", script.toString(), "localhost:" + port);
            assertEquals(0, result.exitCode, result.out + result.err);
            assertTrue(result.err.contains("unknown operation unknownOperation"), result.err);
            BufferedReader targetOut = new BufferedReader(new InputStreamReader(target.process().getInputStream()));
            assertEquals("startCPURecording true", targetOut.readLine());
            assertEquals("addBookmark hello world", targetOut.readLine());
        }
    }

    @Test
    void commandFileNeedsNonInteractive() throws Exception {
        TargetJvm.Result result = TargetJvm.run(ControllerApplication.class, "-f", "commands.txt");
        assertEquals(1, result.exitCode);
        assertTrue(result.err.contains("cannot specify --command-file without --non-interactive."), result.err);
    }
}
