/*
 * Instruments JDBC drivers, data sources and connection pools so that opening and closing
 * connections, and setting prepared-statement parameters, produce recorded events.
 * buildInterceptionMethods declares which driver and pool methods are intercepted. The public
 * record*, close* and source/pending methods receive connection objects and funnel them into
 * trackConnection, which either emits an open event at once or parks a pending one in
 * openConnections for the EventCreator from getOpenEventCreator to publish later. Per-thread
 * ExecutionContext fields (lastResult, lastValue, lastKey, pendingFlag, batched) carry objects
 * between consecutive hook calls so related connections get linked. During special recording,
 * writeSpecialData reports old open connections and collected ones as unclosed, and
 * callCount/totalTime feed fillTelemetryData.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.DescriptorTable;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.BaseProbe.SpecialDataCallbacks;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.MethodEvent;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ControlObjectView;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.MetaDataHeader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.agent.util.collections.BoundedMap;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends JdbcStatementProbe for the statement side and implements TelemetryFiller so the counters
 * accumulated in onExecute can be drained periodically.
 */
public class JdbcConnectionProbe extends JdbcStatementProbe implements TelemetryFiller {
    /**
     * Besides its name, this value is passed as the priority of the three generic close()
     * interception definitions.
     */
    private static final int maxLength = 300;
    /**
     * Age threshold for reporting a connection as unclosed, compared in writeSpecialData with
     * currentTime minus the event start time, so it uses the same units as those timestamps; the
     * system property overrides the default of 10000000, and a value that does not parse as a long
     * falls back to that default.
     */
    public static final long unclosedCutoff = Long.getLong("zendeno.jdbcUnclosedCutoff", 10000000);

    public static final int defaultFlags = 0;
    /**
     * Event type passed to writeEntry for connections still in openConnections whose age reached
     * the cutoff.
     */
    private static final int UNCLOSED_EVENT_TYPE = 10;
    /**
     * Event type passed to writeEntry for entries that the removal listener moved into
     * collectedList.
     */
    private static final int UNCLOSED_COLLECTED_TYPE = 11;

    /**
     * Orders parameter map keys: Integer positions numerically, Strings lexically, and when the
     * two kinds are mixed, Strings before Integers; for example the keys 10, "b", 2 iterate as
     * "b", 2, 10.
     */
    private static final Comparator<Object> KEY_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Integer && o2 instanceof Integer) return ((Integer)o1).compareTo((Integer)o2);
            if (o1 instanceof String && o2 instanceof String) return ((String)o1).compareTo((String)o2);
            // compare(Integer, String) returns 1 and compare(String, Integer) returns -1, which
            // keeps the mixed ordering consistent in both directions.
            return o1 instanceof Integer && o2 instanceof String ? 1 : -1;
        }
    };

    /**
     * Set from isPreparedParameters in setConfiguration; gates both the put* hooks, through
     * shouldRecordParams, and whether recordBatch appends parameter values to event descriptions.
     */
    private boolean logArguments;
    /**
     * Inverse of isReplaceUnpreparedLiterals; returned by usesServerPrepare, and when false
     * recordBatch may put raw SQL text into the event description.
     */
    private boolean captureStatements = true;
    /**
     * From isKeepLiteralsForEvents; only consulted in recordBatch when captureStatements is false.
     */
    private boolean captureMessages = true;
    
    /**
     * ConnectionData entries handed over by the openConnections removal listener during special
     * recording; guarded by synchronizing on the list itself, cleared in setRecording and written
     * as collected unclosed entries by writeSpecialData.
     */
    private final List<ConnectionData> collectedList = new ArrayList<ConnectionData>();
    /**
     * Connections whose open event is still pending, keyed by the connection object; filled by
     * trackConnection and read or removed by the open event creator, closeAndRemove and
     * writeSpecialData. The argument 16 is passed to BoundedMap as given.
     */
    private final BoundedMap<Object, ConnectionData> openConnections =
        new BoundedMap<Object, ConnectionData>(16).setRemovalListener(new BoundedMap.RemovalListener<ConnectionData>() {
            @Override
            public void valueRemoved(ConnectionData connectionData) {
                // Only values flagged specialRecorded while a special recording is active are
                // kept, so removals outside a special session leave nothing in collectedList.
                if (contextImpl.isSpecialRecording() && connectionData.specialRecorded) {
                    synchronized (collectedList) {
                        collectedList.add(connectionData);
                    }
                }
            }
        });

    /**
     * Number of statement executions since the last drain, summed from statement counts in
     * onExecute and reset by fillTelemetryData or when recording stops.
     */
    private final AtomicLong callCount = new AtomicLong();
    /**
     * Sum of the statement times read in onExecute over the same window; fillTelemetryData divides
     * it by callCount to get an average.
     */
    private final AtomicLong totalTime = new AtomicLong();

    /**
     * Per-connection record kept in openConnections: the pending open event to publish once the
     * connection becomes a control object, an optional separate event for unclosed reporting, the
     * runtime class name written with unclosed entries, and whether the connection was seen during
     * the current special recording.
     */
    private static class ConnectionData {
        private MethodEvent openEvent;
        /**
         * When non-null, writeSpecialData reports the connection from this event's age alone,
         * without checking whether the connection is already a tracked control object.
         */
        private MethodEvent specialEvent;
        /**
         * Cleared for every entry when a recording or special recording starts; with specialEvent
         * null it decides whether writeSpecialData may report the entry, and the removal listener
         * requires it before collecting.
         */
        private boolean specialRecorded;
        private String className;

        public ConnectionData(MethodEvent openEvent, String className, boolean specialRecorded,
                boolean firstInSpecial) {
            this.openEvent = openEvent;
            this.className = className;
            this.specialRecorded = specialRecorded;
            // When the connection was first seen through one of the pool classes matched by
            // resolveSqlText during special recording, the open event doubles as the special event
            // until trackConnection replaces it.
            if (firstInSpecial) specialEvent = openEvent;
        }

        @Override
        public String toString() {
            return "ConnectionData{" +
                "openEvent=" + openEvent +
                ", specialRecorded=" + specialRecorded +
                ", className='" + className + '\'' +
                '}';
        }
    }

    /**
     * Both arguments pass straight to the JdbcStatementProbe constructor.
     */
    public JdbcConnectionProbe(JpaProbe hibernateProbe, boolean hibernate) {
        super(hibernateProbe, hibernate);
    }

    public JdbcConnectionProbe() {
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The superclass metadata is cast to MetaDataImpl so this probe can append its own special
        // event descriptor to it.
        MetaDataImpl md = (MetaDataImpl) super.getMetaData();
        // Declares two subtypes with their names and codes and one interned string field, "Class
        // name", which matches the single value writeEntry supplies for each unclosed entry.
        md.addSpecialEventMetaData(
            new EventDescriptor().setSubtypeNames(new String[] {"Unclosed", "Unclosed collected"}).setSubtypeCodes(
                new int[] {16744448, 12845311}
            ).addDescriptor("Class name", DataType.INTERNED_STRING, true)
        );
        return md;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // The superclass definitions come first in the combined array and this class's follow;
        // both arrays and the result are built anew on every call.
        InterceptionDefinition[] super1 = super.getInterceptionMethods();
        InterceptionDefinition[] super2 = buildInterceptionMethods();
        InterceptionDefinition[] result = new InterceptionDefinition[super1.length + super2.length];
        System.arraycopy(super1, 0, result, 0, super1.length);
        System.arraycopy(super2, 0, result, super1.length, super2.length);
        return result;
    }

    /**
     * Lists the driver, pool and java.sql.Statement methods to intercept, each bound by
     * setTargetMethodName to a handler name and, where set, restricted by setEnterParameterIndices
     * to the arguments passed on entry; the long values are flag sets passed to
     * InterceptionDefinition unchanged.
     */
    private InterceptionDefinition[] buildInterceptionMethods() {
        final long statementFlags = 34359752768L;
        // Parameter index lists for the Statement setters: typed setters pass indices 0 and 1,
        // stream setters only index 0.
        final int[] connectionOnly = { 0 }, connectionAndStatementId = { 0, 1 };

        final long validateFinallyFlags = 14400L;
        final long allCallersFlags = 13376L;
        // checkMode selects which handler name the generic DataSource.getConnection definitions
        // use: "getConnection" when set, otherwise "getConnectionDS".
        final String dataSourceMethod = checkMode ? "getConnection" : "getConnectionDS";
        // Kept in a local because it appears twice: as its own entry in the returned array and as
        // the enter method of the generic java.sql.Driver connect definition.
        final InterceptionDefinition _connect = new InterceptionDefinition("org/mariadb/jdbc/Driver",
            "connect", "(Lorg/mariadb/jdbc/Configuration;)Lorg/mariadb/jdbc/Connection;",
            8589939712L).setTargetMethodName("connectMaria");
        // Likewise listed on its own and also used as the enter method of the three-argument
        // OracleDriver connect definition.
        final InterceptionDefinition _connect2 = new InterceptionDefinition("oracle.jdbc.driver.OracleDriver",
            "connect", "(Ljava/lang/String;Ljava/util/Properties;Lorg/ietf/jgss/GSSCredential;" +
            "Ljavax/net/ssl/SSLContext;)Ljava/sql/Connection;", 8589939712L).setTargetMethodName("connect");
        // Several definitions share a handler name: all pooled-connection close() methods use
        // "closePooled", and every object-typed Statement setter, from setString to setSQLXML,
        // uses "setObject".
        return new InterceptionDefinition[] {
            new InterceptionDefinition("java/sql/Connection", "close", "()V",
                validateFinallyFlags | 0x100000000L | 0x800000000L).setTargetMethodName("close").setPriority(
                    maxLength),
            new InterceptionDefinition("weblogic.jdbc.wrapper.PoolConnection", "close",
                "()V", validateFinallyFlags | 0x100000000L | 0x800000000L).setTargetMethodName(
                    "close").setPriority(maxLength),
            new InterceptionDefinition("com.ibm.ws.rsadapter.jdbc.WSJdbcObject", "close",
                "()V", validateFinallyFlags | 0x100000000L | 0x800000000L).setTargetMethodName(
                    "close").setPriority(maxLength),
            new InterceptionDefinition("java/sql/Driver", "connect",
                "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                allCallersFlags | 0x200000000L
            ).setTargetMethodName("connect").setEnterMethods(new InterceptionMethod[]{_connect}),
            new InterceptionDefinition("javax/sql/DataSource|-org.mariadb.jdbc.MariaDbDataSource",
                "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;",
                allCallersFlags | 0x80000L | 0x200000000L).setTargetMethodName(dataSourceMethod),
            new InterceptionDefinition("javax/sql/DataSource|-org.mariadb.jdbc.MariaDbDataSource",
                "getConnection", "()Ljava/sql/Connection;",
                allCallersFlags | 0x80000L | 0x200000000L).setTargetMethodName(dataSourceMethod),
            new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy",
                "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", 
                8589947904L).setTargetMethodName("getConnection"),
            new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy",
                "getConnection", "()Ljava/sql/Connection;", 
                8589947904L).setTargetMethodName("getConnection"),
            new InterceptionDefinition("com.jolbox.bonecp.BoneCP",
                    "getConnection", "()Ljava/sql/Connection;", 
                8589947904L).setTargetMethodName("getConnection"),
            new InterceptionDefinition("org.mariadb.jdbc.MariaDbDataSource",
                "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;",
                8589946880L).setTargetMethodName("getConnectionMaria"),
            new InterceptionDefinition("org.mariadb.jdbc.MariaDbDataSource",
                    "getConnection", "()Ljava/sql/Connection;",
                    8589946880L).setTargetMethodName("getConnectionMaria"),
            _connect,
            new InterceptionDefinition("org.mariadb.jdbc.internal.util.pool.Pool",
                    "createPoolConnection",
                    "(Lorg/mariadb/jdbc/MariaDbConnection;)Lorg/mariadb/jdbc/MariaDbPooledConnection;",
                    4294981632L).setTargetMethodName("mariaCreatePoolConnection")
                            .setEnterParameterIndices(new int[] { 0 }),

            new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getXAConnection",
                "()Ljavax/sql/XAConnection;", 8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getXAConnection",
                "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/XAConnection;", 8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.h2.jdbc.JdbcConnection", "closeOld", "()V",
                    38654711808L).setTargetMethodName("connectThis"),
            new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "getConnection",
                    "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "close",
                    "()V", 38654720000L).setTargetMethodName("closePooled"),

            new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect",
                    "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;",
                    8589947904L).setTargetMethodName("connect"),
            new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect",
                    "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                    8589947904L).setTargetMethodName("connect"),
            new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection",
                "openRealConnection", "()V", 34359762944L
                    ).setTargetMethodName("initPooledConnection"),
            new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection",
                    "getConnection", "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection",
                    "getConnection", "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection",
                    "close", "()V", 38654720000L).setTargetMethodName("closePooled"),
            new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection",
                    "close", "()V", 38654720000L).setTargetMethodName("closePooled"),

            new InterceptionDefinition("org.apache.derby.iapi.jdbc.InternalDriver", "connect",
                    "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;",
                    8589947904L).setTargetMethodName("connect"),
            new InterceptionDefinition("org.apache.derby.iapi.jdbc.InternalDriver", "connect",
                    "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                    8589947904L).setTargetMethodName("connect"),
            new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection",
                    "openRealConnection", "()V", 34359762944L
                    ).setTargetMethodName("initPooledConnection"),
            new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection",
                    "getConnection", "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedXAConnection",
                    "getConnection", "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection",
                    "close", "()V", 38654720000L).setTargetMethodName("closePooled"),
            new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedXAConnection",
                    "close", "()V", 38654720000L).setTargetMethodName("closePooled"),

            new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl",
                    "newNetConnection", null, 8590078976L).setTargetMethodName("connect"),
            new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl",
                    "newClientPooledConnection", null, 139264L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl",
                    "newClientXAConnection", null, 139264L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40",
                    "newNetConnection", null, 8590078976L).setTargetMethodName("connect"),
            new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40",
                    "newClientPooledConnection", null, 139264L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40",
                    "newClientXAConnection", null, 139264L).setTargetMethodName("getPooledConnection"),

            new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "getConnection",
                    "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "close",
                    "()V", 38654720000L).setTargetMethodName("closePooled"),
            new InterceptionDefinition("org.apache.derby.client.am.ClientConnection", "closeResources",
                    "()V", 38654720016L).setTargetMethodName("close"),
            new InterceptionDefinition("org.apache.derby.client.am.Connection", "closeResources",
                    "()V", 38654720016L).setTargetMethodName("close"),
            new InterceptionDefinition("org.hsqldb.jdbc.JDBCDriver", "getConnection",
                    "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                    8589939712L).setTargetMethodName("connect"),

            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection",
                "()Ljavax/sql/PooledConnection;", 8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection",
                "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "getConnection",
                    "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "close",
                    "()V", 38654720000L).setTargetMethodName("closePooled"),
            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXADataSource", "getXAConnection",
                "()Ljavax/sql/XAConnection;", 8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "getConnection",
                    "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "close",
                    "()V", 38654720000L).setTargetMethodName("closePooled"),
            new InterceptionDefinition("org.postgresql.ds.jdbc23.AbstractJdbc23PoolingDataSource",
                    "getConnection", "()Ljava/sql/Connection;", 8589947904L).setTargetMethodName("getConnection"),
                    _connect2,
            new InterceptionDefinition("oracle.jdbc.driver.OracleDriver",
                    "connect", "(Ljava/lang/String;Ljava/util/Properties;Lorg/ietf/jgss/GSSCredential;)Ljava/sql/Connection;",
                    8589939712L).setEnterMethods(new InterceptionMethod[] { _connect2 }).setTargetMethodName("connect"),
            
            new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource",
                    "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource",
                    "getPooledConnection", "()Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource",
                    "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource",
                    "getPooledConnection", "(Loracle/jdbc/pool/OracleConnectionBuilderImpl;)Loracle/jdbc/pool/OraclePooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.driver.OracleDriver",
                    "connect", "(Ljava/lang/String;Ljava/util/Properties;Loracle/jdbc/internal/AbstractConnectionBuilder;)Ljava/sql/Connection;",
                    8589939712L).setTargetMethodName("connect"),
            new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource",
                    "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource",
                    "getPooledConnection", "()Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource",
                    "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource",
                    "getPooledConnection", "(Loracle/jdbc/datasource/impl/OracleConnectionBuilderImpl;)Loracle/jdbc/pool/OraclePooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.xa.client.OracleXADataSource",
                    "getPooledConnection", "(Ljava/util/Properties;Loracle/jdbc/xa/OracleXAConnectionBuilderImpl;)Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.xa.client.OracleXADataSource",
                    "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;",
                    8192L).setTargetMethodName("getPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection",
                    "getConnection", "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection",
                    "close", "()V", 38654720000L).setTargetMethodName("closePooled"),

            new InterceptionDefinition("com.ibm.db2.jcc.DB2ConnectionPoolDataSource",
                 "getPooledConnectionX", null, 144384L).setTargetMethodName("db2GetPooled"),
            new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource",
                 "getXAConnection", null, 144384L).setTargetMethodName("db2GetXa"),
            new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource",
                 "getDB2XAConnection", null, 144384L).setTargetMethodName("db2GetXa"),
            new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource",
                "getDB2TrustedXAConnection", null, 144384L).setTargetMethodName("db2GetTrustedXa"),
            new InterceptionDefinition("com.ibm.db2.jcc.am.Connection", "closeResources",
                    "()V", 38654711808L).setTargetMethodName("close"),
            new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerDataSource",
                    "getConnectionInternal", "(Ljava/lang/String;Ljava/lang/String;Lcom/microsoft/sqlserver/jdbc/SQLServerPooledConnection;)Lcom/microsoft/sqlserver/jdbc/SQLServerConnection;",
                    8192L).setTargetMethodName("msGetConnection").setEnterParameterIndices(new int[] { 2 }),
            new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection",
                    "getConnection", "()Ljava/sql/Connection;", 34359746560L).setTargetMethodName("getFromPooledConnection"),
            new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection",
                    "close", "()V", 38654720000L).setTargetMethodName("closePooled"),

            new InterceptionDefinition("java/sql/Statement", "setBoolean", "(IZ)V",
                statementFlags).setTargetMethodName("setBoolean").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setByte", "(IB)V",
                statementFlags).setTargetMethodName("setByte").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setShort", "(IS)V",
                statementFlags).setTargetMethodName("setShort").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setInt", "(II)V",
                statementFlags).setTargetMethodName("setInt").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setLong", "(IJ)V",
                statementFlags).setTargetMethodName("setLong").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setFloat", "(IF)V",
                statementFlags).setTargetMethodName("setFloat").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setDouble", "(ID)V",
                statementFlags).setTargetMethodName("setDouble").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setBigDecimal", "(ILjava/math/BigDecimal;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setString", "(ILjava/lang/String;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;I)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;II)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setURL", "(ILjava/net/URL;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setRowId", "(ILjava/sql/RowId;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setNString", "(ILjava/lang/String;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setSQLXML", "(ILjava/sql/SQLXML;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V",
                statementFlags).setTargetMethodName("setObject").setEnterParameterIndices(connectionAndStatementId),
            new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;I)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;J)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;I)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;J)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;J)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setUnicodeStream", "(ILjava/io/InputStream;I)V",
                statementFlags).setTargetMethodName("setStream").setEnterParameterIndices(connectionOnly),
            new InterceptionDefinition("java/sql/Statement", "setNull", "(II)V",
                statementFlags).setTargetMethodName("setNull").setEnterParameterIndices(new int[] {0}),
            new InterceptionDefinition("java/sql/Statement", "setNull", "(IILjava/lang/String;)V",
                statementFlags).setTargetMethodName("setNull").setEnterParameterIndices(new int[] {0}),
        };
    }

    /**
     * Despite its name, this reads a field named physicalConnection_ declared directly on the
     * connection's runtime class and tracks its value as an opened connection; nothing happens
     * when not recording or when connection is null.
     */
    public void getSqlText(Object connection) {
        if (!contextImpl.isRecording() || connection == null) return;
        recordPhysicalConnection(connection, connection.getClass());
    }

    /**
     * Same as getSqlText, but looks the field up on the immediate superclass of the connection's
     * class, since getDeclaredField does not search supertypes.
     */
    public void recordSuperclassConnection(Object connection) {
        if (!contextImpl.isRecording() || connection == null) return;
        recordPhysicalConnection(connection, connection.getClass().getSuperclass());
    }

    /**
     * Expects an Object[] result with at least two elements and treats element 0 as the connection
     * whose superclass declares physicalConnection_; any other shape, or a null first element, is
     * ignored.
     */
    public void recordArrayConnection(Object result) {
        if (!contextImpl.isRecording() || !(result instanceof Object[])) return;
        Object element[] = (Object[]) result;
        if (element.length < 2) return;
        Object connection = element[0];
        if (connection == null) return;
        recordPhysicalConnection(connection, connection.getClass().getSuperclass());
    }

    @Override
    protected void describeBatch(StatementInfo statement, BatchInfo arguments) {
        String desc;
        try {
            // Literal masking follows sqlRewriteEnabled; on any failure the error is logged and
            // the unmasked text is used instead, so a batch always gets a description.
            desc = SqlLiteralMasker.mask(arguments.getDescriptionText(), sqlRewriteEnabled());
        } catch (Throwable t) {
            ProbeErrorLogger.log(t);
            desc = arguments.getDescriptionText();
        }
        statement.setDescription(contextImpl, desc);
        // A batch counts as a single statement.
        statement.setCount(1);
    }

    /**
     * Tracks the underlying physical connection as opened with no class, so trackConnection treats
     * it as opened whatever its driver. Every error, including a missing field, is swallowed, so a
     * class without physicalConnection_ is simply skipped.
     */
    private void recordPhysicalConnection(Object connection, Class connectionClass) {
        if (connectionClass == null) return;
        try {
            final Field f = connectionClass.getDeclaredField("physicalConnection_");
            try {
                // If the direct call throws SecurityException, the same call is retried inside
                // doPrivileged.
                ReflectionUtil.setAccessible(f, true);
            } catch (SecurityException ignored) {
                AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    @Override
                    public Object run() {
                        ReflectionUtil.setAccessible(f, true);
                        return null;
                    }
                });
            }
            Object physicalConnection = f.get(connection);
            // A null field value means there is nothing to track.
            if (physicalConnection != null) trackConnection(physicalConnection, null, true, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the source object for this thread; trackConnection later links it to each recorded
     * connection unless pendingFlag is set, and it stays in place until cleared.
     */
    public void setCurrentSource(Object object) {
        threadContext().lastResult = object;
    }

    /**
     * Tracks result as an opened connection when recording, then always clears the stored source
     * object so it is not linked to later connections on this thread.
     */
    public void closeConnection(Object result) {
        final ExecutionContext cxt = threadContext();
        if (contextImpl.isRecording()) {
            trackConnection(result, null, true, null);
        }
        cxt.lastResult = null;
    }

    public void clearSource() {
        threadContext().lastResult = null;
    }

    /**
     * Parks an object on the thread until commitPending links it with a statement.
     */
    public void setPending(Object o) {
        threadContext().lastValue = o;
    }

    /**
     * Links the parked object with statement through linkControlObjects.
     */
    public void commitPending(Object statement) {
        final ExecutionContext cxt = threadContext();
        final Object o = cxt.lastValue;
        if (o == null) return;
        // The parked value is cleared before the recording and null checks, so each value is
        // consumed at most once even when it ends up not linked.
        cxt.lastValue = null;
        if (!contextImpl.isRecording() || statement == null) return;
        contextImpl.linkControlObjects(statement, o, false, true);
    }

    public void clearPending() {
        threadContext().lastValue = null;
    }

    /**
     * Same effect as setCurrentSource.
     */
    public void setSourceObject(Object result) {
        threadContext().lastResult = result;
    }

    public void clearSourceObject() {
        threadContext().lastResult = null;
    }

    /**
     * While pendingFlag is set, trackConnection stores the next connection it sees in lastKey
     * instead of linking it to lastResult; finishCall or resetState end that mode.
     */
    public void markPooled() {
        final ExecutionContext context = threadContext();
        context.pendingFlag = true;
    }

    /**
     * Links key with the connection captured in lastKey, if any; the finally block resets
     * pendingFlag and lastKey even when linking throws or key is null.
     */
    public void finishCall(Object key) {
        final ExecutionContext cxt = threadContext();
        try {
            if (key != null && contextImpl.isRecording() && cxt.lastKey != null) {
                contextImpl.linkControlObjects(key, cxt.lastKey, false, false);
            }
        } finally {
            resetContext(cxt);
        }
    }

    /**
     * Ends the pending mode without linking anything.
     */
    public void resetState() {
        final ExecutionContext cxt = threadContext();
        resetContext(cxt);
    }

    private void resetContext(ExecutionContext cxt) {
        cxt.pendingFlag = false;
        cxt.lastKey = null;
    }

    /**
     * Tracks result as not opened, and only when JdbcSupport classifies resultClass as a data
     * source class.
     */
    public void recordOpen(Object result, Class resultClass) {
        if (!contextImpl.isRecording()) return;
        if (JdbcSupport.isDataSourceClass(resultClass))
            trackConnection(result, resultClass, false, null);
    }

    /**
     * Despite its name, only clears this thread's batched flag, which lets recordOnce track again
     * after a recordNested call; it does nothing when not recording.
     */
    public void disableRecording() {
        if (!contextImpl.isRecording()) return;
        final ExecutionContext cxt = threadContext();
        cxt.batched = false;
    }

    /**
     * Tracks result as not opened unless recordNested has set batched on this thread; the context
     * is passed in so trackConnection does not fetch it again.
     */
    public void recordOnce(Object result, Class resultClass) {
        if (!contextImpl.isRecording()) return;
        final ExecutionContext cxt = threadContext();
        if (!cxt.batched)
            trackConnection(result, resultClass, false, cxt);
    }

    /**
     * Tracks result as not opened, so it gets an immediate open event only for classes matched by
     * isMariaDbDriver.
     */
    public void recordCall(Object result, Class resultClass) {
        if (!contextImpl.isRecording()) return;
        trackConnection(result, resultClass, false, null);
    }

    /**
     * Tracks result as opened; the argument order is class first, unlike recordCall.
     */
    public void recordOpenConnection(Class resultClass, Object result) {
        if (!contextImpl.isRecording()) return;
        trackConnection(result, resultClass, true, null);
    }

    /**
     * Forwards with the arguments swapped into the order recordWithoutWeblogic expects.
     */
    public void recordOpenInstance(Class resultClass, Object result) {
        recordWithoutWeblogic(result, resultClass);
    }

    /**
     * A null class passes the prefix check and is tracked as opened.
     */
    public void recordWithoutWeblogic(Object result, Class resultClass) {
        if (!contextImpl.isRecording()) return;

        // connections obtained from weblogic classes are ignored
        String name = resultClass == null ? null : resultClass.getName();
        if (name != null && name.startsWith("weblogic.")) return;
        trackConnection(result, resultClass, true, null);
    }

    /**
     * Tracks result as opened and sets batched on the thread, which makes later recordOnce calls
     * on this thread skip until disableRecording clears it.
     */
    public void recordNested(Object result, Class resultClass) {
        if (!contextImpl.isRecording()) return;
        final ExecutionContext cxt = trackConnection(result, resultClass, true, null);
        // trackConnection returns null only when result is not a connection and no context was
        // passed, so batched is set only for real connections.
        if (cxt != null) {
            cxt.batched = true;
        }
    }

    /**
     * Closes only when JdbcSupport recognises result as a connection; closeInstance skips that
     * check.
     */
    public void closeIfPooled(Class resultClass, Object result) {
        if (!JdbcSupport.isConnection(result)) return;
        closeAndRemove(resultClass, result);
    }

    public void closeInstance(Class resultClass, Object result) {
        closeAndRemove(resultClass, result);
    }

    /**
     * A close event is added only while recording, only for objects already tracked as a
     * ControlObjectInfo, and only when isPooledConnection does not report the connection as
     * pooled.
     */
    protected void closeAndRemove(Class resultClass, Object result) {
        if (contextImpl.isRecording()) {
            final ControlObjectView curView = contextImpl.getControlObjectView(result);
            if (curView instanceof ControlObjectInfo && !isPooledConnection(resultClass, result, curView)) {
                contextImpl.addEvent(contextImpl.createCloseEvent((ControlObjectInfo) curView));
            }
        }
        // Removal happens whether or not recording is on, so writeSpecialData no longer finds the
        // connection among open connections.
        openConnections.remove(result);
    }

    /**
     * Reads, by reflection on known logical connection classes, the field that points back to
     * their pool object; unknown classes, a null class, null fields and any reflection error all
     * yield false, in which case closeAndRemove emits the close event.
     */
    private boolean isPooledConnection(Class resultClass, Object result, ControlObjectView curView) {
        if (resultClass == null) return false;
        String name = resultClass.getName();
        try {
            // For these classes, and the one checked next with field poolConnection, a non-null
            // field alone counts as pooled, without consulting the control object tracker.
            if (name.equals("org.mariadb.jdbc.MySQLConnection") || name.equals("org.mariadb.jdbc.MariaDbConnection")) {
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "pooledConnection", null);
                return pooledConnection != null;
            }
            if (name.equals("org.mariadb.jdbc.Connection")) {
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "poolConnection", null);
                return pooledConnection != null;
            }
            if (name.equals("oracle.jdbc.driver.LogicalConnection")) {
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "pooledConnection", null);
                if (pooledConnection == null) return false;
                // Counts as pooled only if the tracker reports that the pool object matches the
                // view found for the closed connection.
                return contextImpl.getControlObjectTracker().matches(pooledConnection, curView);
            }
            // Two hops: the proxy's wrappedConnection, then its pooledConnectionParent field
            // looked up on the named connection class, before the tracker match.
            if (name.equals("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolProxy")) {
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "wrappedConnection", null);
                if (pooledConnection == null) return false;
                pooledConnection = ReflectionUtil.getFieldValue(pooledConnection, pooledConnection.getClass(), "com.microsoft.sqlserver.jdbc.SQLServerConnection",
                                "pooledConnectionParent", null);
                if (pooledConnection == null) return false;
                return contextImpl.getControlObjectTracker().matches(pooledConnection, curView);
            }
            if (name.equals("org.apache.derby.iapi.jdbc.BrokeredConnection")) {
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "control", null);
                if (pooledConnection == null) return false;
                return contextImpl.getControlObjectTracker().matches(pooledConnection, curView);
            }
            if (name.equals("org.h2.jdbcx.JdbcXAConnection$PooledJdbcConnection")) {
                // this$0 holds the enclosing JdbcXAConnection of the inner connection class
                // instance.
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "this$0", null);
                if (pooledConnection == null) return false;
                return contextImpl.getControlObjectTracker().matches(pooledConnection, curView);
            }
            if (name.equals("org.hsqldb.jdbc.JDBCConnection")) {
                Object pooledConnection = ReflectionUtil.getFieldValue(result, resultClass, null, "poolEventListener", null);
                if (pooledConnection == null) return false;
                return contextImpl.getControlObjectTracker().matches(pooledConnection, curView);
            }
            // Any other class is never treated as pooled.
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Parameters are captured only when logArguments is on, recording and event recording are both
     * active, and the target is a prepared statement.
     */
    private boolean shouldRecordParams(Object result) {
        return logArguments && contextImpl.isRecording()
            && contextImpl.isRecordingEvents()
            && JdbcSupport.isPreparedStatement(result);
    }

    /**
     * Stores the literal text "null" for the position; a later setter on the same position
     * replaces the value, since the map keeps one entry per key.
     */
    public void putNull(Object statement, int position) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, "null");
        }
    }

    /**
     * Each typed put stores String.valueOf of the value under the Integer position in this
     * thread's map for the statement, creating the map on first use; for example setInt(2, 42)
     * records 2 -> "42".
     */
    public void putBoolean(Object statement, int position, boolean x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putByte(Object statement, int position, byte x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putShort(Object statement, int position, short x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putInt(Object statement, int position, int x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putLong(Object statement, int position, long x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putFloat(Object statement, int position, float x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putDouble(Object statement, int position, double x) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, String.valueOf(x));
        }
    }

    public void putObject(Object statement, int position, Object x) {
        if (shouldRecordParams(statement)) {
            // String.valueOf calls the argument's toString, which may throw; the placeholder then
            // stands in for the value and the error does not reach the application.
            String toString = "<exception in toString>";
            try {
                toString = String.valueOf(x);
            } catch (Throwable ignored) {
            }
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, toString);
        }
    }

    /**
     * Streams are recorded as a fixed marker and never read, so their content stays untouched for
     * the driver.
     */
    public void putStreamMarker(Object statement, int position) {
        if (shouldRecordParams(statement)) {
            final ExecutionContext context = threadContext();
            SortedMap<Object, String> paramMap = getParamMap(context, statement, true);
            paramMap.put(position, "<stream>");
        }
    }

    /**
     * True for the three pool classes listed, which makes a connection first seen through them
     * during special recording get a dedicated special event in trackConnection.
     */
    private static boolean resolveSqlText(String className) {
        return "org.h2.jdbcx.JdbcConnectionPool".equals(className) ||
            "org.hsqldb.jdbc.JDBCPool".equals(className) ||
            isMariaPoolDataSource(className);
    }

    /**
     * Classes in the MariaDB or MySQL driver packages get an open event on every opened sighting,
     * even when the connection already has an open description; null gives false.
     */
    private static boolean classifySql(String dataSource) {
        return dataSource != null && (dataSource.startsWith("org.mariadb.jdbc")
        		|| dataSource.startsWith("com.mysql."));
    }

    /**
     * && binds tighter than ||, so this is true for MariaDB driver classes other than the pool
     * data source, or for any class in the DB2 driver package; these count as recorded in
     * trackConnection even when the hook passes opened=false.
     */
    private static boolean isMariaDbDriver(String className) {
        return className != null &&
            (className.startsWith("org.mariadb.jdbc") && !isMariaPoolDataSource(className) ||
                className.startsWith("com.ibm.db2.jcc"));
    }

    /**
     * The only class excluded from isMariaDbDriver and included in resolveSqlText.
     */
    private static boolean isMariaPoolDataSource(String className) {
        return "org.mariadb.jdbc.MariaDbPoolDataSource".equals(className);
    }

    /**
     * Central step for every connection hook; results that are not connections are ignored and
     * return cxt unchanged, possibly null.
     */
    private ExecutionContext trackConnection(Object result, Class resultClass, boolean opened,
            ExecutionContext cxt) {
        if (JdbcSupport.isConnection(result)) {
            final String className = resultClass == null ? null : resultClass.getName();

            // Example: opened=false with class org.mariadb.jdbc.MariaDbConnection makes record
            // true through isMariaDbDriver, and classifySql then makes classify true as well.
            boolean record = opened || isMariaDbDriver(className);
            boolean specialActive = contextImpl.isSpecialRecording();
            // Example: opened=false, special recording on and class
            // org.h2.jdbcx.JdbcConnectionPool give record=false and firstInSpecial=true.
            boolean firstInSpecial = !record && specialActive && resolveSqlText(className);
            boolean classify = record && classifySql(className);

            ConnectionData connectionData = null;
            // A new event or entry is created here only when classify forces it or the connection
            // has no open description yet, so repeated sightings of an already described
            // connection add nothing in this block.
            if (classify || contextImpl.getOpenEventDescription(result) == null) {
                // Recorded connections get their open event immediately, described by the JDBC
                // URL.
                if (record) {
                    String eventLabel = describeObject(result);
                    contextImpl.addEvent(contextImpl.createOpenEvent(eventLabel, result));
                } else if (contextImpl.isRecordingEvents()) {
                    MethodEvent firstOpenEvent = (MethodEvent) contextImpl.createPendingOpenEvent(describeObject(result));
                    connectionData = new ConnectionData(firstOpenEvent, result.getClass().getName(), specialActive, firstInSpecial);
                    openConnections.put(result, connectionData);
                }
            }

            // During special recording every connection not recorded directly gets an entry even
            // if no pending event was created above, so writeSpecialData can report it.
            if (specialActive && !record) {
                if (connectionData == null) {
                    MethodEvent openEvent = (MethodEvent) contextImpl.createPendingOpenEvent(describeObject(result));
                    connectionData = new ConnectionData(openEvent, result.getClass().getName(), true, firstInSpecial);
                    openConnections.put(result, connectionData);
                } else if (firstInSpecial) {
                    connectionData.specialEvent = (MethodEvent) contextImpl.createPendingOpenEvent(describeObject(result));
                }
            }

            // Fetches the thread context only when the caller did not supply one.
            if (cxt == null) cxt = threadContext();
            // In pending mode the connection is remembered for finishCall instead of being linked
            // now.
            if (cxt.pendingFlag) {
                cxt.lastKey = result;
            } else if (cxt.lastResult != null && record) {
                contextImpl.linkControlObjects(cxt.lastResult, result, false, false);
            }
        }
        // Non-null whenever result was a connection, which recordNested relies on.
        return cxt;
    }

    /**
     * Uses the connection URL as the description, or the empty string when JdbcSupport cannot get
     * one.
     */
    private String describeObject(Object connection) {
        String s;
        try {
            s = JdbcSupport.getUrl(connection);
        } catch (Throwable t) {
            s = "";
        }
        return s;
    }

    /**
     * The superclass is configured first; the cast then fails with ClassCastException unless the
     * configuration is a SqlProbeConfig.
     */
    @Override
    public void setConfiguration(ProbeConfiguration config, ProbeState probeState, boolean withClassloaderHook) {
        super.setConfiguration(config, probeState, withClassloaderHook);

        SqlProbeConfig sqlConfig = (SqlProbeConfig) config;
        logArguments = sqlConfig.isPreparedParameters();
        // Inverted: replacing literals in unprepared statements turns statement capture off.
        captureStatements = !sqlConfig.isReplaceUnpreparedLiterals();
        captureMessages = sqlConfig.isKeepLiteralsForEvents();

        // When the system property is present it takes precedence over the configuration;
        // Boolean.parseBoolean makes any value other than "true", ignoring case, turn the option
        // off.
        String flag = System.getProperty("zendeno.jdbcRemoveLeadingComment");
        if (flag != null) {
            removeLeadingComment = Boolean.parseBoolean(flag);
        } else {
            removeLeadingComment = sqlConfig.isRemoveLeadingComment();
        }
    }

    /**
     * Keeps the raw SQL on the thread for recordBatch and stores a new StatementInfo with count 1
     * on the context; onContextEnter clears both.
     */
    @Override
    protected StatementInfo createStatementInfo(String description, String sqlText, ExecutionContext cxt) {
        cxt.sqlText = sqlText;
        StatementInfo statement = new StatementInfo(contextImpl, description, 1);
        cxt.statementInfo = statement;
        return statement;
    }

    /**
     * Follows captureStatements, so turning on literal replacement for unprepared statements also
     * turns this off.
     */
    @Override
    protected boolean usesServerPrepare() {
        return captureStatements;
    }

    /**
     * Unprepared SQL is used as its own description without change.
     */
    @Override
    protected String describeUnpreparedSql(String sqlText) {
        return sqlText;
    }

    /**
     * Clears the statement state so text from a previous statement on this thread cannot leak into
     * the next event.
     */
    @Override
    protected void onContextEnter(ExecutionContext cxt) {
        cxt.statementInfo = null;
        cxt.sqlText = null;
    }

    /**
     * Maps are kept per thread, keyed by statement, and sorted with KEY_COMPARATOR so appended
     * parameters come out in position order; with store false a missing map yields null instead of
     * being created.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected SortedMap<Object, String> getParamMap(ExecutionContext context, Object statement,
            boolean store) {
        if (statement == null) return null;
        Map<Object, SortedMap<Object, String>> paramMaps = context.getParamMaps();
        SortedMap<Object, String> stringObjectMap = paramMaps.get(statement);
        if (stringObjectMap == null && store) {
            stringObjectMap = new TreeMap<Object, String>(KEY_COMPARATOR);
            paramMaps.put(statement, stringObjectMap);
        }
        return stringObjectMap;
    }

    /**
     * Builds a custom event for the statement and, when events are recorded, chooses its
     * descriptor by flags: 1 appends the parameter map, 0 uses the raw SQL text, and any other
     * value uses the current batch data.
     */
    @Override
    protected void recordBatch(int flags, ExecutionContext context, StatementInfo statement,
            Object connection, Object threadKey, BatchInfo currentData) {
        final BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(context.threadManager, statement, flags,
            threadKey);
        if (contextImpl.isRecordingEvents()) {
            if (flags == 1) {
                if (logArguments) {
                    // The map is looked up under the connection argument without creating it.
                    SortedMap<Object, String> paramMap = getParamMap(context, connection, false);
                    event.withDescriptor(contextImpl, statement.getDescription() + appendParams(paramMap,
                        (StringBuilder) null));
                }
            } else if (flags == 0) {
                // Raw SQL is shown only when statements are not captured but literals are to be
                // kept for events, with any leading comment stripped as configured.
                if (!captureStatements && captureMessages && context.sqlText != null)
                    event.withDescriptor(contextImpl, stripLeadingComment(context.sqlText));
            } else if (currentData != null) {
                // Parameter text from the batch takes priority over the batch description text.
                if (logArguments && currentData.getParamBuilder() != null) {
                    event.withDescriptor(contextImpl, statement.getDescription() + currentData.getParamBuilder());
                } else if (!captureStatements && captureMessages && currentData.getDescriptionText() != null) {
                    event.withDescriptor(contextImpl, currentData.getDescriptionText());
                }
            }
        }
        // The event is recorded with the statement's count whether or not a descriptor was set.
        contextImpl.recordEvent(event, statement.getCount());
    }

    /**
     * Sends the statement as payload and adds its time and count to the telemetry counters; for
     * example two executions with counts 1 and 3 raise callCount by 4.
     */
    @Override
    protected void onExecute(ExecutionContext context, StatementInfo statement, Object connection) {
        PayloadInfo payloadInfo = statement;
        contextImpl.recordPayload(context.threadManager, payloadInfo);
        totalTime.addAndGet(statement.getTime(4));
        callCount.addAndGet(statement.getCount());
    }

    /**
     * Ends the custom state started for the result associated with the statement key; failures are
     * ignored so they cannot disturb the application's statement.
     */
    @Override
    protected void onStatementEnd(ExecutionContext context) {
        try {
            Object resultSet = lookupResult(context, context.statementKey);
            if (resultSet != null) contextImpl.endCustomState(context.threadManager, resultSet);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Starts the custom state for o with the given flags on this thread's manager.
     */
    @Override
    protected void onRecord(int flags, ExecutionContext context, Object o) {
        contextImpl.startCustomState3(context.threadManager, o, flags);
    }

    /**
     * Drains both counters and reports the call count in slot 0 and the integer average time in
     * slot 1; for example 4 calls totalling 10 give 4 and 2, and no calls give 0 and
     * Long.MIN_VALUE.
     */
    @Override
    public void fillTelemetryData(ProbeContext contextImpl, long[] telemetryData) {
        // getAndSet reads and resets each counter in one step, so executions after this point
        // count toward the next drain.
        long newCallCount = callCount.getAndSet(0);
        long newTotalTime = totalTime.getAndSet(0);
        telemetryData[0] = newCallCount;
        // Guards the division against zero calls.
        if (newCallCount > 0) {
            telemetryData[1] = newTotalTime / newCallCount;
        } else {
            telemetryData[1] = Long.MIN_VALUE;
        }
    }

    /**
     * Called when a connection becomes a control object: a pending event parked by trackConnection
     * is the one published, with the control object info attached; otherwise a fresh open event is
     * created from the unrecorded creation text.
     */
    @Override
    public EventKey.EventCreator getOpenEventCreator() {
        return new EventKey.EventCreator() {
            @Override
            public ProbeEvent createEvent(Object controlObject, ControlObjectInfo controlObjectInfo) {
                if (contextImpl.isRecording() && contextImpl.isRecordingEvents()) {
                    ConnectionData connection = openConnections.get(controlObject);
                    if (connection != null) {
                        // During special recording the entry stays so writeSpecialData can still
                        // report the connection if it is never closed.
                        if (!contextImpl.isSpecialRecording()) {
                            openConnections.remove(controlObject);
                        }
                        MethodEvent event = connection.openEvent;
                        event.setControlObject(controlObjectInfo);
                        contextImpl.addEvent(event);
                        return event;
                    }
                }
                return contextImpl.createOpenEvent(getUnrecordedCreationText(controlObject), controlObject);
            }
        };
    }

    @Override
    public void setRecording(boolean recording, boolean startInternally, boolean specialRecording) {
        // The condition reads this.recording and this.specialRecording before super.setRecording
        // updates them, so it fires only when recording starts or when special recording starts.
        if (recording && !this.recording || recording && specialRecording && !this.specialRecording) {
            synchronized (collectedList) {
                // Collected entries from earlier sessions are discarded, and clearing
                // specialRecorded keeps older connections out of the new session's specialRecorded
                // checks.
                collectedList.clear();
            }
            for (ConnectionData connectionData : openConnections.values()) {
                connectionData.specialRecorded = false;
            }
        }
        super.setRecording(recording, startInternally, specialRecording);
        // Stopping recording zeroes the counters so the next telemetry read does not include calls
        // from before.
        if (!recording) {
            callCount.set(0);
            totalTime.set(0);
        }
    }

    /**
     * Reading is delegated to a new ConnectionLeakFilterProbe, which is returned as the callbacks
     * for the loaded data.
     */
    @Override
    public SpecialDataCallbacks loadSpecial(ActionInputStream actionInputStream, ThreadIdMapper threadIdMapper,
        DescriptorTable descriptorTable, int protocolVersion) throws IOException {
        ConnectionLeakFilterProbe jdbcSpecialData = new ConnectionLeakFilterProbe();
        jdbcSpecialData.loadSpecialEntry(actionInputStream, threadIdMapper, descriptorTable, protocolVersion);
        return jdbcSpecialData;
    }

    /**
     * Writes a header for the first special event descriptor followed by entries each prefixed
     * with true, and ends with false so the reader knows where the list stops.
     */
    @Override
    public void writeSpecialData(byte[] strIndexBuf, EventKey.EventWriteOptions wo, MetaDataImpl md, DataOutputStream dos, DescriptorCollector<ProbeDescriptor> descriptorCollector,
                                 long currentTime) throws IOException {
        EventDescriptor eventDescriptor = md.getSpecialEventMetaData().get(0);
        MetaDataHeader.write(eventDescriptor, dos);

        for (Map.Entry<Object, ConnectionData> entry : openConnections.entrySet()) {
            ConnectionData p = entry.getValue();
            MethodEvent method = p.specialEvent;
            if (method != null) {
                // Example: with the default cutoff, an event started at 5000000 and currentTime
                // 15000000 is 10000000 old and is reported, since the comparison includes
                // equality.
                if (currentTime - method.getStartTime() >= unclosedCutoff) {
                    writeEntry(strIndexBuf, wo, eventDescriptor, dos, descriptorCollector,
                            currentTime, p, method, UNCLOSED_EVENT_TYPE);
                }
            } else {
                method = p.openEvent;
                // Without a special event, only entries seen in the current special session
                // qualify, and only when lookupControlObject finds no control object for the
                // connection.
                if (p.specialRecorded && method != null && currentTime - method.getStartTime() >= unclosedCutoff) {
                    if (contextImpl.lookupControlObject(entry.getKey()) == null) {
                        writeEntry(strIndexBuf, wo, eventDescriptor, dos, descriptorCollector,
                                currentTime, p, method, UNCLOSED_EVENT_TYPE);
                    }
                }
            }
        }
        
        // Runs before the collected list is written, so if expunging makes the removal listener
        // add entries to collectedList, those are written in this same pass.
        openConnections.expungeStaleEntries();

        // Collected entries are written as the second type without a cutoff check and are not
        // removed here; they stay until setRecording clears the list.
        synchronized (collectedList) {
            for (ConnectionData c : collectedList) {
                writeEntry(strIndexBuf, wo, eventDescriptor, dos, descriptorCollector,
                        currentTime, c, c.openEvent, UNCLOSED_COLLECTED_TYPE);
            }
        }

        dos.writeBoolean(false);
    }

    /**
     * Writes one entry: the presence flag, then the event's fields with the given type, its age as
     * the duration and the class name as the only descriptor value.
     */
    private static void writeEntry(byte[] strIndexBuf, EventKey.EventWriteOptions wo, EventDescriptor eventDescriptor, DataOutputStream dos, DescriptorCollector<ProbeDescriptor> descriptorCollector, long currentTime, ConnectionData p, MethodEvent method, int eventType) throws IOException {
        dos.writeBoolean(true);
        method.writeFields(eventType, currentTime - method.getStartTime(),
                new Object[]{ p.className }, dos, strIndexBuf, eventDescriptor, descriptorCollector);
        // Write options may be null; when given, each written event is reported to them.
        if (wo != null) wo.recordEvent(method);
    }
}
