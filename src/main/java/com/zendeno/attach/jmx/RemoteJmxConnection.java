package com.zendeno.attach.jmx;

import java.io.IOException;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

/**
 * A connection to the JMX RMI connector of a profiled JVM (started with -Dzendeno.jmxServerPort=&lt;port&gt;).
 */
public class RemoteJmxConnection extends RemoteConnection {

    public RemoteJmxConnection(String host, int port, CredentialProvider credentialProvider, NotificationListener listener, Object handback)
            throws IOException {
        super(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"), credentialProvider, listener, handback);
    }
}
