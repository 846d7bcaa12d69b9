package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.MockEntityManagerProbe;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM18Callee {

    public static MockEntityManagerProbe probe;

    public static void __ejt_i_enter_query(Object query) throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.recordQueryText(query);
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query() throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.finishOperation();
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_operation_5(Object entity) throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.recordOperation(5, entity);
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_operation_5() throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.flushCalls();
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_operation_6(Object entity) throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.recordOperation(6, entity);
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_operation_6() throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.flushCalls();
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_origin(Object entity) throws Throwable {
        MockEntityManagerProbe p = PM18Callee.probe;
        if (p == null) return;
        try {
            p.recordObjectEntry(entity);
        } catch (Throwable t) {
            PM18Callee.probe.handleThrowable(t);
        }
    }
}
