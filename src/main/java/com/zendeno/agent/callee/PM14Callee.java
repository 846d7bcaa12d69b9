package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.HibernateActionProbe;

import java.util.Collection;
import java.util.Map;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM14Callee {

    public static HibernateActionProbe probe;

    public static void __ejt_i_enter_query_0(Object context, Object query) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQuery(0, (HibernateActionProbe.ValueExtractor) context, query);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_0() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onIterateStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_0() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onIterateEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_1(Object context, Object query) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQuery(1, (HibernateActionProbe.ValueExtractor) context, query);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_1() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onIterateStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_1() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onIterateEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_3(Object context, Object query) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQuery(3, (HibernateActionProbe.ValueExtractor) context, query);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_3() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onIterateStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_3() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onIterateEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_classicQuery_0(Object queryString) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordQuery(0, (String) queryString);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_classicQuery_0() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onBatchExecuteStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_classicQuery_0() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onBatchExecuteEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_classicQuery_3(Object queryString) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordQuery(3, (String) queryString);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_classicQuery_3() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onBatchExecuteStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_classicQuery_3() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onBatchExecuteEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_autoFlush() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFlushStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_autoFlush() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFlushEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_autoFlush() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFlushEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_flushEverything() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.markDeferred();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_flushEverything() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.clearDeferred();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_flushEverything() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.clearDeferred();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_cascade(Object parent) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackCascadeTarget(parent);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_cascade() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeRelease();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_cascade() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeRelease();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execute(Object context, Object action) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onActionExecute((HibernateActionProbe.ValueExtractor) context, action);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execute() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addAction(Object context, Object action) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.registerAction((HibernateActionProbe.ValueExtractor) context, action);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_onFlushEntity(Object context, Object event) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordResult((HibernateActionProbe.ValueExtractor) context, event);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_onFlushEntity() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFinalize();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_onFlushEntity() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFinalize();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_entityIs(Object context, Object event) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackIfNotDeferred((HibernateActionProbe.ValueExtractor) context, event);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_collectionAdd(Object element) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackLoadedObject(element);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_collectionAddAll(Object elements) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackCollection((Collection) elements);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapPut(Object key, Object value) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackPair(key, value);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapPutAll(Object map) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackMap((Map) map);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_initializeEntity(Object entity) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackEntity(entity);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_load(Object context, Object loader) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordEntityName((HibernateActionProbe.ValueExtractor) context, loader);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_load() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onLoadStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_load() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onLoadEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_criteria(Object context, Object criteria) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.recordCriteria((HibernateActionProbe.ValueExtractor) context, criteria);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_criteria() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFindStart();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_criteria() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onFindEnd();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addToBatch(Object batcher) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackNullable(batcher);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_doExecuteBatch(Object batcher) throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.trackFlag(batcher);
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_doExecuteBatch() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.onCommit();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_doExecuteBatch() throws Throwable {
        HibernateActionProbe p = PM14Callee.probe;
        if (p == null) return;
        try {
            p.releaseConnection();
        } catch (Throwable t) {
            PM14Callee.probe.handleThrowable(t);
        }
    }
}
