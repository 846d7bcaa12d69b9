/*
 * Carries call-site identity across WebLogic and JBoss/WildFly remote calls so the receiving side
 * can link its work to the sending call site. On the sending side the current call site is stored
 * in per-thread RemoteState and written out under remoteKey, either through a RemoteSink or into a
 * header map obtained via RemoteCodec. On the receiving side the value is parsed back into a
 * RemoteCallSite and an interception method is entered, with its id kept in RemoteState. The
 * matching end methods take and clear these stored ids, so each enter must be followed by its end
 * on the same thread before the next one.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Collection;
import java.util.Map;

public class RemoteProbe extends RecordingProbe {
    private static final String REMOTE_CS_KEY = "__ejt.rcs";
    public static final String PROFILE_CS_KEY = "__ejt.pcs";
    private ThreadLocal<RemoteState> state;
    /**
     * Header key for map-based transports and value prefix for collection-based ones.
     */
    private final String remoteKey;

    /**
     * Probes built with a custom key pass false to the superclass; the no-argument form passes
     * true and uses the default key.
     */
    public RemoteProbe(String key) {
        super(false);
        this.remoteKey = key;
    }

    public RemoteProbe() {
        super(true);
        this.remoteKey = REMOTE_CS_KEY;
    }

    private RemoteState currentState() {
        return state.get();
    }

    /**
     * Per-thread slot for one outgoing call site (siteId and methodId, 0 meaning none) and one
     * incoming interception id; suppressed is checked only by enterCallSite.
     */
    private static class RemoteState {
        public int siteId;
        public long methodId;
        public long interceptorId;
        private boolean suppressed;

        /**
         * Returns the site id and clears both site fields, so a second end call sees 0 and does
         * nothing.
         */
        public int takeSiteId() {
            int id = this.siteId;
            this.siteId = 0;
            this.methodId = 0;
            return id;
        }

        /**
         * Returns and clears the interception id, making repeated end calls harmless.
         */
        public long takeInterceptorId() {
            long id = this.interceptorId;
            this.interceptorId = 0;
            return id;
        }

        /**
         * A null call site clears the slot.
         */
        public void setSite(CallSite callSite) {
            if (callSite == null) {
                this.siteId = 0;
                this.methodId = 0;
            } else {
                this.siteId = callSite.getId();
                this.methodId = callSite.getMethodId();
            }
        }
    }

    {
        // The instance initializer runs in both constructors, so state is never null once
        // construction finishes.
        state = RuntimeSupportHolder.getInstance().newCarrierThreadLocal(
                new ThreadLocalFactory.ThreadLocalInitializer<RemoteState>() {
                    public RemoteState create() {
                        return new RemoteState();
                    }

                    public RemoteState initialValue() {
                        return create();
                    }
                }
        );
    }

    /**
     * Only stops enterCallSite from recording new sites; the EJB header paths ignore this flag.
     */
    public void pauseRemoteTracking() {
        currentState().suppressed = true;
    }

    public void resumeRemoteTracking() {
        currentState().suppressed = false;
    }

    /**
     * Hands the current outgoing site to the sink, which attaches it to target under remoteKey;
     * nothing happens without a site or target.
     */
    public void propagateRemoteIds(RemoteSink sink, Object target) {
        if (!isRemoteTracking()) return;
        RemoteState remoteState = currentState();
        int siteId = remoteState.siteId;
        if (siteId == 0 || target == null) return;
        sink.recordRemoteSite(target, siteId, remoteState.methodId, this.remoteKey);
    }

    /**
     * Scans a collection argument for the first string starting with remoteKey and parses the
     * rest, for example an element equal to remoteKey followed by the encoded id; any other
     * argument type yields null.
     */
    private RemoteCallSite extractRemoteId(RemoteSink sink, Object invocationContext) {
        Object remoteId = sink.getRemoteArgument(invocationContext);
        if (remoteId instanceof Collection) {
            for (Object element : (Collection) remoteId) {
                if (element instanceof String) {
                    String remoteIdString = (String) element;
                    if (remoteIdString.startsWith(this.remoteKey)) {
                        return RemoteCallSite.fromRemoteString(remoteIdString.substring(this.remoteKey.length()));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the new interception id, replacing any id still held on this thread.
     */
    public void enterRemoteInterception(RemoteSink sink, Object invocationContext) {
        if (!isRemoteTracking() || invocationContext == null) return;
        RemoteCallSite callSite = extractRemoteId(sink, invocationContext);
        if (callSite != null) {
            RemoteState	remoteState	= currentState();
            remoteState.interceptorId = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(callSite, 5, false);
        }
    }

    public void endInterceptedRemoteCall() {
        endInterception();
    }

    /**
     * Treats only the last argument as a possible header map.
     */
    public void readRemoteArgs(Object[] args) {
        if (!isRemoteTracking() || args == null || args.length <= 0) return;
        Object mapObj = args[args.length - 1];
        if (mapObj instanceof Map) {
            readRemoteHeaders((Map) mapObj);
        }
    }

    /**
     * Parses the remoteKey header and enters an interception for it, but skips the whole step
     * while this thread holds an outgoing site, and also when the value is not a string or cannot
     * be parsed.
     */
    private void readRemoteHeaders(Map headers) {
        Object remoteIdObj = headers.get(this.remoteKey);
        if (!(remoteIdObj instanceof String)) return;
        String remoteIdString = (String) remoteIdObj;
        RemoteCallSite callSite = RemoteCallSite.fromRemoteString(remoteIdString);
        RemoteState remoteState = currentState();
        if (callSite == null || remoteState.siteId != 0) return;
        remoteState.interceptorId = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(callSite, 5, false);
    }

    public void endRemoteMethodCall() {
        endInterception();
    }

    public void enterCallSite(String methodName, Class targetClass) {
        if (!isRemoteTrackingUpdatePossible()) return;
        RemoteState remoteState = currentState();
        if (remoteState.suppressed) return;
        // The thread manager's result replaces the stored site, and a null result clears it.
        remoteState.setSite(getInterceptorRecorder().getThreadManager().enterCallSite(targetClass.getName(), methodName, false));
    }

    public void endCallSiteAfterSend() {
        endCallSite();
    }

    public void enterEjbRemotingCall(RemoteCodec codec, Object args) {
        if (!isRemoteTrackingUpdatePossible()) return;
        RemoteState remoteState	= currentState();
        // A null header map makes injectRemoteHeaders return without entering a call site.
        Map headers = codec.readHeaders(args);
        injectRemoteHeaders("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", remoteState, headers);
    }

    /**
     * Enters a call site under the given class name and processInvocation, then writes its encoded
     * id into the headers only if the site id is non-zero.
     */
    private void injectRemoteHeaders(String targetClassName, RemoteState remoteState, Map headers) {
        if (headers == null) return;
        remoteState.setSite(getInterceptorRecorder().getThreadManager().enterCallSite(targetClassName, "processInvocation", false));
        if (remoteState.siteId != 0) {
            headers.put(this.remoteKey, CallSite.getRemoteString(remoteState.siteId, remoteState.methodId));
        }
    }

    public void endCallSiteAfterReceive() {
        endCallSite();
    }

    /**
     * Accepts the unwrapped payload only when it is a map.
     */
    public void readHeadersFromCodec(RemoteCodec codec, Object args) {
        if (!isRemoteTracking() || args == null) return;
        Object payload = codec.unwrapPayload(args);
        if (payload instanceof Map) {
            readRemoteHeaders((Map) payload);
        }
    }

    public void endRemoteInvocation() {
        endInterception();
    }

    public void enterEjbProtocolCall(RemoteCodec codec, Object args) {
        if (!isRemoteTrackingUpdatePossible() || args == null) return;
        RemoteState remoteState	= currentState();
        Map headers = codec.toHeaderMap(args);
        injectRemoteHeaders("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", remoteState, headers);
    }

    public void endCallSiteAfterEjb() {
        endCallSite();
    }

    /**
     * Exits the interception only if an id was stored, so an end without a successful enter is a
     * no-op.
     */
    private void endInterception() {
        RemoteState	remoteState	= currentState();
        long interceptorId = remoteState.takeInterceptorId();
        if (interceptorId != 0) {
            getInterceptorRecorder().getThreadManager().exitInterceptionMethod(interceptorId, null);
        }
    }

    /**
     * Exits the call site only when a non-zero site was stored.
     */
    private void endCallSite() {
        RemoteState remoteState = currentState();
        int siteId = remoteState.takeSiteId();
        if (siteId != 0) {
            getInterceptorRecorder().getThreadManager().exitCallSite();
        }
    }

    /**
     * Hooks WebLogic message writing, outbound sends, server-side invoke and JNDI lookup, plus
     * JBoss/WildFly EJB client receivers and server handlers; several are limited by WebLogic or
     * WildFly filter categories and route to the named target methods.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[]{
            new InterceptionDefinition("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144L).setTargetMethodName("wlWriteMsgAbbrevs").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.WEBLOGIC),
            new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V", 4294983936L).setTargetMethodName("client_sendOneWay"),
            new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null, 4294983936L).setTargetMethodName("client_sendReceive"),
            new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null, 4294983936L).setTargetMethodName("client_sendAsync"),
            new InterceptionDefinition("weblogic/rmi/internal/BasicServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640L).setTargetMethodName("wlServer").setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.WEBLOGIC),
            new InterceptionDefinition("weblogic/rmi/internal/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640L).setTargetMethodName("wlServer").setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.WEBLOGIC),
            new InterceptionDefinition("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640L).setTargetMethodName("wlServer").setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.WEBLOGIC),
            new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640L).setTargetMethodName("wlLookup"),
            new InterceptionDefinition("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640L).setTargetMethodName("jbClient").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.WILDFLY),
            new InterceptionDefinition("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640L).setTargetMethodName("jbClient11").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.WILDFLY),
            new InterceptionDefinition("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler", "invokeMethod", null, 16640L).setTargetMethodName("jbServer").clearEnterParameterIndices(),
            new InterceptionDefinition("org.jboss.as.ejb3.remote.AssociationImpl", "invokeWithIdentity", "(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;", 16640L).setTargetMethodName("jbServer11").setEnterParameterIndices(new int[]{1}).setFilter(InterceptionCategory.WILDFLY)
        };
    }

    /**
     * Ways to get header data out of a transport argument: as a header map for writing, an
     * unwrapped payload for reading, or a header map read from the argument.
     */
    public static interface RemoteCodec {

        Map toHeaderMap(Object arg);

        Object unwrapPayload(Object arg);

        Map readHeaders(Object arg);
    }

    /**
     * Writes an outgoing site onto a transport argument and reads back the value where an incoming
     * site may be found.
     */
    public static interface RemoteSink {

        void recordRemoteSite(Object arg, int callSiteId, long methodId, String key);

        Object getRemoteArgument(Object arg);
    }
}
