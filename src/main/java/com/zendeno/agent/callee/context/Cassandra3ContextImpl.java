/*
 * Reads, through reflection, the prepared statement behind a Cassandra driver BoundStatement and
 * the query text of a PreparedStatement. Both Method handles are looked up once when the class
 * initializes and are shared by the single INSTANCE. unwrap returns the kind of object that
 * getQuery reads. Each accessor returns null when its handle is missing or the reflective call
 * throws.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.ContextProvider;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class Cassandra3ContextImpl implements ContextProvider.ExecuteRequest {

	public static final Cassandra3ContextImpl INSTANCE = new Cassandra3ContextImpl();

	private static final Method preparedStatementMethod;
	private static final Method queryStringMethod;

	static {
		Method preparedStatement = null;
		Method queryString = null;

		try {
			// Both lookups share one try and run in order. If the BoundStatement lookup fails,
			// both handles stay null. If only the second lookup fails, unwrap still works.
			preparedStatement = ReflectionUtil.makeAccessible(Class.forName("com.datastax.driver.core.BoundStatement").getMethod("preparedStatement"));
			queryString = ReflectionUtil.makeAccessible(Class.forName("com.datastax.driver.core.PreparedStatement").getMethod("getQueryString"));
		} catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}

		preparedStatementMethod = preparedStatement;
		queryStringMethod = queryString;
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
		if (queryStringMethod != null) {
			try {
				return queryStringMethod.invoke(instance, ReflectionUtil.NO_ARGS);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
				return null;
			}
		} else {
			return null;
		}
	}
}
