package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AllocationCallee;
import com.zendeno.agent.ExceptionCallee;
import com.zendeno.agent.callee.PM10Callee;
import com.zendeno.agent.callee.PM11Callee;
import com.zendeno.agent.callee.PM12Callee;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.api.agent.Controller;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The file, socket, process and exception probes, reached through their callees as instrumented JDK code calls them.
 */
class SystemProbesTest {

    @BeforeAll
    static void probes() {
        RecordedProbes.initialize();
    }

    /** The events as "type descriptor", sorted: the writer groups them by control object, not by time. */
    static List<String> described(List<RecordedProbes.Event> events) {
        List<String> result = new ArrayList<String>();
        for (RecordedProbes.Event event : events) {
            result.add(event.toString());
        }
        result.sort(null);
        return result;
    }

    static RecordedProbes.Event find(List<RecordedProbes.Event> events, String described) {
        for (RecordedProbes.Event event : events) {
            if (event.toString().equals(described)) {
                return event;
            }
        }
        throw new AssertionError(described + " not in " + events);
    }

    @Test
    void fileOpenReadAndCloseAreRecordedWithTheFileName() throws Throwable {
        RecordedProbes.record("builtin.FileProbe");
        File file = File.createTempFile("probed", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "hello".getBytes());

        FileInputStream in = new FileInputStream(file);
        PM10Callee.__ejt_i_exit_openFis(in, file.getPath());
        PM10Callee.__ejt_i_enter_readBytesIo(in);
        int read = in.read(new byte[16], 0, 16);
        PM10Callee.__ejt_i_exit_readBytesIo(read, in);
        in.close();
        PM10Callee.__ejt_i_exit_close(in);

        List<RecordedProbes.Event> events = RecordedProbes.events("builtin.FileProbe");
        String name = file.getName();
        assertEquals(Arrays.asList("1 " + name, "10 " + name, "2 " + name), described(events));
        assertEquals(5, find(events, "10 " + name).throughput);
        assertEquals(file.getParent(), find(events, "1 " + name).controlObject.getAdditionalData()[0]);
    }

    @Test
    void socketToALoopbackServerIsRecordedWithItsAddress() throws Throwable {
        RecordedProbes.record("builtin.SocketProbe");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket socket = new Socket(loopback, server.getLocalPort());
            PM11Callee.__ejt_i_exit_connect(socket);
            Socket accepted = server.accept();
            PM11Callee.__ejt_i_exit_accept(accepted, server);

            OutputStream out = socket.getOutputStream();
            PM11Callee.__ejt_i_exit_getStream(out, socket);
            PM11Callee.__ejt_i_enter_writeBytes(out);
            out.write("ping".getBytes(), 0, 4);
            PM11Callee.__ejt_i_exit_writeBytes(out, 4);

            InputStream in = accepted.getInputStream();
            PM11Callee.__ejt_i_exit_getStream(in, accepted);
            PM11Callee.__ejt_i_enter_readBytes(in);
            int read = in.read(new byte[16], 0, 16);
            PM11Callee.__ejt_i_exit_readBytes(read, in);

            socket.close();
            PM11Callee.__ejt_i_exit_close(socket);
            accepted.close();

            // named as connected to (the loopback address carries the name localhost), the accepted one by number
            String serverName = "localhost:" + server.getLocalPort();
            String clientName = loopback.getHostAddress() + ":" + socket.getLocalPort();
            List<RecordedProbes.Event> events = RecordedProbes.events("builtin.SocketProbe");
            assertEquals(Arrays.asList("1 " + clientName, "1 " + serverName, "10 " + clientName, "11 " + serverName,
                    "2 " + serverName), described(events));
            assertEquals(4, find(events, "11 " + serverName).throughput); // written by the client
            assertEquals(4, find(events, "10 " + clientName).throughput); // read by the server
            assertEquals(serverName, find(events, "1 " + clientName).controlObject.getAdditionalData()[0]); // accepted there
        }
    }

    @Test
    void startedProcessIsRecordedWithItsCommandAndExitCode() throws Throwable {
        RecordedProbes.record("builtin.ProcessProbe");
        String[] command = {"sh", "-c", "exit 3"};
        Process process = new ProcessBuilder(command).start();
        PM12Callee.__ejt_i_exit_start(process, command, new HashMap<String, String>(), null);
        int exitCode = process.waitFor();
        PM12Callee.__ejt_i_exit_wait(exitCode, process);

        List<RecordedProbes.Event> events = RecordedProbes.events("builtin.ProcessProbe");
        assertEquals(Arrays.asList("1 sh", "2 sh"), described(events));
        Object[] data = find(events, "2 sh").controlObject.getAdditionalData();
        assertEquals("-c \"exit 3\"", data[0]);
        assertEquals("3", data[3]);
    }

    @Test
    void argumentStartingWithAQuoteButNotEndingWithOneIsRecordedAsGiven() throws Throwable {
        RecordedProbes.record("builtin.ProcessProbe");
        String[] command = {"/bin/sh", "-c", "exit 0", "\"a b"}; // not "sh": a name is sent to the reader only once
        Process process = new ProcessBuilder(command).start();
        PM12Callee.__ejt_i_exit_start(process, command, new HashMap<String, String>(), null);
        PM12Callee.__ejt_i_exit_wait(process.waitFor(), process);

        Object[] data = find(RecordedProbes.events("builtin.ProcessProbe"), "2 /bin/sh").controlObject.getAdditionalData();
        assertEquals("-c \"exit 0\" \"a b", data[0]);
    }

    @Test
    void thrownExceptionsAreRecordedByClassAndKind() throws Throwable {
        RecordedProbes.record("builtin.ExceptionProbe");
        Method hook = ExceptionCallee.class.getDeclaredMethod("__ejt_recordException", Throwable.class);
        hook.setAccessible(true);
        hook.invoke(null, new IOException("disk gone"));
        hook.invoke(null, new IllegalStateException("bad state"));

        List<String> events = described(RecordedProbes.events("builtin.ExceptionProbe"));
        assertEquals(Arrays.asList("10 java.io.IOException: disk gone", "11 java.lang.IllegalStateException: bad state"), events);
    }

    @Test
    void allocationsRecordedThroughAllocationCalleeReachTheEngine() {
        SessionLoader.sessionActive = true;
        Controller.startAllocRecording(false);
        Object recorded = new StringBuilder("allocated");
        int[][] matrix = new int[2][3];
        try {
            AllocationCallee.__ejt_alloc(recorded);
            AllocationCallee.__ejt_array_alloc(matrix, 2);
        } finally {
            Controller.stopAllocRecording();
        }
        Object unrecorded = new StringBuilder("later");
        AllocationCallee.__ejt_alloc(unrecorded);

        assertNotEquals(0L, Agent.getTag(recorded, false));
        assertNotEquals(0L, Agent.getTag(matrix, false));
        assertNotEquals(0L, Agent.getTag(matrix[1], false)); // each dimension is recorded
        assertEquals(0L, Agent.getTag(unrecorded, false));
    }
}
