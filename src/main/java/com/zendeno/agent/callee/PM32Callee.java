/*
 * Bridges hook points in instrumented code to the RmiProbe held in the static probe field, with
 * one static method per hook. Each method copies the field into a local, returns at once when it
 * is null, and otherwise calls one probe method inside a try whose catch passes the Throwable to
 * that same probe's handleThrowable. Paired hooks, such as the enter and exit hooks of dispatch
 * and of invoke, let the probe bracket a call; any state between the two halves lives in the
 * probe, not here. Every method declares throws Throwable, so anything handleThrowable rethrows
 * reaches the instrumented caller.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.grpc.RmiProbe;

import java.lang.reflect.Method;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM32Callee {

    /**
     * While this is null every hook below does nothing; each hook reads it again on every call, so
     * assigning a probe takes effect from the next hook onward.
     */
    public static RmiProbe probe;

    public static void __ejt_i_enter_init(Object connection, int operation) throws Throwable {
        // Read once into a local so the null test, the probe call and the error handler all use
        // the same instance even if the field is reassigned meanwhile.
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // The cast sits inside the try, so an argument that is not a Connection becomes a
            // ClassCastException handed to handleThrowable.
            p.setConnection((Connection) connection, operation);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_logCallException(Object throwable) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // A non-Throwable argument likewise fails the cast inside the try and goes to
            // handleThrowable.
            p.setException((Throwable) throwable);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_dispatch(Object target, Object call) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            p.handleIncomingCall(target, call);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_dispatch() throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // Exit half of dispatch; it takes no arguments, so the probe must keep whatever it
            // needs from handleIncomingCall on the enter side.
            p.afterInterception();
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_logCall(Object method) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            p.recordMethod(method);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeCall(Object call) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // Cast to StreamRemoteCall inside the try; a mismatched call object is reported
            // through handleThrowable.
            p.writeCallSite((StreamRemoteCall) call);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_tcpGetInputStream(Object connection) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            p.prepareTcpInputStream(connection);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_getOutputStream(Object call, boolean flag) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            p.wrapOutputStream(call, flag);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invoke(Object target, Object method) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // The method argument arrives as Object and is cast to java.lang.reflect.Method here;
            // afterCall in the exit hook below closes the same call.
            p.beforeCall(target, (Method) method);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke() throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // Exit half of invoke, with no arguments of its own.
            p.afterCall();
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_getInputStream(Object call) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            p.wrapInputStream(call);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_releaseInputStream(Object call) throws Throwable {
        RmiProbe p = PM32Callee.probe;
        if (p == null) return;
        try {
            // The probe call is enterCall, whatever the hook name suggests.
            p.enterCall(call);
        } catch (Throwable t) {
            p.handleThrowable(t);
        }
    }
}
