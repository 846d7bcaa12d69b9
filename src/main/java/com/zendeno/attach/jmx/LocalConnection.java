package com.zendeno.attach.jmx;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.zendeno.attach.AttachVm;

import java.io.IOException;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

/**
 * A connection to the platform MBean server of a local JVM, through its local management agent, which is started
 * through the attach API if it does not run yet.
 */
public class LocalConnection extends RemoteConnection {

    public LocalConnection(AttachVm vm, CredentialProvider credentialProvider, NotificationListener listener, Object handback)
            throws IOException {
        super(new JMXServiceURL(startLocalManagementAgent(vm.getPid())), credentialProvider, listener, handback);
    }

    private static String startLocalManagementAgent(int pid) throws IOException {
        try {
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
            try {
                return vm.startLocalManagementAgent();
            } finally {
                vm.detach();
            }
        } catch (AttachNotSupportedException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
