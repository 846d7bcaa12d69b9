package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.JndiProbe;

/**
 * Static entry points called from instrumented JNDI code (javax.naming.Context and DirContext
 * operations on a name, and DirContext searches). Each one forwards to the installed probe, does
 * nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM3Callee {

    public static JndiProbe probe;

    public static void __ejt_i_enter_action(Object name) throws Throwable {
        JndiProbe p = PM3Callee.probe;
        if (p == null) return;
        try {
            p.logName(name);
        } catch (Throwable t) {
            PM3Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_action() throws Throwable {
        JndiProbe p = PM3Callee.probe;
        if (p == null) return;
        try {
            p.finishPayload();
        } catch (Throwable t) {
            PM3Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_action() throws Throwable {
        JndiProbe p = PM3Callee.probe;
        if (p == null) return;
        try {
            p.resetState();
        } catch (Throwable t) {
            PM3Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_search(Object name, Object filter) throws Throwable {
        JndiProbe p = PM3Callee.probe;
        if (p == null) return;
        try {
            p.logNameFilter(name, filter);
        } catch (Throwable t) {
            PM3Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_search() throws Throwable {
        JndiProbe p = PM3Callee.probe;
        if (p == null) return;
        try {
            p.endProbe();
        } catch (Throwable t) {
            PM3Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_search() throws Throwable {
        JndiProbe p = PM3Callee.probe;
        if (p == null) return;
        try {
            p.cleanup();
        } catch (Throwable t) {
            PM3Callee.probe.handleThrowable(t);
        }
    }
}
