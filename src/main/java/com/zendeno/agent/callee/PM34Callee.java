/*
 * Forwards hook points to the RemoteProbe kept in the static probe field, with the same copy, null
 * check and try-catch shape in every method. Most hooks form enter and exit pairs around one
 * intercepted call: the enter side passes arguments such as a codec or a sink with a message, and
 * the exit side takes nothing, so the probe must carry any per-call state from one to the other.
 * The three client send hooks share one exit call, endCallSiteAfterSend, and differ only in the
 * method name string given to enterCallSite. The catch blocks read the field again to reach
 * handleThrowable, and a rethrown Throwable reaches the instrumented caller.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.RemoteProbe;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM34Callee {

    /**
     * Null disables every hook here; each hook reads it again on every call.
     */
    public static RemoteProbe probe;

    public static void __ejt_i_enter_wlLookup() throws Throwable {
        // Local copy so the null test and the probe call use one instance.
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // wlLookup brackets its call with pauseRemoteTracking here and resumeRemoteTracking in
            // the exit hook.
            p.pauseRemoteTracking();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlLookup() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            p.resumeRemoteTracking();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbServer11(Object codec, Object message) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // codec is cast to RemoteProbe.RemoteCodec inside the try, so a mismatched argument
            // reaches handleThrowable as a ClassCastException; the message stays an Object.
            p.readHeadersFromCodec((RemoteProbe.RemoteCodec) codec, message);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbServer11() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Exit side of jbServer11.
            p.endRemoteInvocation();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbClient() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Exit side of jbClient, written before its enter hook; only the order in which the
            // instrumented code calls them matters.
            p.endCallSiteAfterReceive();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbClient(Object codec, Object message) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // jbClient and jbClient11 take the same codec and message arguments but call different
            // probe methods, enterEjbRemotingCall here and enterEjbProtocolCall there, with
            // separate end calls on exit.
            p.enterEjbRemotingCall((RemoteProbe.RemoteCodec) codec, message);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendOneWay() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // All three client send hooks end through this same probe call.
            p.endCallSiteAfterSend();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendOneWay(Class type) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // The literal string is the only thing that tells the probe which of the three send
            // hooks fired.
            p.enterCallSite("sendOneWay", type);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendReceive() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            p.endCallSiteAfterSend();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendReceive(Class type) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Same pattern with "sendReceive" as the name.
            p.enterCallSite("sendReceive", type);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbClient11() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            p.endCallSiteAfterEjb();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbClient11(Object codec, Object message) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Same RemoteCodec cast as the other codec hooks; endCallSiteAfterEjb is called in the
            // exit hook.
            p.enterEjbProtocolCall((RemoteProbe.RemoteCodec) codec, message);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendAsync() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            p.endCallSiteAfterSend();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendAsync(Class type) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Same pattern with "sendAsync" as the name.
            p.enterCallSite("sendAsync", type);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_wlServer(Object sink, Object message) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // sink is cast to RemoteProbe.RemoteSink; endInterceptedRemoteCall in the exit hook
            // closes the same call.
            p.enterRemoteInterception((RemoteProbe.RemoteSink) sink, message);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlServer() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            p.endInterceptedRemoteCall();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbServer() throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Exit side of jbServer, distinct from the jbServer11 exit hook.
            p.endRemoteMethodCall();
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbServer(Object args) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Anything that is not an Object array, for instance a primitive array such as int[],
            // fails this cast inside the try and goes to handleThrowable; null passes the cast.
            p.readRemoteArgs((Object[]) args);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_wlWriteMsgAbbrevs(Object sink, Object message) throws Throwable {
        RemoteProbe p = PM34Callee.probe;
        if (p == null) return;
        try {
            // Takes the same sink cast and message as the wlServer enter hook but calls
            // propagateRemoteIds, and has no exit hook.
            p.propagateRemoteIds((RemoteProbe.RemoteSink) sink, message);
        } catch (Throwable t) {
            PM34Callee.probe.handleThrowable(t);
        }
    }
}
