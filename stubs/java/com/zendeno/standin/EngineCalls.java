/*
 * Stand-in for the native profiling engine's side of some calls between Java and the engine (the engine is not part
 * of this tree; stubs/native/zendenoti.c calls this class):
 *  - ProbeHandler.findLoadedClass: the engine defines an InterceptionCategory's context class and its extra classes in
 *    the loader of the library that it instruments. This defines the asked class (with its category's extra classes
 *    first, so that the class links to those copies) from the agent jar into the asking loader, once per loader.
 *  - Agent.setProbeRecording and setProbeTracking: the engine hands the switches to the probe's event writer; a
 *    custom probe's recording also switches ProbeCallee, which is on while any custom probe records.
 *  - ZendeNoThreadManager.getCurrentZendeNoThreadManager: the engine gives each platform thread its own thread manager
 *    with a non-zero number, in which the thread's probe events are kept until the engine collects them
 *    (ProbeHandler.getEventData and the save take the managers of all threads); when the thread ends, the
 *    stand-in's JVMTI ThreadEnd hands its manager to ProbeHandler.mergeDead.
 *  - after the agent's Java start: the platform MBean server goes to the MBean browser and MBean telemetries, as
 *    MBeanProbe hands it on when the application creates it (which needs the engine's instrumentation); in GUI mode it
 *    says that this engine takes no connection.
 */
package com.zendeno.standin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.mbean.MBeanInstaller;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.ServerRegistrar;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.management.MBeanServer;

public class EngineCalls {

    private static final String CONTEXT_PACKAGE = "com.zendeno.agent.callee.context.";

    private static final Map<ClassLoader, Map<String, Class>> definedClasses = new WeakHashMap<ClassLoader, Map<String, Class>>();
    private static final Set<String> recordingCustomProbes = new HashSet<String>();
    private static final Map<Thread, ZendeNoThreadManager.Platform> threadManagers = new WeakHashMap<Thread, ZendeNoThreadManager.Platform>();
    private static long threadManagerCount;

    static synchronized Class findLoadedClass(ClassLoader loader, String className) {
        if (loader == null) {
            return null;
        }
        InterceptionCategory[] categories = InterceptionCategory.values();
        for (int i = 0; i < categories.length; i++) {
            if (className.equals(CONTEXT_PACKAGE + categories[i].getClassName())) {
                String[] extraClassNames = categories[i].getExtraClassNames();
                for (int j = 0; j < extraClassNames.length; j++) {
                    define(loader, CONTEXT_PACKAGE + extraClassNames[j]);
                }
            }
        }
        return define(loader, className);
    }

    private static Class define(ClassLoader loader, String className) {
        Map<String, Class> classes = definedClasses.get(loader);
        if (classes == null) {
            classes = new HashMap<String, Class>();
            definedClasses.put(loader, classes);
        }
        Class cls = classes.get(className);
        if (cls == null) {
            cls = ClassLoading.loadClassFromJar(className, Agent.getAgentPath(), loader);
            if (cls != null) {
                classes.put(className, cls);
            }
        }
        return cls;
    }

    static synchronized ZendeNoThreadManager threadManager(Thread thread) {
        ZendeNoThreadManager.Platform threadManager = threadManagers.get(thread);
        if (threadManager == null) {
            threadManager = (ZendeNoThreadManager.Platform) ZendeNoThreadManager.create(false, ++threadManagerCount, thread.getId());
            threadManagers.put(thread, threadManager);
        }
        return threadManager;
    }

    static synchronized ZendeNoThreadManager.Platform threadEnded(Thread thread) {
        return threadManagers.remove(thread);
    }

    /** The thread managers of the live platform threads, as the engine hands them to getEventData and the save. */
    public static synchronized ZendeNoThreadManager.Platform[] threadManagers() {
        return threadManagers.values().toArray(new ZendeNoThreadManager.Platform[0]);
    }

    private static EventKey getEventWriter(String probe) {
        ProbeContext2 context = ProbeHandler.getJavaCollector().getProbeContext(probe);
        return context == null ? null : context.getEventWriter();
    }

    static void setProbeRecording(String probe, boolean on, boolean withOptions, boolean special, boolean fromController) {
        EventKey writer = getEventWriter(probe);
        if (writer == null) {
            return;
        }
        writer.setRecording2(on, withOptions, special, fromController, null);
        if (writer.isEventBased()) {
            synchronized (recordingCustomProbes) {
                if (on) {
                    recordingCustomProbes.add(probe);
                } else {
                    recordingCustomProbes.remove(probe);
                }
                ProbeCallee.setProbeRecording(!recordingCustomProbes.isEmpty());
            }
        }
    }

    static void setProbeTracking(String probe, TrackingInfo trackingInfo, boolean on, boolean fromController) {
        EventKey writer = getEventWriter(probe);
        if (writer != null) {
            writer.setTracking(trackingInfo, on, fromController);
        }
    }

    static void started(String optionString) {
        MBeanServer platformServer = ManagementFactory.getPlatformMBeanServer();
        ServerRegistrar.onServerAvailable(platformServer);
        MBeanInstaller.registerServer(platformServer);
        if (!Agent.hasStartupConfig()) {
            String port = null;
            String address = null;
            String[] tokens = optionString.split(",");
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].startsWith("port=")) {
                    port = tokens[i].substring(5);
                } else if (tokens[i].startsWith("address=")) {
                    address = tokens[i].substring(8);
                }
            }
            System.err.println("ZendeNo> GUI mode on port " + port + (address != null ? ", address " + address : "")
                    + ". The native engine of this build is a stand-in that takes no connection; the JVM goes on.");
        }
    }
}
