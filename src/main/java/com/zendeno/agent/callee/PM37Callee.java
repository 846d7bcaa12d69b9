package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.HBaseProbe;

import java.util.List;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM37Callee {

    public static HBaseProbe probe;

    public static void __ejt_i_enter_put(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordPut((HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_put() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endScan();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_put() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_0(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordSingle(0, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endSingle();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_1(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordSingle(1, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endSingle();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_2(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordSingle(2, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endSingle();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_3(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordSingle(3, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_3() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endSingle();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_3() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_query_4(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordSingle(4, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_query_4() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endSingle();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_query_4() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_batch_0(Object context, Object table, Object operations) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordMulti(0, (HBaseProbe.Accessor) context, table, (List) operations);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_batch_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endMulti();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_batch_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_batch_1(Object context, Object table, Object operations) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordMulti(1, (HBaseProbe.Accessor) context, table, (List) operations);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_batch_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endMulti();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_batch_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_batch_2(Object context, Object table, Object operations) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordMulti(2, (HBaseProbe.Accessor) context, table, (List) operations);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_batch_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endMulti();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_batch_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_scanner(Object context, Object callable) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordLookup((HBaseProbe.Accessor) context, callable);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_scanner(Object results) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endLookup(results);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_scanner() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_loadCache(Object context, Object scanner) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordScanStart((HBaseProbe.Accessor) context, scanner);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_loadCache(Object context, Object scanner) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordScanFetch((HBaseProbe.Accessor) context, scanner);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_loadCache() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapper(Object context, Object tableName, Object scan, Object job) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.rememberMapper((HBaseProbe.Accessor) context, (String) tableName, scan, job);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mapReduceWait(Object context, Object job) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordMapReduce((HBaseProbe.Accessor) context, job);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_mapReduceWait() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endMapReduce();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_mapReduceWait() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_0(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(0, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_1(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(1, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_2(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(2, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_3(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(3, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_3() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_3() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_4(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(4, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_4() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_4() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_5(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(5, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_5() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_5() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregation_6(Object tableName) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregation(6, tableName);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregation_6() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endAggregationTable();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregation_6() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_0(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(0, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_0() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_1(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(1, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_1() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_2(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(2, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_2() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_3(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(3, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_3() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_3() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_4(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(4, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_4() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_4() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_5(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(5, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_5() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_5() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_aggregationTable_6(Object context, Object table) throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.recordAggregationTable(6, (HBaseProbe.Accessor) context, table);
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_aggregationTable_6() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.endReadLookup();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_aggregationTable_6() throws Throwable {
        HBaseProbe p = PM37Callee.probe;
        if (p == null) return;
        try {
            p.flushScanFetch();
        } catch (Throwable t) {
            PM37Callee.probe.handleThrowable(t);
        }
    }
}
