package com.zendeno.attach.jmx;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.OperationsException;

/**
 * Runs a command script against the profiling MBean (jpcontroller -n): one operation per line with its arguments,
 * separated by spaces and quoted if they contain spaces; {@code sleep <seconds>} pauses; empty lines and lines
 * starting with # are skipped. A line that fails is reported and the script goes on.
 */
public class RecordingSetup {

    /**
     * @param file the script file, null for standard input
     */
    public static void run(ObjectInstance mbean, MBeanServerConnection connection, String file) throws IOException, OperationsException {
        MBeanOperations operations = new MBeanOperations(connection, mbean.getObjectName());
        InputStream in = file != null ? new FileInputStream(file) : System.in;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    runLine(operations, MBeanOperations.tokenize(line));
                } catch (IllegalArgumentException | JMException e) {
                    System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                }
            }
        } finally {
            if (file != null) {
                in.close();
            }
        }
    }

    private static void runLine(MBeanOperations operations, List<String> tokens) throws IOException, JMException {
        String command = tokens.get(0);
        List<String> arguments = tokens.subList(1, tokens.size());
        if (command.equals("sleep")) {
            if (arguments.size() != 1) {
                throw new IllegalArgumentException("sleep takes the number of seconds");
            }
            try {
                Thread.sleep(Math.round(Double.parseDouble(arguments.get(0)) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        Object result = operations.invoke(operations.find(command, arguments.size()), arguments);
        if (result != null) {
            System.out.println(result);
        }
    }
}
