/*
 * Static hooks that instrumented code calls to enter and exit a split point. The enter overloads
 * take zero to five arguments, or an array, and fill unused argument slots with null before
 * calling SplitDispatcher. Any Throwable goes to ProbeHandler so the instrumented method keeps
 * running. Each enter must be matched by one exit on the same thread.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;

public class SplitCallee {

    /**
     * Zero-argument form, so all five argument slots are null. scriptLookup and intf pass through
     * untyped, and SplitDispatcher casts scriptLookup to its ScriptLookup interface.
     */
    public static void __ejt_i_enter(int probeId, Class originatingClass, Object scriptLookup, Object intf) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, null, null, null, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Same pattern as the other fixed-arity forms. The supplied arguments fill the leading slots
     * in order and the remaining slots stay null.
     */
    public static void __ejt_i_enter(Object arg0, int probeId, Class originatingClass, Object scriptLookup, Object intf) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, arg0, null, null, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(
        Object arg0, Object arg1, int probeId, Class originatingClass, Object scriptLookup, Object intf
    ) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, arg0, arg1, null, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(
        Object arg0, Object arg1, Object arg2, int probeId, Class originatingClass, Object scriptLookup, Object intf
    ) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, arg0, arg1, arg2, null, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            t.printStackTrace();
        }
    }

    public static void __ejt_i_enter(
        Object arg0, Object arg1, Object arg2, Object arg3, int probeId, Class originatingClass, Object scriptLookup, Object intf
    ) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, arg0, arg1, arg2, arg3, null);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter(
        Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, int probeId, Class originatingClass, Object scriptLookup, Object intf
    ) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, arg0, arg1, arg2, arg3, arg4);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * The array form calls the separate SplitDispatcher.enter overload, which passes the whole
     * array to the script.
     */
    public static void __ejt_i_enter(Object args[], int probeId, Class originatingClass, Object scriptLookup, Object intf) {
        try {
            SplitDispatcher.enter(probeId, originatingClass, scriptLookup, intf, args);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Pops the value pushed by the matching enter on this thread. SplitDispatcher.enter pushes
     * even when disabled or when no script matched, so every enter needs exactly one exit.
     */
    public static void __ejt_i_exit() {
        try {
            SplitDispatcher.exit();
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
            t.printStackTrace();
        }
    }
}
