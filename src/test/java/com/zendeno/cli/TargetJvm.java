package com.zendeno.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A small JVM that the tests attach to, and a way to run the command-line programs as their own processes.
 */
final class TargetJvm implements AutoCloseable {

    private final Process process;

    private TargetJvm(Process process) {
        this.process = process;
    }

    /**
     * Starts a JVM with this class as its main class, which prints "ready" when it is.
     */
    static TargetJvm start() throws IOException {
        List<String> command = List.of(java(), "-cp", System.getProperty("java.class.path"), TargetJvm.class.getName());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals("ready", line);
        return new TargetJvm(process);
    }

    int pid() {
        return (int)process.pid();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }

    /** The output and exit code of a program run. */
    static final class Result {
        final int exitCode;
        final String out;
        final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }

    /**
     * Runs the main class with the arguments in a new JVM, with an empty stdin.
     */
    static Result run(Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        Path out = Files.createTempFile("cli", ".out");
        Path err = Files.createTempFile("cli", ".err");
        try {
            Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
            process.getOutputStream().close();
            assertTrue(process.waitFor(2, TimeUnit.MINUTES), "program did not finish");
            return new Result(process.exitValue(), Files.readString(out, StandardCharsets.UTF_8), Files.readString(err, StandardCharsets.UTF_8));
        } finally {
            Files.delete(out);
            Files.delete(err);
        }
    }

    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("ready");
        System.out.flush();
        Thread.sleep(TimeUnit.MINUTES.toMillis(5));
    }
}
