/*
 * Enumerates the built-in probes. Each constant pairs a negative integer code with a class name
 * string, and fromClassName maps such a string back to its constant by linear search.
 */
package com.zendeno.agent;

public enum BuiltinProbe {
    JDBC(-1, "builtin.JdbcProbe"),
    PERSISTENCE(-14, "builtin.PersistenceProbe"),
    MONGO_DB(-35, "builtin.MongoDbProbe"),
    CASSANDRA(-36, "builtin.CassandraProbe"),
    HBASE(-37, "builtin.HbaseProbe"),
    ALL_CUSTOM(-41, "builtin.AllCustom"),
    HTTP_SERVER(-4, "builtin.HttpServerProbe"),
    HTTP_CLIENT(-21, "builtin.HttpClientProbe"),
    JNDI(-3, "builtin.JndiProbe"),
    JMS(-2, "builtin.JmsProbe"),
    RMI(-32, "builtin.RmiProbe"),
    GRPC(-47, "builtin.GrpcProbe"),
    WS(-33, "builtin.WsProbe"),
    CLASS_LOADER(-5, "builtin.ClassLoaderProbe"),
    EXCEPTIONS(-19, "builtin.ExceptionProbe"),
    SOCKET(-11, "builtin.SocketProbe"),
    FILE(-10, "builtin.FileProbe"),
    PROCESS(-12, "builtin.ProcessProbe"),
    GC(-46, "builtin.GCProbe");

    /**
     * Codes do not follow declaration order (JDBC -1, PERSISTENCE -14, HTTP_SERVER -4), so
     * ordinal() cannot stand in for this value.
     */
    private final int code;
    private final String className;

    BuiltinProbe(int code, String className) {
        this.code = code;
        this.className = className;
    }

    public int getCode() {
        return code;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Compares the argument with every constant using equals. A null or unmatched name returns
     * null, so callers must check the result before using it.
     */
    public static BuiltinProbe fromClassName(String className) {
        for (BuiltinProbe probe : values()) {
            if (probe.getClassName().equals(className)) {
                return probe;
            }
        }
        return null;
    }
}
