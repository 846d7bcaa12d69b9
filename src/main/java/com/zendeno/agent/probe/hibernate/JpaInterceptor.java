/*
 * Base for JPA interceptors: it ties each interceptor to its owning JpaProbe and builds the list
 * of methods to intercept. Subclasses supply a base list and an extra list. In query mode only the
 * base list is used; otherwise the extras are appended to it.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.util.InterceptionDefinition;

public abstract class JpaInterceptor extends InterceptorProbeBase {
	protected final JpaProbe owner;
	protected final boolean queryMode;

	public abstract InterceptionDefinition[] getBaseInterceptionMethods();
	public abstract InterceptionDefinition[] getExtraInterceptionMethods();

	public JpaInterceptor(JpaProbe owner, boolean queryMode) {
		// The superclass receives the owner's entity-telemetry setting, so an interceptor follows
		// whatever the probe was constructed with.
		super(owner.isEntityTelemetry());

		this.owner = owner;
		this.queryMode = queryMode;
	}

	/**
	 * Gives subclasses the per-thread ProbeState kept by the owning probe.
	 */
	protected JpaProbe.ProbeState getOwnerState() {
		return owner.getThreadState();
	}

	@Override
	public final InterceptionDefinition[] getInterceptionMethods() {
		InterceptionDefinition[] baseMethods = getBaseInterceptionMethods();

		if (!queryMode) {
			InterceptionDefinition[] extraMethods = getExtraInterceptionMethods();

			InterceptionDefinition[] allInterceptionMethods = new InterceptionDefinition[baseMethods.length + extraMethods.length];
			System.arraycopy(baseMethods, 0, allInterceptionMethods, 0, baseMethods.length);
			System.arraycopy(extraMethods, 0, allInterceptionMethods, baseMethods.length, extraMethods.length);

			return allInterceptionMethods;
		} else {
			return baseMethods;
		}
	}
}
