/*
 * Stand-in for the native profiling engine's instrumentation of the methods that a session names (the engine is not
 * part of this tree; stubs/native/zendenoti.c calls this class for Agent.instrumentSession and
 * ProbeHandler.addComplexityInterception). The engine numbers every method that it instruments for the session: the
 * methods of its methodInvocation triggers, of its script probes, its split and its complexity methods. Before the
 * session is read it hands the ids to the Java side (MethodInvocationCounts.setCounts, whose getCount looks an id up
 * by its MethodIdentifier) and the session's probe settings (its attributes and its probes element) to
 * ProbeHandler.updateProbeConfig, and it answers the ids of the enabled split and complexity methods in config order.
 * Instrumented code passes a method's id to the hooks (PM7Callee and PM43Callee for triggers and script probes,
 * SplitCallee, ComplexityCallee). A method keeps its id for the life of the JVM; one that is named for the first time
 * gets a fresh id.
 */
package com.zendeno.standin;

import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.MethodInvocationCounts;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class SessionMethods {

    private static final Map<MethodIdentifier, Integer> ids = new LinkedHashMap<MethodIdentifier, Integer>();

    private SessionMethods() {
    }

    /**
     * @return the ids of the enabled split methods and of the enabled complexity methods; none for a config file that
     * cannot be read or has no such session, which SessionLoader reports when it reads the session
     */
    static synchronized int[][] instrument(int sessionId, byte[] configFile) {
        try {
            XMLElement session = readSession(sessionId, JavaVersion.bytesToString(configFile));
            if (session == null) {
                return new int[2][];
            }
            XMLElement triggers = ConfigKeys.getChildElement(session, ConfigKeys.triggers);
            for (XMLElement trigger : children(triggers, false)) {
                if (trigger.getName().equals(ConfigKeys.methodInvocation)) {
                    number(children(ConfigKeys.getChildElement(trigger, ConfigKeys.methods), false));
                }
            }
            for (XMLElement probe : children(ConfigKeys.getChildElement(session, ConfigKeys.scriptProbes), false)) {
                List<XMLElement> methods = new ArrayList<XMLElement>();
                for (XMLElement method : children(probe, true)) {
                    if (method.getName().equalsIgnoreCase(ConfigKeys.method)) {
                        methods.add(method);
                    }
                }
                number(methods);
            }
            int[] split = number(children(ConfigKeys.getChildElement(session, ConfigKeys.splitMethods), true));
            int[] complexity = number(children(ConfigKeys.getChildElement(session, ConfigKeys.complexityMethods), true));
            handOver();
            ProbeHandler.updateProbeConfig(session);
            return new int[][] {split, complexity};
        } catch (Throwable t) {
            t.printStackTrace();
            return new int[2][];
        }
    }

    /**
     * @return the id of a method that the Java side has the engine intercept for complexity recording
     */
    static synchronized int addComplexityInterception(String className, String methodName, String signature) {
        int id = number(new MethodIdentifier(className, methodName, signature));
        handOver();
        return id;
    }

    private static XMLElement readSession(int sessionId, String configFile) throws IOException {
        XMLElement config = new XMLElement();
        try {
            Reader reader = new FileReader(configFile);
            try {
                config.parseFromReader(reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
        for (XMLElement session : children(ConfigKeys.getChildElement(config, ConfigKeys.sessions), false)) {
            if (String.valueOf(sessionId).equals(session.getStringAttribute("id"))) {
                return session;
            }
        }
        return null;
    }

    private static List<XMLElement> children(XMLElement parent, boolean enabledOnly) {
        List<XMLElement> result = new ArrayList<XMLElement>();
        if (parent != null) {
            Vector children = parent.getChildren();
            for (int i = 0; i < children.size(); i++) {
                XMLElement child = (XMLElement) children.get(i);
                if (!enabledOnly || child.getBooleanAttribute(ConfigKeys.enabled, true)) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    private static int[] number(List<XMLElement> methods) {
        int[] result = new int[methods.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = number(new MethodIdentifier(methods.get(i)));
        }
        return result;
    }

    private static int number(MethodIdentifier method) {
        Integer id = ids.get(method);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(method, id);
        }
        return id;
    }

    private static void handOver() {
        int[] counts = new int[ids.size()];
        String[] classNames = new String[counts.length], methodNames = new String[counts.length], signatures = new String[counts.length];
        int i = 0;
        for (Map.Entry<MethodIdentifier, Integer> entry : ids.entrySet()) {
            counts[i] = entry.getValue();
            classNames[i] = entry.getKey().getClassName();
            methodNames[i] = entry.getKey().getMethodName();
            signatures[i++] = entry.getKey().getSignature();
        }
        MethodInvocationCounts.setCounts(new Object[] {counts, classNames, methodNames, signatures});
    }
}
