package com.zendeno.common;

import com.zendeno.agent.BuiltinProbe;

/**
 * The built-in probes as the user chooses them, with their display names.
 */
public enum ProbeOption {
    JDBC(BuiltinProbe.JDBC, "JDBC"),
    PERSISTENCE(BuiltinProbe.PERSISTENCE, "JPA/Hibernate"),
    MONGO_DB(BuiltinProbe.MONGO_DB, "MongoDB"),
    CASSANDRA(BuiltinProbe.CASSANDRA, "Cassandra"),
    HBASE(BuiltinProbe.HBASE, "HBase"),
    HTTP_SERVER(BuiltinProbe.HTTP_SERVER, "HTTP server"),
    HTTP_CLIENT(BuiltinProbe.HTTP_CLIENT, "HTTP client"),
    JNDI(BuiltinProbe.JNDI, "JNDI"),
    JMS(BuiltinProbe.JMS, "JMS"),
    RMI(BuiltinProbe.RMI, "RMI"),
    GRPC(BuiltinProbe.GRPC, "gRPC"),
    WS(BuiltinProbe.WS, "Web services"),
    CLASS_LOADER(BuiltinProbe.CLASS_LOADER, "Class loaders"),
    EXCEPTIONS(BuiltinProbe.EXCEPTIONS, "Exceptions"),
    SOCKET(BuiltinProbe.SOCKET, "Sockets"),
    FILE(BuiltinProbe.FILE, "Files"),
    PROCESS(BuiltinProbe.PROCESS, "External processes"),
    GC(BuiltinProbe.GC, "Garbage collector"),
    ALL_CUSTOM(BuiltinProbe.ALL_CUSTOM, "All custom probes");

    private final BuiltinProbe agentProbe;
    private final String displayName;

    ProbeOption(BuiltinProbe agentProbe, String displayName) {
        this.agentProbe = agentProbe;
        this.displayName = displayName;
    }

    public BuiltinProbe getAgentProbe() {
        return agentProbe;
    }

    public String getDisplayName() {
        return displayName;
    }
}
