package com.zendeno.attach.jmx;

import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.OperationsException;

/**
 * The interactive session of jpcontroller: the operations of the profiling MBean as numbered choices; the arguments
 * of the chosen operation are asked, the result is printed. "q" ends the session.
 */
public class SessionInitializer {

    /**
     * @param port the port the agent of the JVM listens on
     * @param heartBeat the heart beat interval of the agent in seconds, 0 for none
     * @throws UserCanceledException at the end of input
     */
    public static void run(ObjectInstance mbean, MBeanServerConnection connection, int port, int heartBeat)
            throws IOException, OperationsException, UserCanceledException {
        MBeanOperations operations = new MBeanOperations(connection, mbean.getObjectName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Profiling agent on port " + port + (heartBeat > 0 ? ", heart beat every " + heartBeat + " s" : ""));
        MBeanOperationInfo[] choices = operations.getOperations();
        while (true) {
            System.out.println();
            for (int i = 0; i < choices.length; i++) {
                System.out.println("  " + (i + 1) + ") " + describe(choices[i]));
            }
            String answer = ask(in, "Operation number (q to quit):");
            if (answer.equalsIgnoreCase("q")) {
                return;
            }
            MBeanOperationInfo operation;
            try {
                operation = choices[Integer.parseInt(answer) - 1];
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println("Invalid input, please try again.");
                continue;
            }
            List<String> arguments = new ArrayList<>();
            for (MBeanParameterInfo parameter : operation.getSignature()) {
                arguments.add(ask(in, parameter.getName() + " (" + parameter.getType() + "):"));
            }
            try {
                Object result = operations.invoke(operation, arguments);
                System.out.println(result != null ? "Result: " + result : "Done.");
            } catch (IllegalArgumentException | JMException e) {
                System.out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
    }

    private static String describe(MBeanOperationInfo operation) {
        StringBuilder builder = new StringBuilder(operation.getName()).append('(');
        MBeanParameterInfo[] parameters = operation.getSignature();
        for (int i = 0; i < parameters.length; i++) {
            builder.append(i > 0 ? ", " : "").append(parameters[i].getType()).append(' ').append(parameters[i].getName());
        }
        return builder.append(')').toString();
    }

    private static String ask(BufferedReader in, String prompt) throws IOException, UserCanceledException {
        System.out.print(prompt + " ");
        System.out.flush();
        String line = in.readLine();
        if (line == null) {
            throw new UserCanceledException();
        }
        return line.trim();
    }
}
