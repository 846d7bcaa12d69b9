/*
 * Reads the destination of a javax.jms.Message through a reflected getJMSDestination handle. The
 * handle is resolved in the static initializer, which runs before INSTANCE is created because it
 * comes first in the source.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Method;

public class JmsLoaderContextImpl implements JmsProbe.DestinationResolver {
	private static final Method destinationMethod;

	static {
		Method destination = null;
		try {
			destination = ReflectionUtil.findMethod(Class.forName("javax.jms.Message"), "getJMSDestination", new Class[0]).value;
		} catch (Throwable e) {
			ProbeHandler.handleThrowable(e);
		}
		destinationMethod = destination;
	}

	public static final JmsLoaderContextImpl INSTANCE = new JmsLoaderContextImpl();

	@Override
	public Object getDestination(Object message) {
		if (destinationMethod != null) {
			try {
				return destinationMethod.invoke(message, ReflectionUtil.NO_ARGS);
			} catch (Throwable e) {
				// ignore it
			}
		}
		// Callers get an empty string on a missing handle or a failed call, while a null
		// destination returned by the message itself still comes back as null.
		return "";
	}
}
