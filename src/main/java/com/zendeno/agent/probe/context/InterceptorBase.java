/*
 * Base for interceptors that hold a probe and expose its interception methods as
 * InterceptionDefinition arrays. Each interceptor builds a callee class name from a probe name,
 * "P", its formatted metadata id and "Callee". registerProbes loads those classes and writes the
 * probe into their public static probe field. A single static enabled flag is shared by all
 * instances.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.util.List;

public abstract class InterceptorBase
        implements Interceptor {
    private static final String CALLEE_SUFFIX = "Callee";
    private static boolean enabled;
    protected final Probe probe;

    protected InterceptorBase(Probe probe) {
        this.probe = probe;
    }

    // Injects the probe into the static "probe" field of each generated callee class.
    public static void registerProbes(List<InterceptorBase> probes, String name) {
        for (InterceptorBase interceptorBase : probes) {
            if ((interceptorBase.getProbe() instanceof InterceptorProbeBase)) {

                // Any failure, such as a missing class or field, is swallowed so the remaining
                // interceptors still get registered.
                try {

                    Class callee = Class.forName(interceptorBase.getCalleeClassName(name));

                    callee.getField("probe").set(null, interceptorBase.getProbe());
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * An InterceptorProbeBase returns its own definitions. A plain InterceptorProbe's methods are
     * converted one by one, each with cleared enter parameter indices, a zero long and the common
     * ProbeCallee target. Any other probe yields null.
     */
    public InterceptionDefinition[] getInterceptionMethods2() {
        if ((this.probe instanceof InterceptorProbeBase)) {

            return ((InterceptorProbeBase) this.probe).getInterceptionMethods();
        }
        if ((this.probe instanceof InterceptorProbe)) {

            InterceptionMethod[] interceptionMethods = ((InterceptorProbe) this.probe).getInterceptionMethods();

            if (interceptionMethods == null) {
                return null;
            }

            InterceptionDefinition[] result = new InterceptionDefinition[interceptionMethods.length];

            for (int i = 0; i < result.length; i++) {
                result[i] = new InterceptionDefinition(interceptionMethods[i].getClassName(), interceptionMethods[i].getMethodName(), interceptionMethods[i].getMethodSignature(), 0L).clearEnterParameterIndices();
                result[i].setTargetClassName("com/zendeno/agent/ProbeCallee");
            }

            return result;
        }

        return null;
    }

    public abstract int getMetaDataId();

    public Probe getProbe() {
        return this.probe;
    }

    public String getCalleeClassName(String internalProbeName) {
        // For example, probe name "a/B" with metadata id 7 gives "a/BP7Callee", and id -7 gives
        // "a/BPM7Callee".
        return internalProbeName + getIdSuffix() + "Callee";
    }

    protected String getIdSuffix() {
        return "P" + formatId(getMetaDataId());
    }

    // negative ids are written with an "M" prefix
    protected final String formatId(int metaDataId) {
        return metaDataId < 0 ? "M" + -metaDataId : String.valueOf(metaDataId);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        InterceptorBase.enabled = enabled;
    }
}
