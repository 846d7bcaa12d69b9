package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.util.InterceptionDefinition;

public abstract class JpaInterceptor extends InterceptorProbeBase {
	protected final JpaProbe jpaProbe;
	protected final boolean detailedInstrumentation;

	public abstract InterceptionDefinition[] getBaseInterceptionMethods();
	public abstract InterceptionDefinition[] getExtraInterceptionMethods();

	public JpaInterceptor(JpaProbe jpaProbe, boolean detailedInstrumentation) {
		super(jpaProbe.isEntityTelemetry());

		this.jpaProbe = jpaProbe;
		this.detailedInstrumentation = detailedInstrumentation;
	}

	protected JpaProbe.ThreadState getOwnerState() {
		return jpaProbe.getThreadState();
	}

	@Override
	public final InterceptionDefinition[] getInterceptionMethods() {
		InterceptionDefinition[] baseMethods = getBaseInterceptionMethods();

		if (!detailedInstrumentation) {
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
