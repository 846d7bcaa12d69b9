/*
 * Times instrumented method calls and groups the durations by a value that a per-method script
 * computes at entry, so run time can be set against that value. configure and configureFromBundles
 * build the map from interception id to ComplexityConfiguration. While recording is on, enter
 * looks up that map on each call and pushes a timer onto the calling thread's stack; exit pops it
 * and records the elapsed nanoseconds. When recording is switched off, setRecording collects every
 * configuration's samples and hands them to the Java collector. Every enter must be matched by
 * exactly one exit on the same thread.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.Agent;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ComplexityTracker {
    /**
     * Finds the compiled script for a configuration; it receives the configuration's script name
     * and its slot sequence number.
     */
    public interface ScriptLookup {
        public ComplexityScript resolve(String scriptName, int checksum);
    }

    /**
     * One timed call in progress; startValue is the script's result and becomes the key its time
     * is recorded under.
     */
    private static class TimedCall {
        private final ComplexityConfiguration config;
        private long startValue;
        private long startTime;

        public TimedCall(ComplexityConfiguration config) {
            this.config = config;
        }

        public void start(long startValue) {
            this.startValue = startValue;
            startTime = System.nanoTime();
        }

        public void stop() {
            // A negative start value means there is no usable script result, because
            // ComplexityConfiguration.enter returns -1 when the script is missing or throws, so
            // nothing is recorded.
            if (startValue >= 0) {
                long end = System.nanoTime();
                long time = end - startTime;

                // A negative elapsed time is dropped rather than recorded.
                if (time < 0L) {
                    return;
                }
                config.record(startValue, time);
            }
        }
    }

    private static class ThreadState {
        /**
         * Configurations being timed on this thread right now; one already listed is not timed
         * again, so a recursive call counts only in its outermost invocation.
         */
        private List<ComplexityConfiguration> configStack;

        /**
         * Timers of the current calls, null for calls that are not timed.
         */
        private BoundedList<TimedCall> timers = new BoundedList<TimedCall>(3);

        /**
         * Always pushes an entry, null when the call is not timed, so that each pop matches one
         * push. Example: entering A, then A again recursively, then exiting twice: the second push
         * is null, the first pop removes that null and the second pop stops A's timer and records
         * it.
         */
        public TimedCall push(ComplexityConfiguration config) {
            TimedCall call = null;
            if (config != null) {
                boolean ok = false;
                if (configStack == null) {
                    configStack = new ArrayList<ComplexityConfiguration>();
                    ok = true;
                } else if (!configStack.contains(config)) {
                    ok = true;
                }

                if (ok) {
                    configStack.add(config);
                    call = new TimedCall(config);
                }
            }

            timers.push(call);
            return call;
        }

        public void pop() {
            // The empty check keeps an exit with no matching enter from failing.
            if (!timers.isEmpty()) {
                TimedCall call = timers.pop();
                if (call != null) {
                    call.stop();
                    // Removing the configuration lets later calls on this thread be timed again.
                    configStack.remove(call.config);
                }
            }
        }
    }

    /**
     * Maps each intercepted method to its slot, and also serves as the lock for both configure
     * methods.
     */
    private static final Map<InterceptionMethod, MethodSlot> methodSlots = new HashMap<InterceptionMethod, MethodSlot>();
    /**
     * The configure methods replace this map as a whole rather than changing it in place.
     */
    private static DescriptorCollector<ComplexityConfiguration> activeConfigs = new HashKeyValueMap<ComplexityConfiguration>();
    private static volatile boolean recording;
    /**
     * consumeDataPending clears dataPending; dataReady is set at the same moment.
     */
    private static volatile boolean dataPending;
    private static volatile boolean dataReady;

    private static ThreadLocal<ThreadState> threadState = RuntimeSupportHolder.getInstance().newCarrierThreadLocal(
            new ThreadLocalFactory.ThreadLocalInitializer() {
                public Object initialValue() {
                    return createState();
                }

                public ThreadState createState() {
                    return new ThreadState();
                }
            });

    public static void enter(int checksum, Class<?> activeClass, Object scriptLookupObject, Object designator,
                             Object inst,
                             Object arg0, Object arg1, Object arg2, Object arg3) {
        ThreadState threadState = ComplexityTracker.threadState.get();
        ComplexityConfiguration config = null;
        try {
            if (!recording) {
                return;
            }
            // The checksum argument is the lookup key and must equal an id registered by configure
            // or configureFromBundles.
            config = activeConfigs.get(checksum);
        } finally {
            // The push runs in finally so that a call made while not recording, or with no
            // configuration for the id, still leaves an entry for exit to pop.
            TimedCall timedCall = threadState.push(config);
            if (timedCall != null) {
                ScriptLookup scriptLookup = (ScriptLookup) scriptLookupObject;
                // The script runs before the timer starts, so its own cost is not part of the
                // measured time.
                long startValue = config.enter(activeClass, scriptLookup, designator, inst, arg0, arg1, arg2, arg3);
                timedCall.start(startValue);
            }
        }
    }

    public static void enter(int checksum, Class<?> activeClass, Object scriptLookupObject, Object designator,
                             Object[] args) {
        ThreadState threadState = ComplexityTracker.threadState.get();
        ComplexityConfiguration config = null;
        try {
            if (!recording) {
                return;
            }
            config = activeConfigs.get(checksum);
        } finally {
            TimedCall timedCall = threadState.push(config);
            if (timedCall != null) {
                ScriptLookup scriptLookup = (ScriptLookup) scriptLookupObject;
                // Same steps as the fixed-argument overload, with the arguments passed as an
                // array.
                long startValue = config.enter(activeClass, scriptLookup, designator, args);
                timedCall.start(startValue);
            }
        }
    }

    public static void exit() {
        ComplexityTracker.threadState.get().pop();
    }

    public static void configure(XMLElement element, int[] ids) throws IOException {
        synchronized (methodSlots) {
            // Clearing the slots restarts sequence numbers at 0 for the new configuration.
            methodSlots.clear();
            DescriptorCollector<ComplexityConfiguration> newConfigs = new HashKeyValueMap<ComplexityConfiguration>();

            if (ids != null && element != null) {
                List<XMLElement> enabledChildren = collectEnabledElements(element);
                // Enabled children are matched to ids by position, so a count mismatch leaves no
                // configurations at all and no method is timed.
                if (enabledChildren.size() == ids.length) {
                    for (int i = 0; i < ids.length; i++) {
                        XMLElement child = enabledChildren.get(i);
                        String className = child.getStringAttribute("className", "");
                        String methodName = child.getStringAttribute("methodName", "");
                        String signature = child.getStringAttribute("signature", "");
                        int id = ids[i];

                        XMLElement ec = ConfigKeys.getChildElement(child, "script");
                        if (ec == null) {
                            continue;
                        }

                        String javaClassName = ec.getStringAttribute("compiledClassName");
                        // Children without a compiled script class name, or with an id of zero or
                        // less, are skipped and get no slot.
                        if (javaClassName == null || javaClassName.length() == 0 || id <= 0) {
                            continue;
                        }

                        // The sequence is the number of slots already present, so 0, 1, 2 in
                        // insertion order; the configuration receives this sequence, while
                        // activeConfigs is keyed by the id.
                        MethodSlot slot = new MethodSlot(id, methodSlots.size());
                        methodSlots.put(new InterceptionMethod(className, methodName, signature), slot);
                        newConfigs.put(id,
                                new ComplexityConfiguration(javaClassName, slot.sequence, className, methodName, signature));
                    }
                }
            }

            activeConfigs = newConfigs;
        }
    }

    public static void configureFromBundles(Collection<ComplexityDataFile.MethodConfigFile> bundles) throws IOException {
        synchronized (methodSlots) {
            DescriptorCollector<ComplexityConfiguration> newConfigs = new HashKeyValueMap<ComplexityConfiguration>();
            Set<String> retransformClassNames = new HashSet<String>();

            for (ComplexityDataFile.MethodConfigFile bundle : bundles) {
                InterceptionMethod method = new InterceptionMethod(bundle.getClassName(), bundle.getMethodName(),
                        bundle.getSignature());
                // Existing slots are reused, so methods already intercepted are not registered or
                // retransformed again; this method never removes slots.
                MethodSlot slot = methodSlots.get(method);

                if (slot == null) {
                    // register the interception with the agent
                    int id = ProbeHandler.addComplexityInterception(bundle.getClassName(), bundle.getMethodName(),
                            bundle.getSignature());
                    // A negative id from the probe handler leaves the method with no slot and no
                    // configuration.
                    if (id >= 0) {
                        slot = new MethodSlot(id, methodSlots.size());
                        retransformClassNames.add(bundle.getClassName());
                        methodSlots.put(method, slot);
                    }
                }

                if (slot != null) {
                    newConfigs.put(slot.scriptId,
                            new ComplexityConfiguration(bundle.getName(), slot.sequence, bundle.getClassName(),
                                    bundle.getMethodName(), bundle.getSignature()));
                }
            }

            // Configurations missing from the bundles are dropped, although their slots and
            // interceptions remain.
            activeConfigs = newConfigs;

            if (!retransformClassNames.isEmpty()) {
                // Only classes that gained a new interception in this call are retransformed, each
                // name once because of the set.
                Agent.retransformClasses(retransformClassNames.toArray(new String[0]));
            }
        }
    }

    protected static List<XMLElement> collectEnabledElements(XMLElement element) {
        Vector<?> children = element.getChildren();
        List<XMLElement> enabledChildren = new ArrayList<XMLElement>();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            // A child without an enabled attribute counts as enabled.
            if (child.getBooleanAttribute("enabled", true)) {
                enabledChildren.add(child);
            }
        }
        return enabledChildren;
    }

    public synchronized static void setRecording(boolean rec) {
        try {
            boolean oldRec = recording;
            recording = rec;
            // Data is collected only on the change from recording to not recording, so calling
            // with false twice collects once.
            if (!rec && oldRec) {
                List<ComplexityMethodData> complexityData = new ArrayList<ComplexityMethodData>();
                for (ComplexityConfiguration config : activeConfigs.values()) {
                    // collect also empties each configuration's samples, so the next recording
                    // starts from nothing.
                    complexityData.add(config.collect());
                }
                ProbeHandler.getJavaCollector().complexityData = complexityData;
                dataPending = true;
                dataReady = true;
            }
        } catch (Throwable ex) {
            // Any failure is printed and swallowed; recording has already been updated by then.
            ex.printStackTrace();
        }
    }

    public static boolean isRecording() {
        return recording;
    }

    public synchronized static boolean consumeDataPending() {
        // Reports whether new data was published since the last call and resets the flag.
        boolean ok = dataPending;
        dataPending = false;
        return ok;
    }

    public static boolean isDataReady() {
        return dataReady;
    }

    /**
     * scriptId is the interception id used as the lookup key in enter; sequence is the slot's
     * registration order.
     */
    public static class MethodSlot {
        public final int scriptId;
        public final int sequence;

        public MethodSlot(int scriptId, int sequence) {
            this.scriptId = scriptId;
            this.sequence = sequence;
        }
    }
}
