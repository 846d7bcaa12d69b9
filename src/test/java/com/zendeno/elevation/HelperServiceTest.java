package com.zendeno.elevation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HelperServiceTest {
    @TempDir
    Path dir;

    /** A command of the parent program: answers the pid of the process that executes it. */
    static class PidCommand implements RemoteCommand {
        @Override
        public Object execute() {
            return ProcessHandle.current().pid();
        }

        @Override
        public void finish(ObjectOutputStream out) throws IOException {
            out.writeObject("finished");
            out.flush();
        }
    }

    private Process startHelper(String logProperty, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        if (logProperty != null) {
            command.add("-D" + HelperService.LOG_SERVICE_PROPERTY + "=" + logProperty);
        }
        command.add(HelperService.class.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    private String finish(Process process) throws Exception {
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        return Files.readString(dir.resolve("out.txt"));
    }

    @Test
    void copyAndInstallCopiesTheFile() throws Exception {
        Path source = Files.writeString(dir.resolve("source.txt"), "content");
        Path target = dir.resolve("target.txt");
        finish(startHelper(null, "copy-and-install", source.toString(), target.toString()));
        assertEquals("content", Files.readString(target));
    }

    @Test
    void runHelperToolRunsTheToolsMain() throws Exception {
        String out = finish(startHelper(null, "run-helper-tool", "JPDUMP", "-h"));
        assertTrue(out.contains("Usage: jpdump"), out);
    }

    @Test
    void servesCommandsOfTheParent() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(30000);
            Process helper = startHelper(null, String.valueOf(server.getLocalPort()), "s3cret");
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(30000);
                new DataOutputStream(socket.getOutputStream()).writeUTF("s3cret");
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                out.writeObject(new PidCommand());
                assertEquals(helper.pid(), in.readObject());
                assertEquals("finished", in.readObject());
                out.writeObject(null);
            }
            finish(helper);
        }
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        Path log = dir.resolve("helper.log");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(30000);
            Process helper = startHelper(log.toString(), String.valueOf(server.getLocalPort()), "s3cret");
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(30000);
                new DataOutputStream(socket.getOutputStream()).writeUTF("guess");
                assertEquals(-1, socket.getInputStream().read());
            }
            finish(helper);
        }
        assertTrue(Files.readString(log).contains("Wrong secret"));
    }
}
