/*
 * Turns the JVM's heap-dump-on-OutOfMemoryError option on or off through the platform MBean
 * server, following the trigger's enabled state. On a version below 1.6, or when the call fails,
 * it prints a warning instead. Because the flag is static, that warning appears at most once per
 * JVM.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OOMTrigger extends RuntimeTrigger {
    private static boolean messageShown = false;

    private static void setGuarded(boolean b) {
        String version = System.getProperty("java.version");

        try {
            // This is a plain string comparison: both "1.8.0" and "11" sort at or above "1.6". Any
            // exception from the version check or the MBean call is swallowed and leads to the
            // warning.
            if (version.compareTo("1.6") >= 0) {
                set(b);
                return;
            }
        }
        catch (Throwable e) {
            // ignore
        }

        if (messageShown) return;
        System.err.println("ZendeNo> **********************************************************");
        System.err.println("ZendeNo> WARNING: Could not set the OutOfMemory trigger");
        System.err.println("ZendeNo> programmatically. This is only possible on Java 6 VMs or");
        System.err.println("ZendeNo> better from Oracle.");
        System.err.println("ZendeNo> **********************************************************");
        messageShown = true;
    }

    private static void set(boolean b) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName mbeanName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        // Calls setVMOption on the HotSpotDiagnostic bean, passing both arguments as strings to
        // match the declared String signature.
        server.invoke(mbeanName, "setVMOption", new Object[]{"HeapDumpOnOutOfMemoryError", b ? "true" : "false"}, new String[]{"java.lang.String", "java.lang.String"});
    }

    public OOMTrigger(XMLElement configElement) throws IOException {
        super(configElement);
        // Only enabling is applied at construction; a disabled trigger leaves the VM option
        // untouched.
        if (isEnabled()) {
            changeEnabled(true);
        }
    }

    @Override
    protected void changeEnabled(boolean enabled) {
        setGuarded(enabled);
    }
}
