package com.zendeno.attach.jmx;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.zendeno.attach.AttachVm;

import java.io.IOException;
import java.util.Properties;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

/**
 * A connection to the MBean server of a local JVM that holds the controller MBean: the agent's own JMX server if the
 * agent starts one (zendeno.jmxServerPort without com.sun.management.jmxremote.port, as ServerRegistrar decides),
 * otherwise the platform MBean server through the local management agent, which is started through the attach API if
 * it does not run yet.
 */
public class LocalConnection extends RemoteConnection {

    public LocalConnection(AttachVm vm, CredentialProvider credentialProvider, NotificationListener listener, Object handback)
            throws IOException {
        super(new JMXServiceURL(connectorAddress(vm.getPid())), credentialProvider, listener, handback);
    }

    private static String connectorAddress(int pid) throws IOException {
        try {
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
            try {
                Properties properties = vm.getSystemProperties();
                String port = properties.getProperty("zendeno.jmxServerPort", "");
                if (port.matches("[0-9]*[1-9][0-9]*") && properties.getProperty("com.sun.management.jmxremote.port") == null) {
                    return "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
                }
                return vm.startLocalManagementAgent();
            } finally {
                vm.detach();
            }
        } catch (AttachNotSupportedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
