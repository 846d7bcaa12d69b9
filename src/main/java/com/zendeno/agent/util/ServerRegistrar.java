/*
 * Registers the RemoteController MBean at most once, choosing when and where from system
 * properties. If zendeno.jmxServerPort is above 0 and com.sun.management.jmxremote.port is
 * unset, it creates its own MBean server and exposes it through an RMI connector; otherwise it
 * uses the platform MBean server. The moment of registration follows zendeno.mBeanDelay: at
 * agent start, after that many tick calls, or when onServerAvailable gets a server. The volatile
 * registered flag is set under the class lock before any attempt, which keeps these paths from
 * registering twice.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.mbean.RemoteControllerMBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Registers a remote controller MBean, either at an own JMX server started on the
 * port given by the system property <code>zendeno.jmxServerPort</code> or at the
 * platform MBean server.
 */
public class ServerRegistrar
{
    /** Port where the ZendeNo JMX server shall be hosted, 0 = off */
    private static final int JMX_PORT = Integer.getInteger("zendeno.jmxServerPort", 0);

    private static final String PASSWORD_FILE_PROPERTY = "zendeno.jmxPasswordFile";

    /** File with username-password mapping for the JMX server */
    private static final String passwordFile = System.getProperty(PASSWORD_FILE_PROPERTY, "");

    /**
     * Special delay values that are never reached by ticks: with -2 the controller is registered
     * once the platform MBean server is available, with -1 it is not registered at agent start
     */
    private static final int DELAY_DISABLED = -2, DELAY_IMMEDIATE = -1;

    /** When MBeans are set up, in ticks */
    private static final int mBeanDelay = Integer.getInteger("zendeno.mBeanDelay",
        JMX_PORT == 0 ? DELAY_DISABLED : 1);

    /** Whether JMX server is configured via sun management properties */
    private static final boolean platformJmxEnabled = System.getProperty("com.sun.management.jmxremote.port") != null;
    /**
     * mBeanDelay defaults to -2 without a port and to 1 with one. An own server is started only
     * for a positive port while com.sun.management.jmxremote.port is not set.
     */
    private static final boolean startOwnServer = JMX_PORT > 0 && !platformJmxEnabled;

    private static final RemoteControllerAdapter controller = new RemoteControllerAdapter();
    /**
     * Holds the wrapper that registerController registered.
     */
    private static StandardMBean mBean;
    /**
     * Volatile because tryStartPlatformServer reads it without the class lock.
     */
    private static volatile boolean registered = false;

    /** Start own RMI server, configuring username-password */
    private static synchronized void startJmxServer()
    {
        // The flag is set before trying, so a failed start is not retried by later calls.
        if (registered) return;
        registered = true;

        try {
            // createMBeanServer also keeps a reference to the new server, so
            // MBeanServerFactory.findMBeanServer can find it later.
            MBeanServer mbs = MBeanServerFactory.createMBeanServer("zendeno");

            // The controller is registered before the connector starts, so it stays in this server
            // even if the connector fails below.
            registerController(mbs);

            Map<String, String> env = new HashMap<String, String>();
            if (passwordFile.length() > 0)
            {
                File file = new File(passwordFile);
                if (file.isFile() && file.canRead())
                {
                    // jmx.remote.x.password.file is the connector environment key for
                    // password-file authentication. A missing or unreadable file prints a
                    // warning, and the connector is then not started.
                    env.put("jmx.remote.x.password.file", passwordFile);
                }
                else
                {
                    System.err.println("ZendeNo> WARNING: JMX password file "
                            + file.getPath() + " cannot be found.");
                    throw new IOException("JMX password file cannot be read: " + file.getPath());
                }
            } else
            {
                System.err.println("ZendeNo> WARNING: No authentication for JMX server specified.");
                System.err.println("ZendeNo> Pass -D" + PASSWORD_FILE_PROPERTY + "=< file> to set up authentication");
            }

            JMXConnectorServer server;
            // first try an existing RMI registry, otherwise create one on the JMX port and retry
            try
            {
                // The URL makes the connector bind in an RMI registry on localhost at JMX_PORT. If
                // none runs there, the start fails, a registry is created on that port, and the
                // start is tried once more. A second failure is printed and rethrown to the outer
                // catch.
                server = startConnectorServer(mbs, env);
            }
            catch (Throwable t)
            {
                try
                {
                    LocateRegistry.createRegistry(JMX_PORT);
                    server = startConnectorServer(mbs, env);
                }
                catch (Throwable t2)
                {
                    System.err.println("ZendeNo> JMX server could not be started, reason: "
                        + t2.getMessage());
                    throw t2;
                }
            }

            System.err.println("ZendeNo> JMX server started, use jpcontroller to connect");

            publishJmxAddress(server);
        } catch (Throwable t2)
        {
            // All failures end here and are printed only when zendeno.showMBeanErrors is set to
            // true.
            logMBeanError(t2);
        }
    }

    private static void registerController(MBeanServer mbs) throws NotCompliantMBeanException,
            InstanceAlreadyExistsException, MBeanRegistrationException, MalformedObjectNameException
    {
        mBean = new StandardMBean(controller, RemoteControllerMBean.class);
        // The object name is fixed, so a second registration on the same server would throw
        // InstanceAlreadyExistsException; the registered flag prevents that.
        mbs.registerMBean(mBean, new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController"));
    }

    /** Print error stack if diagnostic mode is on */
    private static void logMBeanError(Throwable t)
    {
        // Boolean.getBoolean is true only when the property is the string "true", case ignored.
        if (Boolean.getBoolean("zendeno.showMBeanErrors"))
        {
            t.printStackTrace();
        }
    }

    private static JMXConnectorServer startConnectorServer(MBeanServer mbs, Map<String, String> env) throws IOException
    {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + JMX_PORT + "/jmxrmi");
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        server.start();
        return server;
    }

    private static void publishJmxAddress(JMXConnectorServer server) {
        // publish the connector address as a perf counter string
        try {
            // Any failure to publish the address is ignored and does not affect the running
            // server.
            PerfCounters.createString("sun.management.JMXConnectorServer.address",
                    1, 5, server.getAddress().toString());
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /** Start ZendeNo RMI server or register only RemoteControllerMBean */
    private static void registerOnStartup()
    {
        // Both branches end in a registration that happens only once, guarded by registered.
        if (startOwnServer)
        {
            startJmxServer();
        } else
        {
            registerControllerOnce(ManagementFactory.getPlatformMBeanServer());
        }
    }

    /** Register ZendeNo-hosted controller at provided server */
    private static synchronized void registerControllerOnce(MBeanServer server)
    {
        if (registered) return;
        registered = true;

        try
        {
            registerController(server);
        } catch (Throwable t)
        {
            logMBeanError(t);
        }
    }

    /**
     * Registers the controller right away if the delay is 0. Otherwise, unless the delay is -1,
     * registers it if requested and an own server is to be started or an MBean server already exists.
     */
    public static synchronized void onAgentStart(boolean serverExists)
    {
        // A delay of 0 registers at agent start whether or not serverExists is set.
        if (mBeanDelay == 0) {
            registerOnStartup();
        }
        else
        if (mBeanDelay != DELAY_IMMEDIATE && serverExists)
        {
            // With serverExists set and a delay other than -1, registration happens here only when
            // an own server is to be started or some MBean server already exists. Otherwise it
            // waits for tick or onServerAvailable.
            boolean serverFound = startOwnServer || !MBeanServerFactory.findMBeanServer(null).isEmpty();

            if (serverFound)
            {
                registerOnStartup();
            }
        }
    }

    /**
     * Triggered when the platform MBean server is available; registers the controller
     * there if the delay is -2.
     */
    public static void onServerAvailable(MBeanServer server)
    {
        // Only a delay of -2 registers here; a null server is ignored.
        if (mBeanDelay == DELAY_DISABLED && server != null)
        {
            registerControllerOnce(server);
        }
    }

    /**
     * Advances the tick counter and registers the controller when it reaches the configured delay.
     */
    public static int tick(int tick)
    {
        // Example with delay 1: tick(0) returns 1, tick(1) registers and returns 2, and tick(2)
        // keeps returning 2. For a delay of -1 or -2, any tick of 0 or more is already past the
        // delay, so it is returned unchanged and never registers.
        if (tick == mBeanDelay)
        {
            registerOnStartup();
            tick++;
        }
        else
        if (tick < mBeanDelay)
        {
            tick++;
        }

        return tick;
    }

    /**
     * Requests the platform MBean server if it has already been created and the
     * controller is not registered yet.
     */
    public static void tryStartPlatformServer()
    {
        try
        {
            if (!registered)
            {
                // Loads ManagementFactory through ClassLoading.getDefaultLoader() and reads its
                // platformMBeanServer field reflectively. getPlatformMBeanServer is called only
                // when that field is already set, so this does not create the platform server. A
                // missing field or any other failure is silently ignored.
                Class<?> mbeanCls = Class.forName("java.lang.management.ManagementFactory", true, ClassLoading.getDefaultLoader());

                if (ReflectionUtil.findField(mbeanCls, "platformMBeanServer").get(null) != null)
                {
                    ManagementFactory.getPlatformMBeanServer();
                }
            }
        }
        catch (Throwable ignored)
        {
            // silent
        }
    }
}
