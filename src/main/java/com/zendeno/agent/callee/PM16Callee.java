package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.EclipseLinkProbe;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM16Callee {

    public static EclipseLinkProbe probe;

    public static void __ejt_i_enter_executeRead(Object context, Object query) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordMappedKeyOnce((EclipseLinkProbe.CallAdapter) context, query);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeRead() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.startFlush();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeRead() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.endFlush();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeUpdate(Object context, Object query) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordMappedKey((EclipseLinkProbe.CallAdapter) context, query);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeUpdate() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.completePending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeUpdate() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.completePending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_preQueryFlush() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.flushRecording();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_preQueryFlush() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.flushBuffer();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_preQueryFlush() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.flushBuffer();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_findInternal(Object descriptor) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordSqlText(descriptor);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_findInternal() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.beginOperation();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_findInternal() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.endOperation();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_populateAttributes(Object original, Object clone) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.linkObjectToContext(original, clone);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_registerNewClone(Object clone, Object original) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.linkObjectOrClone(clone, original);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_discoverAndPersist(Object object) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordObject(object);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_discoverAndPersist() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.flushSession();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_discoverAndPersist() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.flushSession();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_basicExecuteCall(Object context, Object call, Object query) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordCall((EclipseLinkProbe.CallAdapter) context, call, query);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_basicExecuteCall() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.finishCall();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_basicExecuteCall() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.clearPendingCall();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_appendCall_0(Object context, Object mechanism, Object call) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.queuePendingEntry(true, (EclipseLinkProbe.CallAdapter) context, mechanism, call);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_appendCall_0(Object context) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.processPending(true, (EclipseLinkProbe.CallAdapter) context);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_appendCall_0() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.discardPending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeBatched_0(Object context, Object mechanism) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordCommitPhase(true, (EclipseLinkProbe.CallAdapter) context, mechanism);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeBatched_0(Object context) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordBeforeFlush(true, (EclipseLinkProbe.CallAdapter) context);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeBatched_0(Object context) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordAfterFlush(true, (EclipseLinkProbe.CallAdapter) context);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_appendCall_1(Object context, Object mechanism, Object call) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.queuePendingEntry(false, (EclipseLinkProbe.CallAdapter) context, mechanism, call);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_appendCall_1(Object context) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.processPending(false, (EclipseLinkProbe.CallAdapter) context);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_appendCall_1() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.discardPending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeBatched_1(Object context, Object mechanism) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordCommitPhase(false, (EclipseLinkProbe.CallAdapter) context, mechanism);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeBatched_1(Object context) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordBeforeFlush(false, (EclipseLinkProbe.CallAdapter) context);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeBatched_1(Object context) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordAfterFlush(false, (EclipseLinkProbe.CallAdapter) context);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_clearWritingMechanism(Object mechanism) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordSession(mechanism);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_manyToMany_8(Object context, Object mapping, Object query) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordLookupResult(8, (EclipseLinkProbe.CallAdapter) context, mapping, query);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_manyToMany_8() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.finishPending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_manyToMany_8() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.finishPending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_manyToMany_9(Object context, Object mapping, Object query) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordLookupResult(9, (EclipseLinkProbe.CallAdapter) context, mapping, query);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_manyToMany_9() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.finishPending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_manyToMany_9() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.finishPending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_performDataModEvent(Object event) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.completeRemoval((Object[]) event);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_performDataModEvent() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.completePending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_performDataModEvent() throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.completePending();
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addDataModEvent(Object event) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.recordRemovedArray((Object[]) event);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_updateOrigin(Object element) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.trackObject(element);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_put(Object key, Object value) throws Throwable {
        EclipseLinkProbe p = PM16Callee.probe;
        if (p == null) return;
        try {
            p.trackPair(key, value);
        } catch (Throwable t) {
            PM16Callee.probe.handleThrowable(t);
        }
    }
}
