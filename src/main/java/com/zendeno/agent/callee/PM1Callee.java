/*
 * Hands instrumented JDBC events to one shared static probe: parameter setters, statement
 * preparation, batch add/clear/execute, statement execution, and connection acquisition or release
 * along several driver and pool paths. Every entry point takes the same steps: it copies the
 * static field into a local, returns at once if that local is null, makes exactly one probe call
 * inside a try block, and passes any Throwable from that call to handleThrowable. Several
 * operations come as enter/exit/exception groups sharing a suffix, such as prepare, execBatch,
 * execPrep, execute, getFromPooledConnection, getPooledConnection and msGetConnection. This class
 * keeps no per-call state of its own, so anything that links the hooks of one group must live in
 * the probe.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.jdbc.JdbcStatementProbe;

/**
 * JDBC 语句执行、参数绑定、批量操作以及连接获取/关闭的探针插桩入口。
 * 每个 __ejt_i_enter_* / __ejt_i_exit_* / __ejt_i_exception_* 方法把调用转交给探针；
 * 探针未设置时直接返回，探针抛出的异常交给 handleThrowable 处理。
 */
public final class PM1Callee {

    /**
     * Single probe shared by every hook; while it is null, all hooks do nothing. It is declared as
     * JdbcConnectionProbe but is also assigned to JdbcStatementProbe locals below, so
     * JdbcConnectionProbe must be assignable to JdbcStatementProbe. Calls from both interfaces
     * therefore reach this one object.
     */
    public static JdbcConnectionProbe probe = null;

    public static void __ejt_i_enter_setByte(Object conn, int paramIndex, byte value) throws Throwable
    {
        // Reading the static field once into a local makes the null check and the following call
        // use the same reference, even if the field is replaced in between.
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // paramIndex and the primitive value are passed on unchanged; nothing here checks the
            // index range, so any validation is left to putByte.
            probe.putByte(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setNull(Object conn, int paramIndex) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // Only the position is forwarded; this hook receives no SQL type and sends none along
            // with the null.
            probe.putNull(conn, paramIndex);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_prepare(Object sql) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The cast to String runs inside the try block: a non-String sql raises
            // ClassCastException, which goes to handleThrowable, while a null sql casts without
            // error and is passed on as null.
            probe.addStatementText((String)sql);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exit counterpart of __ejt_i_enter_prepare; it receives the prepared statement object rather
     * than the SQL text that the enter hook handled.
     */
    public static void __ejt_i_exit_prepare(Object preparedStatement) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.captureStatementText(preparedStatement);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exception counterpart of prepare; it takes no arguments, so popStatementText can only act on
     * state the probe kept itself.
     */
    public static void __ejt_i_exception_prepare() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.popStatementText();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Forwards only the statement object; compare __ejt_i_enter_addBatch, which also passes SQL
     * text cast to String.
     */
    public static void __ejt_i_enter_addBatchPrep(Object statement) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.addBatchEntry(statement);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * In the execBatch group only this enter hook carries an object, which goes to
     * onStatementClose; the exit and exception hooks take no arguments and call onClose and
     * onRollback.
     */
    public static void __ejt_i_enter_execBatch(Object batchResult) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onStatementClose(batchResult);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execBatch() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onClose();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execBatch() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onRollback();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Only the object is handed on; any value getSqlText returns is ignored, and the hook returns
     * nothing to the instrumented code.
     */
    public static void __ejt_i_exit_db2GetXa(Object db2Xa) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.getSqlText(db2Xa);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setShort(Object conn, int paramIndex, short value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.putShort(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setObject(Object conn, int paramIndex, Object value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The value is forwarded as the same reference with no conversion here; a null value
            // reaches putObject rather than being routed to putNull.
            probe.putObject(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setDouble(Object conn, int paramIndex, double value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.putDouble(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Argument order differs between hooks: here the connection comes first and the Class second,
     * while __ejt_i_enter_close, __ejt_i_enter_closePooled and
     * __ejt_i_enter_mariaCreatePoolConnection take the Class first.
     */
    public static void __ejt_i_exit_getConnection(Object conn, Class dataSource) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.recordOpen(conn, dataSource);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Unlike the prepare hook, sql is forwarded as Object with no cast, so a non-String value
     * causes no ClassCastException at this point.
     */
    public static void __ejt_i_enter_execPrepCheck(Object sql) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.beginPreparedIfTracked(sql);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The exit and exception hooks of execPrepCheck both receive the same Class parameter, and
     * pass it to onPrepareClass and onCloseClass respectively.
     */
    public static void __ejt_i_exit_execPrepCheck(Class proxy) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onPrepareClass(proxy);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execPrepCheck(Class proxy) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onCloseClass(proxy);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_clearBatch(Object statement) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // Clearing goes through the same statement object that __ejt_i_enter_addBatchPrep
            // passes to addBatchEntry.
            probe.clearBatchEntry(statement);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_db2GetPooled(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.recordSuperclassConnection(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_close(Class closeConnection, Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The Class is passed before the connection, the reverse of the order used by the
            // getConnection exit hooks.
            probe.closeIfPooled(closeConnection, conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_connect(Object conn, Class connFactory) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.recordWithoutWeblogic(conn, connFactory);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Enter, exit and exception hooks for getFromPooledConnection call setPending, commitPending
     * and clearPending; the exception hook gets no connection, so clearing relies on what the
     * probe holds.
     */
    public static void __ejt_i_enter_getFromPooledConnection(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.setPending(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getFromPooledConnection(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.commitPending(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_getFromPooledConnection() throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.clearPending();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_mariaCreatePoolConnection(Class pooledConnection, Object poolEntry) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The pool entry is passed as an untyped Object together with the pooled connection
            // Class, Class first.
            probe.recordOpenInstance(pooledConnection, poolEntry);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setFloat(Object conn, int paramIndex, float value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.putFloat(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Uses the Class second, like __ejt_i_exit_getConnection, but forwards to recordNested instead
     * of recordOpen.
     */
    public static void __ejt_i_exit_connectMaria(Object conn, Class pooledConnection) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.recordNested(conn, pooledConnection);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_db2GetTrustedXa(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.recordArrayConnection(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Only the statement and the position are forwarded; unlike the typed setters, no value,
     * stream content or length is passed.
     */
    public static void __ejt_i_enter_setStream(Object statement, int paramIndex) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.putStreamMarker(statement, paramIndex);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The second argument, named error, is passed as an untyped Object with no inspection here.
     */
    public static void __ejt_i_enter_connectThis(Class pooledConnection, Object error) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.recordOpenConnection(pooledConnection, error);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Enter, exit and exception hooks of execPrep call beginPrepared, onPrepareEnd and
     * onTransactionEnd; only this enter hook carries an object.
     */
    public static void __ejt_i_enter_execPrep(Object conn) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.beginPrepared(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execPrep() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onPrepareEnd();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execPrep() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onTransactionEnd();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_addBatch(Object statement, Object sql) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The SQL cast to String happens inside try, so a non-String value becomes a
            // ClassCastException handled by handleThrowable; null passes through as null.
            probe.addBatchSql(statement, (String) sql);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The execute group's exception hook calls onCommit and takes no arguments, like its exit
     * hook, which calls onExecute.
     */
    public static void __ejt_i_exception_execute() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onCommit();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execute() throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.onExecute();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_execute(Object conn, Object index) throws Throwable
    {
        JdbcStatementProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The second argument, named index, is cast to String and given to beginStatement as
            // text; a non-String value ends as a ClassCastException passed to handleThrowable.
            probe.beginStatement(conn,(String) index);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The getPooledConnection group passes a connection only at exit (finishCall); enter calls
     * markPooled and exception calls resetState, both without arguments.
     */
    public static void __ejt_i_enter_getPooledConnection() throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.markPooled();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getPooledConnection(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.finishCall(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_getPooledConnection() throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.resetState();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setInt(Object conn, int paramIndex, int value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.putInt(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getConnectionDS(Object conn, Class dataSource) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // Same argument shape as __ejt_i_exit_getConnection, connection then Class, but it
            // forwards to recordCall.
            probe.recordCall(conn, dataSource);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setLong(Object conn, int paramIndex, long value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.putLong(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The getConnectionMaria pair has enter and exit hooks only; the enter hook takes no arguments
     * and calls disableRecording.
     */
    public static void __ejt_i_enter_getConnectionMaria() throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.disableRecording();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getConnectionMaria(Object conn, Class pooledConn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The exit hook passes the returned connection and the pooled connection Class to
            // recordOnce.
            probe.recordOnce(conn, pooledConn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Enter and exit of initPooledConnection call setSourceObject and clearSourceObject; the exit
     * hook receives no object, so it clears whatever the probe holds.
     */
    public static void __ejt_i_enter_initPooledConnection(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.setSourceObject(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_initPooledConnection() throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.clearSourceObject();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_closePooled(Class pooledConnection, Object current) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The Class comes first and the current object second, the same order as
            // __ejt_i_enter_close.
            probe.closeInstance(pooledConnection, current);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The msGetConnection group calls setCurrentSource on enter, closeConnection with the result
     * object on exit, and clearSource with no arguments on exception.
     */
    public static void __ejt_i_enter_msGetConnection(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.setCurrentSource(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_msGetConnection(Object conn) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.closeConnection(conn);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_msGetConnection() throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            probe.clearSource();
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_setBoolean(Object conn, int paramIndex, boolean value) throws Throwable
    {
        JdbcConnectionProbe probe = PM1Callee.probe;
        if (probe == null) return;
        try {
            // The boolean passes as a primitive with its index, like the other typed setters.
            probe.putBoolean(conn, paramIndex, value);
        } catch (Throwable t) {
            PM1Callee.probe.handleThrowable(t);
        }
    }

}
