/*
 * Lets agent code test and query JDBC objects without the calling class referring to java.sql
 * directly. Every public static method delegates to one instance that createImpl picks once, when
 * the class is initialized. JdbcSupportImpl is used when java.sql can be reached, and
 * NoJdbcSupport when the platform loader cannot load java.sql.Connection. The base class is used
 * when the implementation cannot be loaded or created. The base hooks answer false, null or an
 * empty string, so callers get neutral results instead of failures when JDBC is unavailable.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.classloading.ClassLoading;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.sql.DataSource;

public class JdbcSupport {
    /**
     * Assigned once during static initialization and not reassigned in this class, so the choice
     * made by createImpl holds for the life of the class.
     */
    private static JdbcSupport impl = createImpl();

    public static boolean isConnection(Object obj) {
        return impl.matchesConnection(obj);
    }

    public static boolean isStatement(Object obj) {
        return impl.matchesStatement(obj);
    }

    public static boolean isStatementClass(Class clazz) {
        return impl.isStatementType(clazz);
    }

    public static boolean isPreparedStatement(Object obj) {
        return impl.matchesPreparedStatement(obj);
    }

    /**
     * With JdbcSupportImpl the argument is cast to Statement, so a non-statement argument throws
     * ClassCastException to the caller.
     */
    public static Object getConnection(Object statement) throws Exception {
        return impl.resolveConnection(statement);
    }

    /**
     * With JdbcSupportImpl the URL comes from the connection's metadata, and any exception from
     * the driver reaches the caller.
     */
    public static String getUrl(Object connection) throws Exception {
        return impl.resolveUrl(connection);
    }

    public static boolean isDataSourceClass(Class clazz) {
        return impl.isDataSourceType(clazz);
    }

    /**
     * The hooks below hold the neutral answers; the static methods call them on impl, so a
     * subclass supplies real checks by overriding them.
     */
    protected boolean isDataSourceType(Class clazz) {
        return false;
    }

    protected boolean isStatementType(Class clazz) {
        return false;
    }

    protected boolean matchesConnection(Object obj) {
        return false;
    }

    protected boolean matchesStatement(Object obj) {
        return false;
    }

    protected boolean matchesPreparedStatement(Object obj) {
        return false;
    }

    protected Object resolveConnection(Object obj) throws Exception {
        return null;
    }

    protected String resolveUrl(Object obj) throws Exception {
        return "";
    }

    // On newer runtimes java.sql may be absent, so the JDBC-aware implementation is loaded through the platform loader
    private static JdbcSupport createImpl() {
        JdbcSupport jdbcSupport;
        String javaVersion = System.getProperty("java.version");
        try {
            // A version string that starts with "1." means java.sql is visible from this class's
            // own loader, so the implementation is created directly.
            if (javaVersion.startsWith("1."))
                jdbcSupport = new JdbcSupportImpl();
            else {
                try {
                    // Probe first: if the platform loader cannot see java.sql.Connection, no
                    // JDBC-aware class can link, so the jar load below is skipped entirely.
                    ClassLoading.getPlatformLoader().loadClass("java.sql.Connection");
                } catch (Throwable t) {
                    return new NoJdbcSupport();
                }

                // Defines JdbcSupportImpl from the agent jar against the platform loader so that
                // its java.sql references resolve there; a null result falls back to the neutral
                // base class.
                Class<?> clazz = ClassLoading.loadClassFromJar(JdbcSupportImpl.class.getName(), Agent.getAgentPath(),
                        ClassLoading.getPlatformLoader());
                if (clazz != null)
                    jdbcSupport = (JdbcSupport) clazz.newInstance();
                else
                    jdbcSupport = new JdbcSupport();
            }
        } catch (Throwable t) {
            // Any failure here, including instantiation, is printed and replaced by the base
            // class, so initializing JdbcSupport itself never fails.
            t.printStackTrace();
            jdbcSupport = new JdbcSupport();
        }
        return jdbcSupport;
    }

    /**
     * Chosen when java.sql.Connection cannot be loaded; its overrides give the same answers as the
     * base class.
     */
    public static class NoJdbcSupport extends JdbcSupport {
        @Override
        protected boolean matchesConnection(Object obj) {
            return false;
        }

        @Override
        protected boolean matchesStatement(Object obj) {
            return false;
        }

        @Override
        protected boolean matchesPreparedStatement(Object obj) {
            return false;
        }

        @Override
        protected Object resolveConnection(Object obj) throws Exception {
            return null;
        }

        @Override
        protected String resolveUrl(Object obj) throws Exception {
            return "";
        }
    }

    /**
     * Answers with real java.sql and javax.sql type checks; the resolve methods cast their
     * argument and throw ClassCastException for other types.
     */
    public static class JdbcSupportImpl extends JdbcSupport {
        @Override
        protected boolean isStatementType(Class clazz) {
            return Statement.class.isAssignableFrom(clazz);
        }

        @Override
        protected boolean isDataSourceType(Class clazz) {
            return DataSource.class.isAssignableFrom(clazz);
        }

        @Override
        protected boolean matchesConnection(Object obj) {
            return obj instanceof Connection;
        }

        @Override
        protected boolean matchesStatement(Object obj) {
            return obj instanceof Statement;
        }

        @Override
        protected boolean matchesPreparedStatement(Object obj) {
            return obj instanceof PreparedStatement;
        }

        @Override
        protected Object resolveConnection(Object obj) throws Exception {
            Statement s = (Statement) obj;
            return s.getConnection();
        }

        @Override
        protected String resolveUrl(Object obj) throws Exception {
            Connection c = (Connection) obj;
            // getMetaData or getURL may throw SQLException, which propagates through getUrl.
            return c.getMetaData().getURL();
        }
    }
}
