/*
 * Records calls to JNDI naming and directory operations as timed payloads, events and a query
 * count. getInterceptionMethods lists which Context and DirContext methods to intercept and which
 * of their arguments to hand over. On entry, logName or logNameFilter opens per-thread state held
 * in a ThreadPayloadLocal and, while the context is recording, attaches a JndiPayloadInfo
 * describing the name and filter. On exit, endProbe calls finishPayload, which leaves that state
 * and emits whatever payload it returns. cleanup pops the thread's payload through resetState.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.classloading.ThreadPayloadLocal;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class JndiProbe extends InterceptorProbeBase {
    /**
     * Class names use the JVM's internal slash-separated form, which is the same form the
     * definitions below use.
     */
    private static final String CONTEXT_CLASS_NAME = "javax/naming/Context";
    private static final String DIR_CONTEXT_CLASS_NAME = "javax/naming/directory/DirContext";
    private static final int DEFAULT_FLAGS = 0;
    /**
     * Per-thread state shared by the entry methods and finishPayload. startPayload stores the
     * payload in it and finishPayload takes it back out with leave(), so each thread only sees its
     * own open call.
     */
    private ThreadPayloadLocal state = new ThreadPayloadLocal();

    public JndiProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // One flag value is used for every definition below and is widened to long at each
        // constructor call. Changing it here changes the handling of all 46 intercepted overloads
        // at once.
        int flags = 0x2140;
        // argument indices passed to the handler: the name only, or the name and the search filter
        int[] nameArgument = { 0 };
        // For the search overloads, index 1 is the Attributes matching set or the String filter,
        // depending on the overload. In either case it reaches the handler as the second argument.
        int[] nameAndFilterArguments = { 0, 1 };
        // Each naming operation is listed twice, once for the Name overload and once for the
        // String overload, and each getAttributes and modifyAttributes shape appears in both
        // forms. All non-search methods target "action" with only argument 0, so rename reports
        // just its old name. The eight search overloads target "search" with arguments 0 and 1. A
        // new overload must be added in both Name and String forms, or calls made through the
        // missing form go unrecorded.
        return new InterceptionDefinition[] { new InterceptionDefinition("javax/naming/Context", "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "unbind", "(Ljavax/naming/Name;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "unbind", "(Ljava/lang/String;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "rename", "(Ljava/lang/String;Ljava/lang/String;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "destroySubcontext", "(Ljavax/naming/Name;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "destroySubcontext", "(Ljava/lang/String;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/Context", "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", (long) flags).setTargetMethodName("action").setEnterParameterIndices(nameArgument), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments), new InterceptionDefinition("javax/naming/directory/DirContext", "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", (long) flags).setTargetMethodName("search").setEnterParameterIndices(nameAndFilterArguments) };
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Enables payload, event and telemetry collection under the probe name "JNDI" before the
        // probe-specific telemetry is added.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JNDI").payload(true).events(true).telemetry(true);
        // Registers a count telemetry called "Queries" with the short key "qu" and the index array
        // {0}.
        metaData.addCountTelemetry("Queries", new int[] {
            0 }, "qu", true);
        // Gives the custom events created in finishPayload the type name "Query".
        metaData.customTypeNames("Query");
        return metaData;
    }

    /**
     * Entry handler for calls where only the target name matters. The name may be a
     * javax.naming.Name or a String and is turned into text only while the context is recording.
     */
    public void logName(Object name) {
        // When not recording, the thread state is still entered so that the later leave() in
        // finishPayload stays balanced, but no message string is built.
        if (this.contextImpl.isRecording()) {
            startPayload("[NAME] " + safeToString(name));
        } else {
            ((ThreadPayloadLocal.ThreadState) this.state.get()).enter();
        }
    }

    /**
     * Exit handler: closes the thread's current call and, when leave() hands back a payload, times
     * it, records it and emits it as a custom event. Nothing is emitted for calls that entered
     * without a payload.
     */
    public void finishPayload() {
        ThreadPayloadLocal.ThreadState threadState = (ThreadPayloadLocal.ThreadState) this.state.get();
        // A thread that has no state yet makes this a no-op instead of failing.
        if (threadState != null) {
            BasePayloadInfo payload = threadState.leave();
            if (payload != null) {
                // Time is computed before recording so that the recorded payload and the event
                // created from it carry the same duration.
                payload.calculateTime(this.contextImpl);
                this.contextImpl.recordPayload(threadState.manager, (PayloadInfo) payload);
                // The event is built from the same payload object that was just recorded, with 0
                // and null as its remaining arguments.
                this.contextImpl.addEvent(this.contextImpl.createCustomEvent(payload, 0, null));
            }
        }
    }

    /**
     * Discards the thread's current payload through popPayload without recording it.
     */
    public void resetState() {
        this.state.popPayload();
    }

    /**
     * Entry handler for search calls. For example, a name of "ou=people" and a filter of "(uid=a)"
     * give the message "[NAME] ou=people [FILTER](uid=a)", with no space after the filter tag.
     */
    public void logNameFilter(Object name, Object filter) {
        if (this.contextImpl.isRecording()) {
            startPayload("[NAME] " + safeToString(name) + " [FILTER]" + safeToString(filter));
        } else {
            ((ThreadPayloadLocal.ThreadState) this.state.get()).enter();
        }
    }

    /**
     * Exit entry point that delegates directly to finishPayload.
     */
    public void endProbe() {
        finishPayload();
    }

    /**
     * Cleanup entry point that delegates directly to resetState.
     */
    public void cleanup() {
        resetState();
    }

    /**
     * Shared by both entry handlers once recording is known to be on. This method opens the thread
     * state and may attach a new payload carrying the message.
     */
    private void startPayload(String message) {
        ThreadPayloadLocal.ThreadState threadState = (ThreadPayloadLocal.ThreadState) this.state.get();
        // A new payload is built only when enter() returns true. Otherwise no new payload replaces
        // threadState.payload, and the state has still been entered for the matching leave().
        if (threadState.enter()) {
            JndiPayloadInfo payload = new JndiPayloadInfo(this.contextImpl, message);
            // Timing and id are filled in at entry, before the intercepted call runs, and
            // finishPayload later computes the time on this same object.
            ProbeHandler.fillTimingAndId(this.contextImpl, payload);
            // Storing the payload in the thread state is what lets finishPayload's leave() return
            // it later on the same thread.
            threadState.payload = payload;
        }
    }

    /**
     * Turns a name or filter into text without ever throwing. Null gives "<null>", and any
     * Throwable from toString gives a fixed placeholder, so a faulty argument object cannot break
     * the intercepted JNDI call.
     */
    private String safeToString(Object object) {
        try {
            return object == null ? "<null>" : object.toString();
        } catch (Throwable unused) {
            return "<exception in toString>";
        }
    }

    /**
     * Payload subtype created only by startPayload. It passes the probe context and the message to
     * BasePayloadInfo and overrides only the type code.
     */
    private static class JndiPayloadInfo extends BasePayloadInfo {
        public JndiPayloadInfo(ProbeContext2 probeContext2, String str) {
            super(probeContext2, str);
        }

        /**
         * Every payload created by this probe reports the fixed type -3.
         */
        @Override
        public int getType() {
            return -3;
        }
    }
}
