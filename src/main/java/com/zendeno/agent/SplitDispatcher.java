/*
 * Maps probe ids to split configurations. On each split enter, it runs the configured script to
 * obtain a method name, turns that name into a method id, and records a special-method enter on
 * the calling thread; exit undoes the most recent enter. Per-thread state keeps recently pushed
 * ids so exit can pop them in reverse order. configure rebuilds the whole id-to-configuration map
 * from XML and installs it with one assignment. setEnabled switches dispatch together with servlet
 * capture and split recording.
 */
package com.zendeno.agent;

import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.Buffer;
import com.zendeno.agent.util.collections.FixedBuffer;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SplitDispatcher {

    /**
     * Supplied by the instrumented call site as a plain Object and cast here. Its int parameter
     * receives the configuration's slot, not the probe id.
     */
    public static interface ScriptLookup {
        SplitScript findScript(String scriptClass, int probeId);
    }

    /**
     * Read once when the class loads. When true, Throwables from scripts are printed instead of
     * being dropped silently.
     */
    private static final boolean DEBUG = Boolean.getBoolean("zendeno.debugSplit");

    /**
     * configure builds a fresh map and assigns it here in one step, so enter looks ids up in
     * either the old map or the new one.
     */
    public static DescriptorCollector<SplitConfiguration> configurations = new HashKeyValueMap<>();
    /**
     * Each thread gets its own SplitState from the factory chosen by RuntimeSupportHolder, with
     * initialValue delegating to create.
     */
    private static ThreadLocal<SplitState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public SplitState create() {
            return new SplitState();
        }

        @Override
        public Object initialValue() {
            return create();
        }
    });

    /**
     * enter checks this before any lookup. While it is false, enter still pushes 0 so the
     * following exit stays matched.
     */
    public static boolean enabled;

    private static class SplitState {

        private final Buffer recentValues;
        private final ZendeNoThreadManager threadManager;

        public SplitState() {
            // Capacity of three entries, one for each nested split currently open on this thread.
            recentValues = new FixedBuffer(3);
            threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        }

        public void onEnter(long id, int position) {
            // A zero id means no script ran or the script returned no name, so no method is
            // entered. The 0 is still pushed so the next exit pops the right entry.
            if (id != 0L) {
                threadManager.enterSpecialMethod(id, position, true, false);
            }
            recentValues.push(id);
        }

        public void onExit() {
            // Pops the id pushed by the matching enter. A 0 means that enter recorded nothing, so
            // there is nothing to exit.
            long id = recentValues.pop(0L);
            if (id != 0L) {
                threadManager.exitInterceptionMethod(id, null);
            }
        }
    }

    public static void enter(
        int probeId, Class originatingClass, Object scriptLookup, Object intf,
        Object arg0, Object arg1, Object arg2, Object arg3, Object arg4
    ) {
        long methodId = 0L;
        int position = 0;
        // Fetched before the try so the finally block always has state to push into.
        SplitState splitState = threadState.get();
        try {
            if (enabled) {
                SplitConfiguration config = configurations.get(probeId);
                if (config != null) {
                    position = config.position;
                    // SplitConfiguration swallows script failures, so methodId stays 0 unless the
                    // script returned a method name.
                    methodId = config.enterWithArgs(originatingClass, (ScriptLookup) scriptLookup, intf, arg0, arg1, arg2, arg3, arg4);
                }
            }
        } finally {
            // Runs in finally so the push happens even if the lookup or the cast throws, keeping
            // enters and exits matched.
            splitState.onEnter(methodId, position);
        }
    }

    public static void enter(
        int probeId, Class originatingClass, Object scriptLookup, Object intf, Object[] args
    ) {
        long methodId = 0L;
        int position = 0;
        SplitState splitState = threadState.get();
        try {
            if (enabled) {
                SplitConfiguration config = configurations.get(probeId);
                if (config != null) {
                    position = config.position;
                    // Same flow as the five-argument enter, except the whole array is handed to
                    // the script.
                    methodId = config.enterWithArray(originatingClass, (ScriptLookup) scriptLookup, intf, args);
                }
            }
        } finally {
            splitState.onEnter(methodId, position);
        }
    }

    public static void exit() {
        threadState.get().onExit();
    }

    /**
     * ids lines up by index with the enabled children of configuration. If either is null or their
     * counts differ, the new map stays empty and every probe id is ignored afterwards.
     */
    public static void configure(XMLElement configuration, int[] ids) throws IOException {
        DescriptorCollector<SplitConfiguration> replacement = new HashKeyValueMap<>();
        if (ids != null) {
            if (configuration != null) {
                List<XMLElement> enabledChildren = getEnabledChildren(configuration);
                if (enabledChildren.size() == ids.length) {
                    for (int i = 0; i < ids.length; i++) {
                        int id = ids[i];
                        boolean reentrant = false;
                        // A negative id marks a reentrant split. For example, -7 is stored under
                        // key 7 with reentrant set to true.
                        if (id < 0) {
                            id = -id;
                            reentrant = true;
                        }
                        XMLElement splitElement = enabledChildren.get(i);
                        XMLElement scriptElement = ConfigKeys.getChildElement(splitElement, "script");
                        if (scriptElement != null) {
                            String scriptClass = scriptElement.getStringAttribute("compiledClassName");
                            if (scriptClass != null && scriptClass.length() > 0) {
                                // Zero ids are skipped, as are children without a script element
                                // or without a non-empty compiledClassName.
                                if (id > 0) {
                                    // slot is whatever replacement.nextIndex() returns at
                                    // insertion. position is the index among enabled children, so
                                    // the third enabled child gets position 2.
                                    replacement.put(id, new SplitConfiguration(scriptClass, replacement.nextIndex(), reentrant, i));
                                }
                            }
                        }
                    }
                }
            }
        }
        // This single assignment installs the new map. An enter already running keeps using the
        // map it read.
        configurations = replacement;
    }

    protected static List<XMLElement> getEnabledChildren(XMLElement splitConfiguration) {
        Vector<XMLElement> children = splitConfiguration.getChildren();
        List<XMLElement> result = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = children.get(i);
            // A child without an enabled attribute counts as enabled.
            if (child.getBooleanAttribute("enabled", true)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * One flag drives dispatch here, servlet capture and split recording together.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        ServletProbe.setCapturing(value);
        com.zendeno.agent.probe.split.SplitRecording.setEnabled(value);
    }

    /**
     * Settings for one probe id: the script class name and lookup slot used to find the script,
     * the reentrant flag used for the method-id lookup, and the position passed to the thread
     * manager on enter.
     */
    private static class SplitConfiguration {
        private final String scriptName;
        private final int slot;
        private final boolean reentrant;
        public final int position;

        public SplitConfiguration(String scriptName, int slot, boolean reentrant, int position) {
            this.scriptName = scriptName;
            this.slot = slot;
            this.reentrant = reentrant;
            this.position = position;
        }

        public long enterWithArray(Class originatingClass, ScriptLookup scriptLookup, Object intf, Object[] args) {
            String methodName = null;
            // The script is looked up on every enter. A null result leaves methodName null, so the
            // returned id is 0.
            SplitScript script = scriptLookup.findScript(scriptName, slot);
            if (script != null) {
                try {
                    methodName = script.enter(GlobalScriptContext.getInstance(), originatingClass, intf, args);
                } catch (Throwable t) {
                    // The Throwable is dropped, and printed only when DEBUG is set. methodName
                    // stays null, so this enter records nothing.
                    if (DEBUG) {
                        t.printStackTrace();
                    }
                }
            }
            return lookupMethodId(methodName);
        }

        public long enterWithArgs(
            Class originatingClass, ScriptLookup scriptLookup, Object intf, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4
        ) {
            String methodName = null;
            SplitScript script = scriptLookup.findScript(scriptName, slot);
            if (script != null) {
                try {
                    methodName = script.enter(GlobalScriptContext.getInstance(), originatingClass, intf, arg0, arg1, arg2, arg3, arg4);
                } catch (Throwable t) {
                    if (DEBUG) {
                        t.printStackTrace();
                    }
                }
            }
            return lookupMethodId(methodName);
        }

        private long lookupMethodId(String methodName) {
            if (methodName != null) {
                // ProbeHandler turns the name and reentrant flag into a long id. A null name skips
                // the lookup and gives 0, which SplitState treats as nothing entered.
                return ProbeHandler.getSplitMethodId(methodName, reentrant);
            } else {
                return 0L;
            }
        }

        @Override
        public String toString() {
            return "SplitConfiguration{" +
                    "scriptName='" + scriptName + '\'' +
                    '}';
        }
    }
}
