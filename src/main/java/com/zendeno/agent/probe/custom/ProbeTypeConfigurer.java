package com.zendeno.agent.probe.custom;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.probe.intercept.TelemetryEntry;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.probe.injected.TypeCustomizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the probes built from a user's probe class: the embedded probes (reflect.MethodFilter)
 * and the injected probes (injected.ContextHolder). It turns the class's custom type enum into the
 * custom event types of the metadata, and fills the custom telemetries from the class's static
 * telemetry methods when the probe's telemetries are sampled.
 */
public abstract class ProbeTypeConfigurer extends InterceptorProbeBase implements TelemetryFiller {

    private final List<TelemetryEntry> telemetries = new ArrayList<TelemetryEntry>();

    protected ProbeTypeConfigurer() {
        super(true);
    }

    /**
     * Registers the constants of the enum as custom event types, named by their toString and
     * colored when the enum implements TypeCustomizer, and returns their type ids (their ordinals).
     * Without an enum (null, or Enum.class as the annotation's default) there is one custom type.
     */
    public static int[] configureCustomTypes(MetaDataImpl metaData, Class<? extends Enum> customTypes) {
        Object[] constants = customTypes == null ? null : customTypes.getEnumConstants();
        if (constants == null || constants.length == 0) {
            metaData.customTypeNames(BaseProbe.MSG_EVENT);
            return new int[] {0};
        }
        String[] names = new String[constants.length];
        int[] colors = new int[constants.length];
        int[] typeIds = new int[constants.length];
        boolean colored = false;
        for (int i = 0; i < constants.length; i++) {
            names[i] = constants[i].toString();
            typeIds[i] = i;
            if (constants[i] instanceof TypeCustomizer) {
                colors[i] = ((TypeCustomizer) constants[i]).getColor();
                colored = true;
            }
        }
        metaData.customTypeNames(names);
        if (colored) {
            metaData.customColors(colors);
        }
        return typeIds;
    }

    /**
     * The telemetry methods of the probe class, in the order of the custom telemetries of the
     * metadata.
     */
    public List<TelemetryEntry> getTelemetries() {
        return telemetries;
    }

    /**
     * The user's probe class, or null once it has been unloaded.
     */
    protected abstract Class getProbeClass();

    /**
     * Calls each telemetry method; floating values are scaled by the entry's multiplier. A
     * telemetry whose method cannot be called reads 0.
     */
    public void fillTelemetryData(ProbeContext probeContext, long[] values) {
        Class probeClass = getProbeClass();
        boolean ignored = InstrumentationCallee.setIgnoredForInstrumentation(true);
        try {
            for (int i = 0; i < telemetries.size() && i < values.length; i++) {
                TelemetryEntry telemetry = telemetries.get(i);
                values[i] = 0;
                Method method = telemetry.resolveMethod(probeClass);
                if (method != null) {
                    try {
                        Number value = (Number) method.invoke(null);
                        if (value != null) {
                            values[i] = telemetry.isFloating() ? (long) (value.doubleValue() * telemetry.getMultiplier())
                                    : value.longValue() * telemetry.getMultiplier();
                        }
                    } catch (Throwable t) {
                        ProbeErrorLogger.log(t);
                    }
                }
            }
        } finally {
            if (!ignored) {
                InstrumentationCallee.setIgnoredForInstrumentation(false);
            }
        }
    }
}
