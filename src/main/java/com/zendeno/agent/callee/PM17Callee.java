package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.OpenJpaProbe;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM17Callee {

    public static OpenJpaProbe probe;

    public static void __ejt_i_enter_execute(Object context, Object query) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.startQuery((OpenJpaProbe.ArgumentReader) context, query);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.startTransaction();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execute() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.endTransaction();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_flush() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.addEvent();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_flush() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.finishSpan();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_flush() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.finishSpan();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_find(Object type) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.startClassSpan((Class) type);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_find() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.startBatch();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_find() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.endBatch();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_initialize(Object instance) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.registerObject(instance);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_afterAdd(Object element) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.registerIfAbsent(element);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_afterPut(Object key, Object value) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.registerAlias(key, value);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_preFlush(Object value) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.recordValue(value);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_preFlush() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.commitUnit();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_preFlush() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.commitUnit();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeUpdate(Object context, Object row) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.startStatement((OpenJpaProbe.ArgumentReader) context, row);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeUpdate() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.closeScope();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeUpdate() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.resetState();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addBatch(Object context, Object statement, Object row) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.recordParameter((OpenJpaProbe.ArgumentReader) context, statement, row);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeBatch(Object statement) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.recordReturn(statement);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeBatch() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.closeFrame();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeBatch() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.closeFrame();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_fieldMapping(Object context, Object mapping, Object stateManager) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.linkResult((OpenJpaProbe.ArgumentReader) context, mapping, stateManager);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_fieldMapping() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.commitBatch();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_fieldMapping() throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.commitBatch();
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_rowOrigin(Object row) throws Throwable {
        OpenJpaProbe p = PM17Callee.probe;
        if (p == null) return;
        try {
            p.registerCurrent(row);
        } catch (Throwable t) {
            PM17Callee.probe.handleThrowable(t);
        }
    }
}
