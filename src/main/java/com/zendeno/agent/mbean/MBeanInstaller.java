/*
 * Keeps a process-wide registry of JMX MBean servers, each wrapped in a ServerInfo and keyed by a
 * rising id, and offers helpers to read, write and invoke MBean members on a given server.
 * registerAllServers and registerServer add servers. collectSnapshot gathers object names from
 * every server, but only when the registry is flagged dirty or a server reports a needed refresh;
 * otherwise it returns an unchanged, empty snapshot. The static state is guarded by the class lock
 * through the synchronized methods, and the registry work is skipped entirely when
 * openMBeanSupported is false.
 */
package com.zendeno.agent.mbean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanInstaller
{
    /**
     * Set once in the static block. When false, registration does nothing and collectSnapshot
     * always returns EMPTY_STATE.
     */
    public static final boolean openMBeanSupported;
    private static final boolean debugNotifications = Boolean.getBoolean("zendeno.mbeanNotificationDebug");

    /**
     * Sorted by id, so iteration, and so findServer's pick, follow registration order.
     */
    private static SortedMap<Integer, ServerInfo> serverHandles = new TreeMap<>();
    /**
     * Ids are never reused, because pruning a handle does not lower this counter.
     */
    private static int nextServerId = 1;
    private static boolean dirty = true; // forces a refresh at startup and whenever needed
    /**
     * The default sink writes to standard error, and isEnabled is true only when the system
     * property zendeno.mbeanNotificationDebug is "true" in any case. The field is volatile so that
     * a logger installed through setLogger is seen by other threads without locking.
     */
    private static volatile Logger logger = new Logger() {
        public void log(String msg)
        {
            System.err.println("ZendeNo> " + msg);
        }

        public void logException(Throwable t)
        {
            System.err.println("ZendeNo> " + t.toString());
            t.printStackTrace();
        }

        @Override
        public boolean isEnabled()
        {
            return debugNotifications;
        }
    };
    /**
     * Returned whenever nothing was collected. Its changed flag is false, which lets callers tell
     * it apart from a fresh collection.
     */
    private static final RegistrySnapshot EMPTY_STATE = new RegistrySnapshot(Collections.emptySet(), false, false);

    static
    {
        // Needs the open MBean types on the class path. Java versions whose java.version starts
        // with "1.5" are excluded even when those types are present.
        openMBeanSupported = isOpenMBeanAvailable() && !System.getProperty("java.version").startsWith("1.5");
    }
    
    public static Logger getLogger()
    {
        return logger;
    }
    
    public static void setLogger(Logger logger)
    {
        MBeanInstaller.logger = logger;
    }

    private static boolean isOpenMBeanAvailable()
    {
        try
        {
            // Loading throws when the class is missing, and any Throwable counts as unavailable.
            Class.forName("javax.management.openmbean.TabularData");
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    static public synchronized void registerAllServers()
    {
        if (!openMBeanSupported)
            return;

        // A null agent id asks the factory for every server it knows. Each one goes through
        // registerServer, which skips servers already held.
        List<MBeanServer> handles = MBeanServerFactory.findMBeanServer(null);

        for (MBeanServer server : handles)
            registerServer(server);
    }

    static public synchronized void registerServer(MBeanServer server)
    {
        if (!openMBeanSupported || server == null)
            return;

        boolean contained = false;

        // One pass both prunes handles whose server is now null and checks, by identity rather
        // than equals, whether this server is already registered.
        for (Iterator iterator = serverHandles.values().iterator(); iterator.hasNext();)
        {
            ServerInfo handle = (ServerInfo) iterator.next();
            MBeanServer mServer = handle.getServer();

            if (mServer == null)
                iterator.remove();

            if (mServer == server)
                contained = true;
        }

        // Example: registering servers A then B gives ids 1 and 2. Registering A again changes
        // nothing, and a new server C gets id 3 even if id 1 was pruned.
        if (!contained)
        {
            serverHandles.put(nextServerId, new ServerInfo(nextServerId, server));
            // A new server brings new names, so the next collectSnapshot rebuilds.
            dirty = true;
            nextServerId += 1;
        }
    }

    public static synchronized RegistrySnapshot collectSnapshot()
    {
        if (!openMBeanSupported)
            return EMPTY_STATE;
        // dirty starts true, so the first call always collects. Because it is cleared here, the
        // next call returns EMPTY_STATE unless markDirty, a new server or a pending refresh comes
        // in between.
        if (dirty || hasPendingChanges())
        {
            dirty = false;
            Set<String> names = new HashSet<String>();
            boolean unavailable = false;

            for (ServerInfo handle : serverHandles.values())
            {
                handle.collectObjectNames(names);
                // Once one server reports itself unavailable, isUnavailable is no longer asked of
                // the rest, but their names are still collected.
                if (!unavailable)
                    unavailable = handle.isUnavailable();
            }

            return new RegistrySnapshot(names, true, unavailable);
        }
        return EMPTY_STATE;
    }

    /**
     * This method is not synchronized itself. collectSnapshot calls it under the class lock, and
     * other callers need that lock too, since serverHandles is a plain TreeMap.
     */
    protected static boolean hasPendingChanges()
    {
        for (ServerInfo handle : serverHandles.values())
        {
            if (handle.isRefreshNeeded())
                return true;
        }
        return false;
    }

    public static synchronized void markDirty()
    {
        dirty = true;
    }

    public static synchronized List<ServerInfo> getServers()
    {
        // Returns a copy, so callers can iterate without the lock while registrations continue.
        return new ArrayList<ServerInfo>(serverHandles.values());
    }

    public static synchronized boolean hasServers()
    {
        return !serverHandles.isEmpty();
    }

    public static synchronized MBeanServer findServer(ObjectName objectName)
    {
        // Asks each live server, in id order, whether the name is registered. It returns the first
        // match, or null when no server has it.
        for (ServerInfo serverInfo : serverHandles.values())
        {
            MBeanServer server = serverInfo.getServer();
            if (server != null)
                if (server.isRegistered(objectName))
                    return server;
        }
        return null; // there is no reference for this object name, so we cannot find out which server it belongs to
    }

    public static Object invokeOperation(ObjectName objectName, MBeanServer server, MBeanOperationInfo opInfo, Object[] args) throws ReflectionException, InstanceNotFoundException, MBeanException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException
    {
        // The parameter type names from the operation info serve both as the JMX signature and as
        // the target type for converting each argument. args must hold at least as many entries as
        // the signature.
        String[] signature = new String[opInfo.getSignature().length];
        Object[] convertedArgs = new Object[opInfo.getSignature().length];
        for (int i = 0; i < signature.length; i++)
        {
            signature[i] = opInfo.getSignature()[i].getType();
            convertedArgs[i] = AttributePathParser.convertValue(args[i], signature[i]);
        }
        Object retval = server.invoke(objectName, opInfo.getName(), convertedArgs, signature);
        return retval;
    }

    public static void setAttributeValue(ObjectName objectName, MBeanServer server,
                                         MBeanAttributeInfo attributeInfo, Object value) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException, AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, InvalidAttributeValueException
    {
        String attributeType = attributeInfo.getType();
        // The value is converted to the attribute's declared type name before the Attribute is
        // built.
        value = AttributePathParser.convertValue(value, attributeType);
        Attribute attribute = new Attribute(attributeInfo.getName(), value);
        server.setAttribute(objectName, attribute);
    }

    public static AttributeList getAttributeValues(ObjectName objectName, MBeanServer server, MBeanInfo beanInfo) throws ReflectionException, InstanceNotFoundException
    {
        MBeanAttributeInfo[] attributes = beanInfo.getAttributes();
        String[] names = new String[attributes.length];
        for (int i = 0; i < attributes.length; i++)
            names[i] = attributes[i].getName();

        // Requests every attribute listed in beanInfo in one call. Under JMX, attributes that
        // cannot be read are left out of the returned list rather than failing the call.
        return server.getAttributes(objectName, names);
    }

    public static void initPlatformServer()
    {
        try
        {
            // Called only for its side effect of creating the platform server. The result is
            // discarded and any failure is swallowed.
            ManagementFactory.getPlatformMBeanServer();
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    /**
     * Pluggable sink for diagnostics, installed through setLogger.
     */
    public interface Logger
    {
        void log(String msg);

        void logException(Throwable t);

        boolean isEnabled();
    }

    /**
     * Result of collectSnapshot: the collected names, whether a collection took place, and whether
     * any server reported itself unavailable.
     */
    public static class RegistrySnapshot
    {
        private Set<String> names;
        private boolean changed;
        private boolean unavailable;

        public RegistrySnapshot(Set<String> names, boolean changed, boolean unavailable)
        {
            this.names = names;
            this.changed = changed;
            this.unavailable = unavailable;
        }

        public boolean isChanged()
        {
            return changed;
        }

        public boolean isUnavailable()
        {
            return unavailable;
        }

        public Set<String> getNames()
        {
            // A null set is reported as an empty one, so callers need no null check.
            return names == null ? Collections.<String>emptySet() : names;
        }
    }
}
