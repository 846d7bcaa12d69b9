package com.zendeno.agent;

import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.ProbeManager;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.sampler.Sampler;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ServerRegistrar;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * The agent's Java start and its calls into the native engine. The native library puts the agent jar on the boot class
 * path and calls vmInit at VM start (-agentpath), or AttachManager.init in a running JVM; then AttachManager.initDone
 * calls startSampler. The native methods are the engine's.
 */
public class Agent {

    /**
     * Identifies this agent to the agents of other JVMs, so that remote calls can be linked.
     */
    public static long instanceId = new Random().nextLong();

    private static volatile AgentOptions options;
    private static Sampler sampler;
    private static volatile boolean hasShutdownActions;
    private static Thread shutdownHook;

    /**
     * Reads the options, initializes the probes, loads the session in offline mode and sets up the registration of
     * the RemoteController MBean. In GUI mode it says on which port the agent is reached and returns without waiting.
     *
     * @throws IllegalArgumentException for invalid options; the native library then reports that the agent could not
     *         be started
     */
    static void vmInit(boolean attachMode, String optionString) {
        AgentOptions agentOptions = AgentOptions.parse(optionString);
        options = agentOptions;
        debug("agent options: " + optionString + (attachMode ? " (attach mode)" : ""));
        ProbeManager.initialize(true);
        if (agentOptions.offline) {
            loadOfflineSession(agentOptions);
        }
        ServerRegistrar.onAgentStart(attachMode);
        debug("agent initialized");
    }

    private static void loadOfflineSession(AgentOptions agentOptions) {
        XMLElement session;
        if (agentOptions.configFile != null) {
            byte[] configFile = toNativeBytes(agentOptions.configFile);
            int[][] trackingIds = instrumentSession(agentOptions.sessionId, configFile);
            session = SessionLoader.loadSessionFromBytes(agentOptions.sessionId, configFile, null, trackingIds[0], trackingIds[1]);
            if (session != null) {
                System.err.println("ZendeNo> Offline profiling with session " + agentOptions.sessionId + " of " + agentOptions.configFile);
            }
        } else {
            String sessionXml = agentOptions.buildSessionXml();
            debug("session: " + sessionXml);
            session = SessionLoader.loadSessionFromBytes(0, null, sessionXml, null, null);
            if (session != null) {
                System.err.println("ZendeNo> Offline profiling" + (agentOptions.hasAutoRecording() ? " with automated recording" : ""));
            }
        }
        if (session != null) {
            // the session's custom telemetries (MBean attributes, scripts) go to the sampler as the engine hands them on
            Sampler.updateConfig(session);
        }
    }

    /**
     * Encodes a file name the way SessionLoader decodes it (JavaVersion.bytesToString).
     */
    private static byte[] toNativeBytes(String fileName) {
        return fileName.getBytes(AgentEnvironment.isWindows() ? Charset.forName("UTF-16LE") : Charset.defaultCharset());
    }

    private static void debug(String message) {
        AgentOptions agentOptions = options;
        if (agentOptions != null && agentOptions.debugAttach) {
            System.err.println("ZendeNo> " + message);
        }
    }

    public static synchronized void startSampler() {
        if (sampler == null) {
            sampler = new Sampler("_zendeno_sampler");
            sampler.start();
            debug("sampler started");
        }
    }

    /**
     * Called by every controller call before it checks for an active session: the engine starts what a controller
     * call needs. Without the native library it throws UnsatisfiedLinkError, which the controller calls catch.
     */
    public static native void initFromController();

    /**
     * @return the path of the agent jar: the one that the engine put on the boot class path (its classes there have
     * no code source), else where the agent's classes were loaded from
     */
    public static String getAgentPath() {
        try {
            return getAgentPath0();
        } catch (UnsatisfiedLinkError e) {
            File agentFile = AgentEnvironment.getAgentFile();
            return agentFile == null ? null : agentFile.getPath();
        }
    }

    public static long getInstanceId() {
        return instanceId;
    }

    /**
     * With shutdown actions (JVM stop triggers, a snapshot to save on exit), they run when the JVM exits.
     */
    public static synchronized void setHasShutdownActions(boolean has) {
        hasShutdownActions = has;
        if (has && shutdownHook == null) {
            shutdownHook = new Thread("_zendeno_shutdown") {
                public void run() {
                    if (hasShutdownActions) {
                        TriggerManager.handleShutdownActions();
                        ControllerImpl.handleShutdownActions();
                    }
                }
            };
            try {
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // the JVM is already shutting down
            }
        }
    }

    /**
     * Whether the agent was started with its session (offline mode), not given one later by the GUI.
     */
    public static boolean hasStartupConfig() {
        AgentOptions agentOptions = options;
        return agentOptions != null && agentOptions.offline;
    }

    /**
     * Whether the GUI can send a new configuration, which it can unless the agent profiles offline.
     */
    public static boolean isConfigUpdatable() {
        return !hasStartupConfig();
    }

    // ---- the native engine ----

    private static native String getAgentPath0();

    public static native void addBookmark(String description);

    public static native void setProbeRecording(String probeClassName, boolean enabled, boolean withOptions, boolean[] options, boolean fromController);

    public static native void setProbeTracking(String probeClassName, TrackingInfo trackingInfo, boolean enabled, boolean fromController);

    public static native void setOverrideThreadStatus(int threadStatus);

    public static native void resetOverrideThreadStatus();

    /**
     * @return the agent's time stamp in microseconds
     */
    public static native long getCounter();

    /**
     * @return the JVMTI tag of the object, 0 if it has none
     */
    public static native long getTag(Object object, boolean isClass);

    public static native boolean hasHeapDump();

    public static native boolean isCpuRecording();

    public static native void registerDisplayName(Class cls, String className, String displayName, int type, boolean unmatched);

    public static native void registerComponentType(Class cls, String className, int type);

    public static native void registerThreadStart(Thread thread, Object threadGroup, int callSiteId, String callSiteName);

    public static native void setThreadName(Thread thread, String name);

    public static native void setThreadTracking(boolean enabled);

    public static native void setVirtualThreadTracking(boolean enabled);

    public static native void setClassProbeRecording(boolean enabled);

    public static native void setConfigModification(String key, String value);

    public static native void retransformClasses(String[] classNames);

    /**
     * Has the engine instrument the methods that the session of the config file names. Before it answers, it hands
     * the methods' ids (MethodInvocationCounts) and the session's probe settings (ProbeHandler.updateProbeConfig) to
     * the Java side.
     *
     * @return the ids of the session's enabled split methods and of its enabled complexity methods
     */
    public static native int[][] instrumentSession(int sessionId, byte[] configFile);
}
