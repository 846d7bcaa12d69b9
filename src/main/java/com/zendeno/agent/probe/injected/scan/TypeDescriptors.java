/*
 * Turns Java source-style type names into JVM descriptors; for arguments int and String[] with
 * return void, methodDescriptor gives (I[Ljava/lang/String;)V.
 */
package com.zendeno.agent.probe.injected.scan;

public class TypeDescriptors {
    public static String methodDescriptor(String[] argTypes, String returnType) {
        StringBuilder sb = new StringBuilder("(");
        for (String argType : argTypes) {
            sb.append(typeDescriptor(argType));
        }
        sb.append(")");
        sb.append(typeDescriptor(returnType));
        return sb.toString();
    }

    public static String typeDescriptor(String type) {
        int i = type.indexOf("[");
        String typeDescriptor = simpleTypeDescriptor(i > -1 ? type.substring(0, i) : type);
        while (i > 0) {
            typeDescriptor = "[" + typeDescriptor;
            i = type.indexOf("[", i+1);
        }
        return typeDescriptor;
    }

    private static String simpleTypeDescriptor(String type) {
        if (type.equals("int")) {
            return "I";
        } else if (type.equals("short")) {
            return "S";
        } else if (type.equals("long")) {
            return "J";
        } else if (type.equals("byte")) {
            return "B";
        } else if (type.equals("boolean")) {
            return "Z";
        } else if (type.equals("double")) {
            return "D";
        } else if (type.equals("float")) {
            return "F";
        } else if (type.equals("char")) {
            return "C";
        } else if (type.equals("void")) {
            return "V";
        } else if (type.equals("String")) {
            return "Ljava/lang/String;";
        } else  if (type.equals("Object")) {
            return "Ljava/lang/Object;";
        } else {
            return "L" + type.replace('.', '/') + ";";
        }
    }
}
