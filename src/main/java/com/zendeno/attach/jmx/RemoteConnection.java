package com.zendeno.attach.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX connection to the MBean server of a profiled JVM. The listener receives the connection notifications
 * (closed, notifications lost).
 */
public abstract class RemoteConnection {

    private final JMXConnector connector;
    private final MBeanServerConnection connection;

    /**
     * Connects; if the server requires authentication, the credential provider is asked and the connection is tried again.
     */
    protected RemoteConnection(JMXServiceURL url, CredentialProvider credentialProvider, NotificationListener listener, Object handback)
            throws IOException {
        JMXConnector connector;
        try {
            connector = JMXConnectorFactory.connect(url);
        } catch (SecurityException e) {
            Credentials credentials = credentialProvider.getCredentials();
            if (credentials == null) {
                throw new IOException(e.getMessage(), e);
            }
            Map<String, Object> environment = new HashMap<>();
            environment.put(JMXConnector.CREDENTIALS, credentials.toEnvironmentValue());
            try {
                connector = JMXConnectorFactory.connect(url, environment);
            } catch (SecurityException e2) {
                throw new IOException(e2.getMessage(), e2);
            }
        }
        this.connector = connector;
        connector.addConnectionNotificationListener(listener, null, handback);
        connection = connector.getMBeanServerConnection();
    }

    public MBeanServerConnection getConnection() {
        return connection;
    }

    public void close() {
        try {
            connector.close();
        } catch (IOException ignored) {
            // the connection is gone anyway
        }
    }
}
