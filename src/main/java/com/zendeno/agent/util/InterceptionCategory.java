/*
 * Lists the interception categories, each pairing a main class name with extra class names that go
 * with it. Names are stored exactly as written, some with a sub-package segment and some without.
 * getIndex derives a 1-based index from the declaration position.
 */
package com.zendeno.agent.util;

/** Please note: Don't change the order of the constants,
 * the index is derived from the ordinal.
 */
public enum InterceptionCategory
{
    /**
     * Positions start at 0, so SCRIPT has index 1 and the last constant, JETTY_HANDLER, has 36.
     * New constants must go at the end to keep existing indexes unchanged.
     */
    SCRIPT("ScriptLoaderContextImpl"),
    COROUTINES("tracking.CoroutineLoaderContextImpl"),
    APACHE_5_HTTP("httpclient.Apache5HttpLoaderContextImpl"),
    APACHE_4_HTTP("httpclient.Apache4HttpLoaderContextImpl"),
    /**
     * Several constants list the same extra name, such as the three Mongo constants sharing
     * mongo.MongoCommonContext.
     */
    MONGO_SYNC("mongo.MongoSyncLoaderContextImpl", new String[] {"mongo.MongoCommonContext"}),
    MONGO_3_ASYNC("mongo.Mongo3AsyncLoaderContextImpl", new String[] {"mongo.MongoCommonContext"}),
    MONGO_4_ASYNC("mongo.Mongo4AsyncLoaderContextImpl", new String[] {"mongo.MongoCommonContext"}),
    NETTY_HTTP1("netty.NettyHttp1LoaderContextImpl"),
    NETTY_HTTP2("netty.NettyHttp2LoaderContextImpl"),
    SERVLET("web.ServletLoaderContextImpl"),
    JAKARTA_SERVLET("web.JakartaServletLoaderContextImpl"),
    VERTX("tracking.VertxLoaderContextImpl"),
    JMS("JmsLoaderContextImpl"),
    JAKARTA_JMS("JakartaJmsLoaderContextImpl"),
    WS("web.WsLoaderContextImpl"),
    JAKARTA_WS("web.JakartaWsLoaderContextImpl"),
    REACTOR_CLIENT("httpclient.ReactorClientLoaderContextImpl"),
    JAVA_RX2_LOADER_CONTEXT("httpclient.RxJava2LoaderContextImpl"),
    CASSANDRA3_CONTEXT("Cassandra3ContextImpl"),
    CASSANDRA_CONTEXT("CassandraContextImpl"),
    HIBERNATE_4("persistence.Hibernate4ContextImpl", new String[] {"persistence.HibernateCriteriaHelper"}),
    HIBERNATE_3("persistence.Hibernate3ContextImpl", new String[] {"persistence.HibernateCriteriaHelper"}),
    ECLIPSE_LINK("persistence.EclipseLinkContextImpl"),
    OPENJPA("persistence.OpenJpaContextImpl"),
    WEBLOGIC("tracking.WeblogicContextImpl"),
    WILDFLY("tracking.WildflyContextImpl"),
    OKHTTP("httpclient.OkHttpContextImpl", new String[] {"httpclient.OkHttpContextImpl$Pre44"}),
    WS_FIBER("web.WsFiberContextImpl"),
    WS_APACHE3("web.WsApache3ContextImpl"),
    WS_AXIS("web.WsAxisContextImpl"),
    HBASE("HbaseContextImpl"),
    SPLIT("SplitContextImpl"),
    COMPLEXITY("ComplexityContextImpl"),
    GRPC("rpc.GrpcContextImpl"),
    NETTY_HTTP2_GRPC("netty.NettyHttp2LoaderContextImplGrpc"),
    JETTY_HANDLER("web.JettyLoaderContextImpl"),
    ;
    
    private final String className;
    private final String[] extraClassNames;

    private InterceptionCategory(String className, String[] extraClassNames)
    {
        this.className = className;
        this.extraClassNames = extraClassNames;
    }

    private InterceptionCategory(String className)
    {
        // Constants without extras get an empty array, never null.
        this(className, new String[] {});
    }

    public int getIndex()
    {
        // Adding 1 means no constant has index 0.
        return ordinal() + 1;
    }

    public String getClassName()
    {
        return className;
    }

    public String[] getExtraClassNames()
    {
        // Returns the internal array itself, shared by all callers, so it must not be modified.
        return extraClassNames;
    }
}
