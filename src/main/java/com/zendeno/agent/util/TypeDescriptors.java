/*
 * Builds JVM descriptors from reflected types. descriptorOf maps a single type, and
 * methodDescriptor wraps the parameter descriptors in parentheses before the return descriptor.
 * The Method overload feeds a method's own types into methodDescriptor.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Method;

public class TypeDescriptors {
    public static String descriptorOf(Class type) {
        if (type.isArray()) {
            // getName already gives arrays in descriptor form but with dots, so
            // [Ljava.lang.String; becomes [Ljava/lang/String; and int[] stays [I.
            return type.getName().replace('.', '/');
        } else if (type.isPrimitive()) {
            if (void.class.equals(type)) { return "V"; }
            if (boolean.class.equals(type)) { return "Z"; }
            if (char.class.equals(type)) { return "C"; }
            if (byte.class.equals(type)) { return "B"; }
            if (short.class.equals(type)) { return "S"; }
            if (int.class.equals(type)) { return "I"; }
            if (long.class.equals(type)) { return "J"; }
            if (float.class.equals(type)) { return "F"; }
            if (double.class.equals(type)) { return "D"; }
        }
        // Non-array reference types take the form L name ;, with slashes, so Object gives
        // Ljava/lang/Object;.
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /**
     * The return type comes first in the arguments but last in the result, so void with parameter
     * types {long} gives (J)V.
     */
    public static String methodDescriptor(Class returnType, Class[] parameterTypes) {
        StringBuilder buf = new StringBuilder();
        buf.append("(");
        for (Class type : parameterTypes) {
            buf.append(descriptorOf(type));
        }
        buf.append(")");
        buf.append(descriptorOf(returnType));
        return buf.toString();
    }

    public static String descriptorOf(Method method) {
        return methodDescriptor(method.getReturnType(), method.getParameterTypes());
    }
}
