package com.zendeno.agent.util;

import com.zendeno.agent.probe.context.Interceptor;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.Arrays;
import java.util.Set;

public class InterceptionDefinition extends InterceptionMethod implements Cloneable {

    private final static int[] EMPTY_INDEXES = new int[0];

    public final static long FLAG_2 = 2;
    public final static long FLAG_4 = 4;
    public final static long FLAG_16 = 16;
    public final static long FLAG_32 = 32;
    public final static long FLAG_64 = 64;
    public final static long FLAG_256 = 256;
    public final static long FLAG_512 = 512;
    public final static long FLAG_1024 = 1024;
    public final static long FLAG_2048 = 2048;
    public final static long FLAG_4096 = 4096;
    public final static long FLAG_6144 = FLAG_4096 | FLAG_2048;
    public final static long FLAG_5120 = FLAG_1024 | FLAG_4096;
    public final static long FLAG_8192 = 8192;
    public final static long FLAG_16384 = 16384;
    public final static long FLAG_65536 = 65536;
    public final static long FLAG_131072 = 131072;
    public final static long FLAG_262144 = 262144;
    public final static long FLAG_524288 = 524288;
    public final static long FLAG_1048576 = 1048576;
    public final static long FLAG_2104320 = 2104320;
    public final static long FLAG_4194304 = 4194304;
    public final static long FLAG_8388608 = 8388608;
    public final static long FLAG_16777216 = 16777216;
    public final static long FLAG_33554432 = 33554432;
    public final static long FLAG_67108864 = 67108864;
    public final static long FLAG_134217728 = 134217728;
    public final static long FLAG_268435456 = 268435456;
    public final static long FLAG_536870912 = 536870912;
    public final static long FLAG_1073741824 = 1073741824;
    public final static long FLAG_2147483648 = 2147483648L;

    public final static long FLAG_4294967296 = 1L << 32;
    public final static long FLAG_8589934592 = 1L << 33;
    public final static long FLAG_17179869184 = 1L << 34;
    public final static long FLAG_34359738368 = 1L << 35;
    public final static long FLAG_68719476736 = 1L << 36;
    public final static long FLAG_137438953472 = 1L << 37;
    public final static long FLAG_274877906944 = 1L << 38;
    public final static long FLAG_549755813888 = 1L << 39;
    public final static long FLAG_1099511627776 = 1L << 40;

    public final static int NO_INDEX = -1;

    private long flags;
    private int[] enterParameterIndices = EMPTY_INDEXES;
    private int[] exitParameterIndices = EMPTY_INDEXES;
    private String[] parameterNames = null;
    private int interceptorId = Integer.MAX_VALUE;
    private Interceptor instrumentationTarget;
    private Set<InterceptionMethod> interceptedMethods;
    private String targetMethodName;
    private String targetClassName;
    private InterceptionCategory filter;
    private boolean inverted;
    private int filterIndex = -1;
    private int priority;

    private InterceptionMethod[] enterMethods;
    private InterceptionMethod[] exitMethods;

    private boolean enabled = true;
    private boolean exclusive;
    private boolean verbose;

    public enum MatchMode {
        COMPLETE,
        STARTS_WITH,
        ENDS_WITH
    }

    public InterceptionDefinition(String className, String methodName, String methodSignature, long flags) {
        super(className, methodName, methodSignature);
        this.flags = flags;
    }

    public InterceptionDefinition(String methodName, String methodSignature, long flags) {
        this(null, methodName, methodSignature, flags);
    }

    public InterceptionDefinition copyWithRemap(String[] replacements, InterceptionCategory oldFilterValue, InterceptionCategory newFilterValue) {
        InterceptionDefinition remapped = new InterceptionDefinition(
                remapClassName(replacements, getClassName()), getMethodName(),
                remapSignature(replacements, getMethodSignature()), getFlags()
        );
        if ((flags & FLAG_524288) != 0) {
            throw new IllegalArgumentException("package selection not yet supported for shading");
        }
        remapped.filter = filter == oldFilterValue ? newFilterValue : filter;
        remapped.enterParameterIndices = enterParameterIndices;
        remapped.exitParameterIndices = exitParameterIndices;
        remapped.parameterNames = parameterNames;
        remapped.interceptorId = interceptorId;
        remapped.instrumentationTarget = instrumentationTarget;
        remapped.targetMethodName = targetMethodName;
        remapped.targetClassName = targetClassName;
        remapped.inverted = inverted;
        remapped.filterIndex = filterIndex;
        remapped.priority = priority;
        remapped.enterMethods = remapMethods(replacements, enterMethods);
        remapped.exitMethods = remapMethods(replacements, exitMethods);
        remapped.enabled = enabled;
        remapped.exclusive = exclusive;
        remapped.verbose = verbose;
        return remapped;
    }

    private static InterceptionMethod[] remapMethods(String[] replacements, InterceptionMethod[] methods) {
        if (methods == null) {
            return null;
        }
        InterceptionMethod[] result = new InterceptionMethod[methods.length];
        for (int i = 0; i < methods.length; i++) {
            result[i] = new InterceptionMethod(
                    remapClassName(replacements, methods[i].getClassName()), methods[i].getMethodName(),
                    remapSignature(replacements, methods[i].getMethodSignature())
            );
        }
        return result;
    }

    private static String remapSignature(String[] replacements, String methodSignature) {
        if (methodSignature != null) {
            for (int i = 0; i < replacements.length; i += 2) {
                String oldName = replacements[i];
                String newName = replacements[i + 1];
                methodSignature = methodSignature.replace("L" + oldName, "L" + newName);
            }
        }
        return methodSignature;
    }

    private static String remapClassName(String[] replacements, String className) {
        if (className != null) {
            for (int i = 0; i < replacements.length; i += 2) {
                String oldName = replacements[i];
                String newName = replacements[i + 1];
                if (className.startsWith(oldName)) {
                    className = newName + className.substring(oldName.length());
                }
            }
        }
        return className;
    }

    /* ---------------------------------------------------------------------------------------------------------------
     * Getters
     * ---------------------------------------------------------------------------------------------------------------
     */

    public boolean isCallerRestricted() {
        return (getFlags() & FLAG_32) > 0;
    }

    public boolean isReturnCaptured() {
        return (getFlags() & FLAG_256) > 0;
    }

    public boolean hasCaptureFlags() {
        return (getFlags() & (FLAG_16 | FLAG_32 | FLAG_64 | FLAG_512)) > 0;
    }

    public boolean hasMethodNameAndSignature() {
        return getMethodName() != null && getMethodName().length() > 0 && getMethodSignature() != null && getMethodSignature().length() > 0;
    }

    public boolean isPackageWildcard() {
        return ((getFlags() & FLAG_16) > 0) && (getMethodName() == null || getMethodName().length() == 0);
    }

    public boolean usesFilterIndex() {
        return ((getFlags() & FLAG_4194304) > 0);
    }

    public MatchMode getMatchMode() {
        if ((getFlags() & FLAG_33554432) > 0) {
            return MatchMode.STARTS_WITH;
        } else if ((getFlags() & FLAG_16777216) > 0) {
            return MatchMode.ENDS_WITH;
        } else {
            return MatchMode.COMPLETE;
        }
    }

    public boolean usesMethodId() {
        return (getFlags() & FLAG_262144) > 0;
    }

    /*
     * The callee generator (probe.callee.TargetDefinition) also reads these hook forms: a trailing throwable or
     * replacement argument, and a constant passed as first argument. No definition of this tree asks for them.
     */

    public boolean isThrowableMethod() {
        return false;
    }

    public boolean isReplaceMethod() {
        return false;
    }

    public boolean isPassConstantForEnter() {
        return false;
    }

    public boolean isPassConstantForExit() {
        return false;
    }

    public boolean isPassConstantForException() {
        return false;
    }

    /* ---------------------------------------------------------------------------------------------------------------
     * equals etc.
     * ---------------------------------------------------------------------------------------------------------------
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        InterceptionDefinition that = (InterceptionDefinition) o;
        if (flags != that.flags) {
            return false;
        }
        if (filterIndex != that.filterIndex) {
            return false;
        }
        if (priority != that.priority) {
            return false;
        }
        if (!Arrays.equals(enterParameterIndices, that.enterParameterIndices)) {
            return false;
        }
        return Arrays.equals(parameterNames, that.parameterNames);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (flags ^ (flags >>> 32));
        result = 31 * result + Arrays.hashCode(enterParameterIndices);
        result = 31 * result + Arrays.hashCode(parameterNames);
        return result;
    }

    @Override
    public String toString() {
        return "InterceptionDefinition{" +
                "flags=" + flags +
                ", enterParameterIndices=" + Arrays.toString(enterParameterIndices) +
                ", interceptorId=" + interceptorId +
                ", instrumentationTarget=" + instrumentationTarget +
                "} " + super.toString();
    }

    /* ---------------------------------------------------------------------------------------------------------------
     * Builder Methods
     * ---------------------------------------------------------------------------------------------------------------
     */

    /**
     * Sets the target class name.
     */
    public void setTargetClassName(String targetClassName) {
        this.targetClassName = targetClassName;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    /**
     * Sets the target method name.
     */
    public InterceptionDefinition setTargetMethodName(String methodName) {
        this.targetMethodName = methodName;
        return this;
    }

    public String getTargetMethodName() {
        return targetMethodName;
    }

    public void setMethodSignature(String methodSignature) {
        this.methodSignature = methodSignature;
    }

    /**
     * Sets the filter value for this interception method.
     */
    public InterceptionDefinition setFilter(InterceptionCategory filterValue) {
        this.filter = filterValue;
        return this;
    }

    public InterceptionCategory getFilter() {
        return filter;
    }

    /**
     * Sets the filter index. Requires a target method name and explicit enter parameters, and cannot be combined
     * with the method id or filter index flags.
     */
    public InterceptionDefinition setFilterIndex(int filterIndex) {
        checkArgument((flags & FLAG_262144) == 0, "cannot combine with USE_METHOD_ID");
        checkArgument((flags & FLAG_4194304) == 0, "cannot combine with FILTER_INDEX");
        checkArgument(targetMethodName != null, "must use targetMethodName");
        checkArgument(enterParameterIndices != null && enterParameterIndices.length > 0, "must use explicit enter parameters");
        this.filterIndex = filterIndex;
        return this;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public boolean isInverted() {
        return inverted;
    }

    public InterceptionDefinition setInverted(boolean inverted) {
        this.inverted = inverted;
        return this;
    }

    public InterceptionMethod[] getEnterMethods() {
        return enterMethods;
    }

    public InterceptionDefinition setEnterMethods(InterceptionMethod... enterMethods) {
        this.enterMethods = enterMethods;
        return this;
    }

    public InterceptionMethod[] getExitMethods() {
        return exitMethods;
    }

    public InterceptionDefinition setExitMethods(InterceptionMethod... exitMethods) {
        this.exitMethods = exitMethods;
        return this;
    }

    private static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException(message);
        }
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public InterceptionDefinition setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
        return this;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public InterceptionDefinition setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Sets the enter parameter indices.
     */
    public InterceptionDefinition setEnterParameterIndices(int... parameterIndices) {
        this.enterParameterIndices = parameterIndices;
        return this;
    }

    /**
     * Returns the indices for enter parameters.
     */
    public int[] getEnterParameterIndices() {
        return enterParameterIndices;
    }

    /**
     * Sets the exit parameter indices.
     */
    public InterceptionDefinition setExitParameterIndices(int... exitParameterIndices) {
        this.exitParameterIndices = exitParameterIndices;
        return this;
    }

    /**
     * Returns the indices for exit parameters.
     */
    public int[] getExitParameterIndices() {
        return exitParameterIndices;
    }

    /**
     * Sets the enter parameter indices to null.
     */
    public InterceptionDefinition clearEnterParameterIndices() {
        this.enterParameterIndices = null;
        return this;
    }

    /**
     * Sets names of enter parameters.
     */
    public InterceptionDefinition setParameterNames(String... parameterNames) {
        this.parameterNames = parameterNames;
        return this;
    }

    /**
     * Returns names for enter parameters
     */
    public String[] getParameterNames() {
        return parameterNames;
    }

    /**
     * Sets the priority for the probe location.
     */
    public InterceptionDefinition setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Returns the priority for the probe location.
     */
    public int getPriority() {
        return priority;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public void setInterceptorId(int interceptorId) {
        this.interceptorId = interceptorId;
    }

    public Interceptor getInstrumentationTarget() {
        return instrumentationTarget;
    }

    public void setInstrumentationTarget(Interceptor instrumentationTarget) {
        this.instrumentationTarget = instrumentationTarget;
    }

    public Set<InterceptionMethod> getInterceptedMethods() {
        return interceptedMethods;
    }

    public void setInterceptedMethods(Set<InterceptionMethod> interceptedMethods) {
        this.interceptedMethods = interceptedMethods;
    }

    /**
     * If false, this interception method is turned off. True by default.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * If false, this interception method is turned off.
     */
    public InterceptionDefinition setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isNotSkipped() {
        return (getFlags() & FLAG_8192) == 0;
    }

    public boolean isNotGenerated() {
        return (getFlags() & FLAG_1024) == 0;
    }

    public boolean isNotBridge() {
        return (getFlags() & FLAG_2048) == 0;
    }

    public boolean isNotLocal() {
        return (getFlags() & FLAG_4096) == 0;
    }

    public boolean hasFilterFlag() {
        return (getFlags() & FLAG_16384) > 0;
    }

    public boolean hasHiddenFlag() {
        return (getFlags() & FLAG_65536) > 0;
    }

    public boolean isShaded() {
        return (getFlags() & FLAG_268435456) != 0;
    }

    /**
     * Returns a copy of this interception method.
     */
    public InterceptionDefinition copy() {
        try {
            return (InterceptionDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            // never thrown
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
