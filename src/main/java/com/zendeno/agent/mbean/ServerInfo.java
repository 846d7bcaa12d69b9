package com.zendeno.agent.mbean;

import java.lang.ref.WeakReference;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
* Holds an MBean server by weak reference and listens to its delegate to notice changes.
*/
public class ServerInfo implements NotificationListener {
    private static enum RegistrationState { UNREGISTERED, UNAVAILABLE, REGISTERED }

    private int serverId;
    private WeakReference<MBeanServer> serverRef;
    private volatile boolean dirty = true;
    private RegistrationState state = RegistrationState.UNREGISTERED;

    public ServerInfo(int serverId, MBeanServer server) {
        this.serverId = serverId;
        serverRef = new WeakReference<MBeanServer>(server);
    }

    MBeanServer getServer() {
        if (serverRef == null) {
            return null;
        }

        MBeanServer server = serverRef.get();
        if (server == null) {
            dirty = true;
            serverRef = null;
        }
        return server;
    }

    public int getServerId() {
        return serverId;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "server=" + serverRef +
                ", id=" + serverId +
                '}';
    }

    /** Adds the canonical names of all MBeans of the server except the delegate. */
    public void collectObjectNames(Set<String> visibleNames) {
        MBeanServer server = getServer();
        dirty = false;
        if (server != null) {
            registerListener(server);

            for (ObjectName name : server.queryNames(null, null)) {
                if (!MBeanServerDelegate.DELEGATE_NAME.equals(name)) {
                    visibleNames.add(name.getCanonicalName());
                }
            }
        } else {
            state = RegistrationState.REGISTERED;
        }
    }

    public boolean isUnavailable() {
        return state == RegistrationState.UNAVAILABLE;
    }

    /**
     * Returns true if the listener is not registered or the server's MBeans may have changed
     * since the names were last collected.
     */
    public boolean isRefreshNeeded() {
        getServer();
        return state != RegistrationState.REGISTERED || dirty;
    }

    protected void registerListener(MBeanServer server) {
        if (state == RegistrationState.UNREGISTERED) {
            try {
                server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this, null, null);
                state = RegistrationState.REGISTERED;
            } catch (Throwable e) {
                state = RegistrationState.UNAVAILABLE;
                if (MBeanInstaller.getLogger().isEnabled()) {
                    MBeanInstaller.getLogger().logException(e);
                }
            }
        }
    }

    public void handleNotification(Notification notification, Object handback) {
        // If we ever receive a notification, we mark the instance as dirty.
        dirty = true;
    }
}
