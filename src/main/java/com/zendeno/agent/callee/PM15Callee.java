package com.zendeno.agent.callee;

import com.zendeno.agent.probe.hibernate.HibernateActionProbe;
import com.zendeno.agent.probe.hibernate.HibernateProbe;

import java.util.Collection;
import java.util.Map;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM15Callee {

    public static HibernateProbe probe;

    public static void __ejt_i_enter_query_0(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQuery(0, (HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_0() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startSave();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_0() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endSave();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_1(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQuery(1, (HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_1() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startSave();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_1() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endSave();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_3(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQuery(3, (HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_3() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startSave();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_3() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endSave();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query6_0(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQueryNow(0, (HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query6_0() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startCollect();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query6_0() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endCollect();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query6_1(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordTypedQueryNow(1, (HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query6_1() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startCollect();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query6_1() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endCollect();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_sqm6_0(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordPayload3((HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_sqm6_0() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.finishDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_sqm6_0() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.finishDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_scroll6(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordPayload3((HibernateProbe.ArgumentAccessor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_scroll6() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.finishDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_scroll6() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.finishDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static Object __ejt_i_enter_deferredInit(Object context, Object executionContext) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return executionContext;
        try {
            return p.recordPayloadNow((HibernateProbe.ArgumentAccessor) context, executionContext);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
            return executionContext;
        }
    }

    public static void __ejt_i_enter_deferredQuery(Object context, Object resultSetAccess) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordResult((HibernateProbe.ArgumentAccessor) context, resultSetAccess);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_deferredQuery() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.flushDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_deferredQuery() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.flushDeferredOne();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_abstractIterate(Object context, Object query) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordNativeQuery((HibernateActionProbe.ValueExtractor) context, query);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_abstractIterate() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startNativeExec();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_abstractIterate() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endNativeExec();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_initializeCollection(Object context, Object collection) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordNative((HibernateProbe.ArgumentAccessor) context, collection);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_initializeCollection() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startQueryExec();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_initializeCollection() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endQueryExec();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_loadPlan(Object context, Object loader) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordCriteria((HibernateProbe.ArgumentAccessor) context, loader);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_loadPlan() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startScroll();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_loadPlan() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endScroll();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_loadSingle(Object context, Object loader) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackIfNotDeferred((HibernateProbe.ArgumentAccessor) context, loader);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_loadSingle() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.startIterate();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_loadSingle() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endIterate();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_autoFlush() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFlushStart();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_autoFlush() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFlushEnd();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_autoFlush() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFlushEnd();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_flushEverything() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.markDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_flushEverything() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.clearDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_flushEverything() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.clearDeferred();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_cascade(Object parent) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackCascadeTarget(parent);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_cascade() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeRelease();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_cascade() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeRelease();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execute(Object context, Object action) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onActionExecute((HibernateActionProbe.ValueExtractor) context, action);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeStart();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execute() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onCascadeEnd();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addAction(Object context, Object action) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.registerAction((HibernateActionProbe.ValueExtractor) context, action);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_onFlushEntity(Object context, Object event) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordResult((HibernateActionProbe.ValueExtractor) context, event);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_onFlushEntity() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFinalize();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_onFlushEntity() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFinalize();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_entityIs(Object context, Object event) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackIfNotDeferred((HibernateActionProbe.ValueExtractor) context, event);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_collectionAdd(Object element) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackLoadedObject(element);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_collectionAddAll(Object elements) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackCollection((Collection) elements);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapPut(Object key, Object value) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackPair(key, value);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapPutAll(Object map) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackMap((Map) map);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_initializeEntity(Object entity) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.trackEntity(entity);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_load(Object context, Object loader) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordEntityName((HibernateActionProbe.ValueExtractor) context, loader);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_load() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onLoadStart();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_load() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onLoadEnd();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_criteria(Object context, Object criteria) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordCriteria((HibernateActionProbe.ValueExtractor) context, criteria);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_criteria() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFindStart();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_criteria() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFindEnd();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addToBatch4(Object context, Object batch) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordEntityName((HibernateProbe.ArgumentAccessor) context, batch);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addToBatchImpl(Object batch) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordAction(batch);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_performExecution() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.resumeCapture();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_performExecution() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.pauseCapture();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_performExecution() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.pauseRecording();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_batchImplExecution(Object batch) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordEntity(batch);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_batchImplExecution() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.resetBatch();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_batchImplExecution() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.pauseRecording();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execBatch(Object statement) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.onFlush(statement);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execBatch() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.finishFlush();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execBatch() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.beginFlush();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeCheck(Object context, Object action) throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.recordActionPayload((HibernateActionProbe.ValueExtractor) context, action);
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_executeCheck() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.endNative();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_executeCheck() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.clearNative();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jdbcUsage() throws Throwable {
        HibernateProbe p = PM15Callee.probe;
        if (p == null) return;
        try {
            p.markNative();
        } catch (Throwable t) {
            PM15Callee.probe.handleThrowable(t);
        }
    }
}
