/*
 * Builds script-driven probes from XML configuration elements and registers them with a single
 * static dispatcher. For each config element, loadAll runs the private constructor, which walks
 * the enabled "method" children, resolves each one to a method descriptor and adds a
 * ScriptProbeListener for it to a shared map. Metadata and a probe id are registered only when the
 * first method resolves. After every config is processed, the map replaces the dispatcher's
 * listeners in one step. Every listener made by one loader shares that loader's per-thread
 * CallState, which is how nested calls of that probe are detected.
 */
package com.zendeno.agent.probe.scripting;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.MethodInvocationCounts;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeIdRegistry;
import com.zendeno.agent.probe.ProbeManager;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.custom.ProbeBase;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.IntHolder;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.IOException;
import java.util.Vector;

public class XmlProbeLoader extends BaseProbe {
    /**
     * One dispatcher for all loaded probes; loadAll replaces its whole listener map on each call.
     */
    public static final MethodProbe dispatcher = new MethodProbe();

    private XmlProbeLoader(DescriptorCollector<ProbeListener[]> listeners, IntHolder counter, XMLElement element) throws IOException {
        String name = element.getStringAttribute("name", "Unknown");
        String description = element.getStringAttribute("description", "[No description set]");
        boolean annotate = element.getBooleanAttribute("annotatePayloads", false);

        int probeDescriptor = 0;
        int bufferId = 0;

        Vector children = element.getChildren();

        for (int i = 0; i < children.size(); i++) {
            XMLElement xmlMethod = (XMLElement) children.get(i);

            if (!xmlMethod.getName().equalsIgnoreCase("method"))
                continue;

            if (!xmlMethod.getBooleanAttribute("enabled", true))
                continue;

            // Resolves the name of the script to run; that script later computes each event's
            // payload.
            String scriptName = ConfigKeys.getCompiledClassName(xmlMethod, "script");
            int methodDescriptor = MethodInvocationCounts.getCount(new MethodIdentifier(xmlMethod));

            // A descriptor of 0 skips the method, so it gets no listener and does not cause
            // registration.
            if (methodDescriptor == 0)
                continue;

            // Registration happens lazily, on the first usable method, so a config in which no
            // method resolves registers no metadata and adds no probe context.
            if (probeDescriptor == 0) {
                probeDescriptor = registerMetaData(name, description);

                // A flag is allocated only for probes that do not annotate payloads; otherwise
                // bufferId stays 0 and listeners get 0 as flags.
                if (annotate == false && bufferId == 0) {
                    bufferId = ProbeIdRegistry.allocateFlag(probeDescriptor);
                }
            }

            MethodProbe.addListener(listeners,
                    methodDescriptor,
                    new ScriptProbeListener(threadState, scriptName, counter.value++, contextImpl, probeDescriptor, bufferId, annotate));
        }

        // The probe context is added to the collector only when at least one listener was created.
        if (probeDescriptor != 0) {
            ProbeHandler.getJavaCollector().addProbeContext(contextImpl);

            contextImpl.getEventWriter().setProbeName(contextImpl.getTargetName());
        }
    }

    private int registerMetaData(String name, String payloadName) {
        // The description parameter goes to description() only when it is not blank; for example "
        // " trims to length 0 and is skipped. When the attribute is missing, the constructor's
        // default text is used.
        metaData = (MetaDataImpl) (ProbeMetaData.create(name));

        metaData.telemetry(true);
        metaData.events(true);
        metaData.payload(true);
        metaData.controlObjectView(false);
        metaData.payloadName(name);

        if (payloadName.trim().length() > 0) {
            metaData.description(payloadName);
        }

        // One array backs both the count and the average-duration telemetry, so the two read the
        // same counter.
        final int[] countRef = new int[1];

        metaData.customTypeNames("Event");

        metaData.addCountTelemetry("Events", countRef, "", false);
        metaData.addAverageDurationTelemetry("Average Duration", countRef, "", false);

        final int probeDescriptor = ProbeManager.allocateProbeId();

        ProbeContext2 context = new ProbeContext2(ProbeManager.nextScriptName(), EventKey.class, this, probeDescriptor);

        context.getEventWriter().setScript(true);

        return probeDescriptor;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

    /**
     * Listeners for all configs are gathered in a fresh map and installed only at the end, so the
     * dispatcher never shows a half-loaded set.
     */
    public static void loadAll(Vector configNodes) throws IOException {
        IntHolder counter = new IntHolder();
        DescriptorCollector<ProbeListener[]> listeners = new HashKeyValueMap();

        for (int i = 0; i < configNodes.size(); i++) {
            XMLElement config = (XMLElement) configNodes.get(i);

            try {
                new XmlProbeLoader(listeners, counter, config);
            } catch (IOException ioe) {
                // A failing config is printed and skipped, and the rest still load.
                ioe.printStackTrace();
            }
        }

        dispatcher.replaceListeners(listeners);
    }

    /**
     * Returns null for a null or empty name, and also when loading throws; the failure is written
     * to the trigger log.
     */
    public static Script loadScript(String scriptName, ClassLoader loader) {
        if (scriptName == null || scriptName.length() == 0)
            return null;

        try {
            return SessionLoader.loadScript(scriptName, loader);
        } catch (Throwable t) {
            TriggerLog.out.println("Could not load script " + scriptName);
            t.printStackTrace(TriggerLog.out);
        }

        return null;
    }

    /**
     * Per-thread state of the intercepted calls: nesting depth and the pending event.
     */
    public static class CallState {
        public ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        public ProbeBase pendingCall;

        protected int depth;
        private int savedDepth;

        /**
         * @return <code>true</code> if this is the outermost call on this thread.
         */
        public boolean enter() {
            // True only when the depth was 0 before this call; the depth grows on every call, so
            // nested calls return false.
            return depth++ == 0;
        }

        /**
         * @return the pending call if this exit returns to the depth at which it was set, else <code>null</code>.
         */
        public ProbeBase exit() {
            // The depth guard keeps unmatched exits from driving the depth below zero.
            if (depth > 0) {
                // Example: an outer enter takes the depth to 1 and setPending saves 0; a nested
                // enter and exit go 1 to 2 to 1 and return null; the outer exit goes to 0,
                // matches, and returns the pending call and clears it.
                if (--depth == savedDepth) {
                    ProbeBase call = pendingCall;

                    pendingCall = null;

                    return call;
                }
            }

            return null;
        }

        public void setPending(ProbeBase probe) {
            pendingCall = probe;
            // Saves the depth from before the matching enter, so this must be called after enter()
            // on the same call.
            savedDepth = depth - 1;
        }
    }

    /**
     * Field initializers run before the constructor body, so this thread-local is already set when
     * the constructor hands it to listeners.
     */
    private ThreadLocal<CallState> threadState = RuntimeSupportHolder.getInstance().newCarrierThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public CallState create() {
            return new CallState();
        }

        public Object initialValue() {
            return this.create();
        }
    });
}
