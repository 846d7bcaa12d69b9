/*
 * Reflective accessors for com.datastax.oss driver statements. unwrap gets the prepared statement
 * from a DefaultBoundStatement, getQuery reads the text of a PreparedStatement, and getSimpleQuery
 * reads the text of a DefaultSimpleStatement. The three Method handles are resolved once in the
 * static initializer and shared by the single INSTANCE. Each accessor returns null when its handle
 * is null or the call throws, and in the second case it first passes the throwable to
 * ProbeHandler.handleThrowable.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.ContextProvider;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class CassandraContextImpl implements ContextProvider.ProcessRequest {

	public static final CassandraContextImpl INSTANCE = new CassandraContextImpl();

	private static final Method preparedStatementMethod;
	private static final Method queryMethod;
	private static final Method simpleQueryMethod;

	static {
		Method preparedStatement = null;
		Method query = null;
		Method simpleQuery = null;

		// All three lookups sit in one try, so a failure skips the ones after it. A missing
		// DefaultBoundStatement class leaves every handle null, while a failure on the third
		// lookup keeps the first two.
		try {
			preparedStatement = ReflectionUtil.makeAccessible(Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement").getMethod("getPreparedStatement"));
			query = ReflectionUtil.makeAccessible(Class.forName("com.datastax.oss.driver.api.core.cql.PreparedStatement").getMethod("getQuery"));
			simpleQuery = ReflectionUtil.makeAccessible(Class.forName("com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement").getMethod("getQuery"));
		} catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}

		preparedStatementMethod = preparedStatement;
		queryMethod = query;
		simpleQueryMethod = simpleQuery;
	}

	@Override
	public Object unwrap(Object instance) {
		if (preparedStatementMethod != null) {
			try {
				return preparedStatementMethod.invoke(instance, ReflectionUtil.NO_ARGS);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public Object getQuery(Object instance) {
		if (queryMethod != null) {
			try {
				return queryMethod.invoke(instance, ReflectionUtil.NO_ARGS);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public Object getSimpleQuery(Object instance) {
		if (simpleQueryMethod != null) {
			try {
				return simpleQueryMethod.invoke(instance, ReflectionUtil.NO_ARGS);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
				return null;
			}
		} else {
			return null;
		}
	}
}
