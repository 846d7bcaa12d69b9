/*
 * An exception for probe configuration errors. Once setOrigin has supplied both a class name and a
 * method, getMessage puts the probe method's readable signature in front of the stored text.
 */
package com.zendeno.agent.probe.intercept;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.injected.scan.ProbeClassReader;

/** A configuration error in a probe class, optionally located at the probe method that caused it. */
public class ProbeConfigException extends Exception {

    /**
     * For example, InvocationType.ENTER becomes "InvocationType.ENTER".
     */
    public static String describeEnum(Enum<?> e) {
        return e.getDeclaringClass().getSimpleName() + "." + e.name();
    }

    private String className;
    private ProbeClassReader.MethodInfo probeMethod;

    public ProbeConfigException(String message) {
        super(message);
    }

    /**
     * The prefix appears only if both arguments are non-null.
     */
    public void setOrigin(String className, ProbeClassReader.MethodInfo method) {
        this.className = className;
        this.probeMethod = method;
    }

    @Override
    public String getMessage() {
        // For example, class a.B with method m and descriptor (ILjava/lang/String;)V gives "In
        // a.B.m(int, java.lang.String):\n" followed by the message.
        if(className == null || probeMethod == null)
            return super.getMessage();

        StringBuilder sb = new StringBuilder();
        sb.append("In ").append(className).append(".").append(probeMethod.getName());
        sb.append("(");
        Type[] argumentTypes = Type.getArgumentTypes(probeMethod.getDescriptor());
        for(int i = 0, length = argumentTypes.length; i < length; i++) {
            sb.append(argumentTypes[i].getClassName());
            if(i < length - 1)
                sb.append(", ");
        }
        sb.append("):\n");
        sb.append(super.getMessage());

        return sb.toString();
    }
}
