package com.zendeno.attach.jmx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.ReflectionException;

/**
 * Calls operations of an MBean with arguments given as text.
 */
class MBeanOperations {

    private final MBeanServerConnection connection;
    private final ObjectName name;
    private final MBeanOperationInfo[] operations;

    MBeanOperations(MBeanServerConnection connection, ObjectName name) throws IOException, OperationsException {
        this.connection = connection;
        this.name = name;
        try {
            this.operations = connection.getMBeanInfo(name).getOperations();
        } catch (ReflectionException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    MBeanOperationInfo[] getOperations() {
        return operations;
    }

    /**
     * Splits a command line at spaces; double quotes group words, a backslash escapes the next character.
     */
    static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                current = current == null ? new StringBuilder() : current;
                current.append(line.charAt(++i));
            } else if (c == '"') {
                current = current == null ? new StringBuilder() : current;
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current != null) {
                    tokens.add(current.toString());
                    current = null;
                }
            } else {
                current = current == null ? new StringBuilder() : current;
                current.append(c);
            }
        }
        if (quoted) {
            throw new IllegalArgumentException("unclosed quote");
        }
        if (current != null) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * @return the operation with the name and number of parameters
     * @throws IllegalArgumentException if there is none
     */
    MBeanOperationInfo find(String operationName, int argumentCount) {
        boolean nameFound = false;
        for (MBeanOperationInfo operation : operations) {
            if (operation.getName().equals(operationName)) {
                nameFound = true;
                if (operation.getSignature().length == argumentCount) {
                    return operation;
                }
            }
        }
        throw new IllegalArgumentException(nameFound ? "wrong number of arguments for " + operationName : "unknown operation " + operationName);
    }

    /**
     * Calls the operation with the arguments converted to its parameter types.
     * @return the result, null for void operations
     */
    Object invoke(MBeanOperationInfo operation, List<String> arguments) throws IOException, JMException {
        MBeanParameterInfo[] parameters = operation.getSignature();
        Object[] values = new Object[parameters.length];
        String[] signature = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            signature[i] = parameters[i].getType();
            values[i] = convert(arguments.get(i), signature[i]);
        }
        return connection.invoke(name, operation.getName(), values, signature);
    }

    static Object convert(String value, String type) {
        switch (type) {
            case "boolean":
            case "java.lang.Boolean":
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("not a boolean: " + value);
                }
                return Boolean.valueOf(value);
            case "int":
            case "java.lang.Integer":
                return Integer.valueOf(value);
            case "long":
            case "java.lang.Long":
                return Long.valueOf(value);
            case "java.lang.String":
                return value;
            default:
                throw new IllegalArgumentException("unsupported parameter type " + type);
        }
    }
}
