package com.zendeno.agent;

import com.ejt.framework.util.PortUtil;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent in JVMs started for the test: with -agentpath and the stand-in engine library of the build, and loaded by
 * jpenable; jpcontroller drives its RemoteController MBean. Runs after package (target/zendeno.jar).
 */
class AgentIT {

    private static final File LIBRARY = new File("target/bin/" + AgentEnvironment.getPlatformDescriptor(true), System.mapLibraryName("zendenoti"));
    private static final String JAR = new File("target/zendeno.jar").getAbsolutePath();

    @TempDir
    Path dir;

    @Test
    void offlineStartLoadsSessionAndControllerCallsReachEngine() throws Exception {
        Path heapDump = dir.resolve("start.hprof");
        Path config = config("<jvmStart><actions><printMessage message=\"session started\"/><hprofHeapdump file=\"" + heapDump + "\"/></actions></jvmStart>");
        Process target = start(dir.resolve("target.out"), List.of(agentPath(config)), "api", dir.resolve("api.jps").toString());
        assertTrue(target.waitFor(2, TimeUnit.MINUTES));
        String out = Files.readString(dir.resolve("target.out"));
        assertEquals(0, target.exitValue(), out);
        assertTrue(out.contains("session started\n"), out);
        assertTrue(out.contains("mbean true, session true\ncpu true\nheap dump true\ncpu false\ndone\n"), out);
        assertFalse(out.contains("Native library not found") || out.contains("ZendeNo> Warning"), out);
        assertTrue(Files.readString(heapDump, StandardCharsets.ISO_8859_1).startsWith("JAVA PROFILE"));
    }

    @Test
    void controllerCallsWithoutAgentAreIgnored() throws Exception {
        Path out = dir.resolve("plain.out");
        Process target = start(out, List.of("-Xbootclasspath/a:" + JAR), "heap", dir.resolve("plain.jps").toString());
        assertTrue(target.waitFor(2, TimeUnit.MINUTES));
        String text = Files.readString(out);
        assertEquals(0, target.exitValue(), text);
        assertEquals(3, text.split("Native library not found. Ignoring controller call.", -1).length - 1, text);
        assertTrue(text.endsWith("done\n"), text);
    }

    @Test
    void jpcontrollerRunsCommandFileOverJmxServerPort() throws Exception {
        Path passwords = dir.resolve("jmx.password");
        Files.writeString(passwords, "tester secret\n");
        for (boolean withPassword : new boolean[] {false, true}) {
            int port = PortUtil.findFreePort();
            Path out = dir.resolve("target" + withPassword + ".out");
            List<String> vmOptions = new ArrayList<>(List.of(agentPath(config("")), "-Dzendeno.jmxServerPort=" + port));
            if (withPassword) {
                vmOptions.add("-Dzendeno.jmxPasswordFile=" + passwords);
            }
            Process target = start(out, vmOptions, "watch");
            try {
                waitFor(out, "JMX server started");
                Result result = assertCommandsReachAgent(out, withPassword ? "tester\nsecret\n" : null, "localhost:" + port);
                assertEquals(withPassword, result.out.contains("requires a user name and password"), result.out);
                assertCommandsReachAgent(out, withPassword ? "tester\nsecret\n" : null, String.valueOf(target.pid()));
            } finally {
                target.destroyForcibly();
            }
        }
    }

    @Test
    void jpenableLoadsAgentAndJpcontrollerDrivesIt() throws Exception {
        Path out = dir.resolve("target.out");
        Process target = start(out, List.of(), "watch");
        try {
            waitFor(out, "ready");
            Path config = config("<timer offsetTime=\"0\" offsetTimeUnit=\"s\" type=\"count\" count=\"1\"><actions><printMessage message=\"timer fired\"/></actions></timer>");
            Result jpenable = run("", "com.zendeno.cli.EnableApplication", "-d", String.valueOf(target.pid()), "-o", "-c", config.toString(), "-n");
            assertEquals(0, jpenable.exitCode, jpenable.out + jpenable.err);
            waitFor(out, "timer fired");
            assertCommandsReachAgent(out, null, String.valueOf(target.pid()));
        } finally {
            target.destroyForcibly();
        }
    }

    /**
     * Runs jpcontroller -n against the target with a command file, or with the commands on stdin after the answers
     * given; the target prints when CPU recording is on. The unknown operation is reported and the rest runs.
     * @param answers the answers to jpcontroller's questions, followed by the commands; null for a command file
     */
    private Result assertCommandsReachAgent(Path targetOut, String answers, String connection) throws Exception {
        Path snapshot = dir.resolve("controller.jps");
        Path commandFile = dir.resolve("commands.txt");
        String commands = "startCPURecording true\naddBookmark \"hello\"\nunknownOperation 1\nsleep 1\nsaveSnapshot " + snapshot + "\n";
        Files.writeString(commandFile, commands);
        String program = "com.zendeno.cli.ControllerApplication";
        Result result = answers != null ? run(answers + commands, program, "-n", connection)
                : run("", program, "-n", "-f", commandFile.toString(), connection);
        assertEquals(0, result.exitCode, result.out + result.err);
        assertTrue(result.out.contains("> saveSnapshot " + snapshot + "\n" + snapshot + "\n"), result.out);
        String unknown = "Error: unknown operation unknownOperation";
        assertTrue(result.err.contains(unknown), result.err);
        assertFalse(result.err.replace(unknown, "").contains("Error:"), result.err);
        waitFor(targetOut, "cpu recording");
        assertFalse(Files.readString(targetOut).contains("Native library not found"));
        return result;
    }

    private Path config(String triggers) throws Exception {
        Path config = Files.createTempFile(dir, "config", ".xml");
        Files.writeString(config, "<config><sessions><session id=\"1\" name=\"test\"><triggers>" + triggers + "</triggers></session></sessions></config>");
        return config;
    }

    private static String agentPath(Path config) {
        return "-agentpath:" + LIBRARY.getAbsolutePath() + "=offline,id=1,config=" + config;
    }

    /**
     * Starts the target program with the test classes only on its class path (the agent classes come from the boot
     * class path).
     */
    private static Process start(Path out, List<String> vmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java()));
        command.addAll(vmOptions);
        command.addAll(List.of("-cp", new File(Target.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), Target.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    private static void waitFor(Path out, String text) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!Files.readString(out).contains(text)) {
            assertTrue(System.nanoTime() < deadline, "no \"" + text + "\" in " + Files.readString(out));
            Thread.sleep(100);
        }
    }

    private static final class Result {
        final int exitCode;
        final String out, err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }

    /**
     * Runs a command-line program as the README starts it (java -cp target/zendeno.jar).
     */
    private Result run(String input, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "-cp", JAR, mainClass));
        command.addAll(Arrays.asList(args));
        Path out = Files.createTempFile(dir, "run", ".out");
        Path err = Files.createTempFile(dir, "run", ".err");
        Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "program did not finish");
        return new Result(process.exitValue(), Files.readString(out), Files.readString(err));
    }

    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * The program of the target JVMs. "api": calls the in-app controller API and ends; "watch": prints "ready" and,
     * once the agent has been told to record CPU data, "cpu recording".
     */
    public static class Target {
        public static void main(String[] args) throws Exception {
            if (args[0].equals("api")) {
                boolean registered = ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController"));
                System.out.println("mbean " + registered + ", session " + SessionLoader.sessionActive);
                Controller.startCPURecording(true);
                System.out.println("cpu " + Agent.isCpuRecording());
                Controller.addBookmark("hello");
                Controller.markHeap();
                Controller.triggerHeapDump();
                System.out.println("heap dump " + Agent.hasHeapDump());
                Controller.saveSnapshot(new File(args[1]));
                Controller.stopCPURecording();
                System.out.println("cpu " + Agent.isCpuRecording());
                System.out.println("done");
                return;
            }
            if (args[0].equals("heap")) {
                Controller.markHeap();
                Controller.triggerHeapDump(new HeapDumpOptions());
                Controller.saveSnapshot(new File(args[1]));
                System.out.println("done");
                return;
            }
            System.out.println("ready");
            while (!isCpuRecording()) {
                Thread.sleep(100);
            }
            System.out.println("cpu recording");
            Thread.sleep(TimeUnit.MINUTES.toMillis(2));
        }

        /**
         * Asks the agent of the boot class path, which a running JVM only has once jpenable has loaded it.
         */
        private static boolean isCpuRecording() {
            try {
                return (Boolean) Class.forName("com.zendeno.agent.Agent", true, null).getMethod("isCpuRecording").invoke(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                return false;
            }
        }
    }
}
