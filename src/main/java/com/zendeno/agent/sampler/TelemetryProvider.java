/*
 * Computes process and system CPU load from cumulative CPU times read natively. getDescriptions
 * builds the descriptor list once and sets the hasProcessLoad and hasSystemLoad flags; it must run
 * before collectValues, which sizes its array from that list. Each collectValues call writes
 * subclass values from fillExtraValues first, then process load, then system load. It then stores
 * the sample time that the next call's deltas use, and reset clears that time so the next sample
 * only records baselines.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.util.JavaVersion;

import java.util.ArrayList;
import java.util.List;

public class TelemetryProvider {

    public static final String SYSTEM_LOAD_NAME = "System load";
    public static final String PROCESS_LOAD_NAME = "Process load";

    /**
     * Load values are fixed-point, with 10000 meaning full load across all processors, so 2500 is
     * 25 percent.
     */
    public static final int LOAD_SCALE = 10000;
    private static final long MILLIS_TO_NANOS = 1000000;

    /**
     * Whole percent from the last process load, -1 until one is computed.
     */
    protected int processLoadPercent = -1;

    protected final long cpuUnitDivisor;

    protected long lastSampleNanos;
    protected long lastSystemCpu;
    protected long lastProcessCpu;

    protected List<Sampler.TelemetryDescriptor> descriptions;
    protected boolean hasSystemLoad;
    protected boolean hasProcessLoad;

    public TelemetryProvider() {
        // divisor applied to the native process CPU time when computing the load
        if (isLoadSupported()) {
            // With load support the native CPU times are used without scaling.
            cpuUnitDivisor = 1;
        } else {
            // Without load support the divisor is 10000 on Unix systems other than Linux and
            // macOS, and 1000000 elsewhere.
            if (JavaVersion.isUnix() && !JavaVersion.isLinux() && !JavaVersion.isMac()) {
                cpuUnitDivisor = MILLIS_TO_NANOS / 100L;
            } else {
                cpuUnitDivisor = MILLIS_TO_NANOS;
            }
        }
    }

    /**
     * Subclass hook that writes its values from index 0 and returns how many it wrote; the load
     * values follow at that index.
     */
    protected int fillExtraValues(boolean forSession, long values[], long elapsedMillis) {
        return 0;
    }

    public long getAvailablePermGen() {
        return -1;
    }

    public final long[] collectValues(boolean forSession) {
        long values[] = new long[descriptions.size()];
        long thisSampleNanos = System.nanoTime();
        // Right after reset, lastSampleNanos is 0, so this value is huge, but the load
        // computations ignore it on that sample.
        long elapsedMillis = (thisSampleNanos - lastSampleNanos) / MILLIS_TO_NANOS;

        int valueIndex = fillExtraValues(forSession, values, elapsedMillis);

        // the load values are appended after the extra values
        if (hasProcessLoad) {
            long processLoad = sampleProcessLoad(elapsedMillis);
            values[valueIndex++] = processLoad;
            // System load is sampled only when process load is, matching addLoadDescriptions,
            // which adds the system entry only after the process entry.
            if (hasSystemLoad) {
                long systemLoad = sampleSystemLoad(elapsedMillis);
                // the system load is never reported below the process load
                if (systemLoad < processLoad)
                    systemLoad = processLoad;
                values[valueIndex++] = systemLoad;
            }
        }

        lastSampleNanos = thisSampleNanos;
        return values;
    }

    public List<Sampler.TelemetryDescriptor> getDescriptions() {
        if (descriptions == null) {
            descriptions = new ArrayList<Sampler.TelemetryDescriptor>();
            populateDescriptions();
        }
        return descriptions;
    }

    public final void reset() {
        lastSampleNanos = 0;
    }

    protected void populateDescriptions() {
        addLoadDescriptions();
    }

    protected long sampleProcessLoad(long elapsedMillis) {
        if (isLoadSupported()) {
            return computeProcessLoad(elapsedMillis, Sampler.getProcessCpuMillis());
        }
        return -1;
    }

    /**
     * Example: 500 ms of process CPU over 1000 ms on 2 processors with divisor 1 gives
     * 500*10000/1/1000/2 = 2500, and a percent of 25. The first call after reset returns 0 and
     * only stores the baseline. A negative reading returns -1 and leaves the state untouched.
     */
    protected final long computeProcessLoad(long elapsedMillis, long processCpu) {
        if (processCpu > -1) {
            long processLoad = 0;
            if (lastSampleNanos != 0) {
                processLoad = (processCpu - lastProcessCpu) * LOAD_SCALE / cpuUnitDivisor / elapsedMillis / Runtime.getRuntime().availableProcessors();
            }
            lastProcessCpu = processCpu;

            processLoadPercent = (int)(processLoad / 100);

            return processLoad;
        }
        return -1;
    }

    protected long sampleSystemLoad(long elapsedMillis) {
        if (isLoadSupported()) {
            return computeSystemLoad(elapsedMillis);
        }
        return -1;
    }

    /**
     * Same formula without the divisor, clamped to 0..10000. For example, 3000 ms over 1000 ms on
     * 2 processors gives 15000, which is stored as 10000.
     */
    private long computeSystemLoad(long elapsedMillis) {
        long systemLoad;
        long systemCpu = Sampler.getSystemCpuMillis();
        if (systemCpu > -1) {
            systemLoad = 0;
            if (lastSampleNanos != 0) {
                systemLoad = (systemCpu - lastSystemCpu) * LOAD_SCALE / elapsedMillis / Runtime.getRuntime().availableProcessors();
                if (systemLoad > LOAD_SCALE) { // clamp to [0, LOAD_SCALE]
                    systemLoad = LOAD_SCALE;
                }
                else if (systemLoad < 0) {
                    systemLoad = 0;
                }
            }
            lastSystemCpu = systemCpu;
            return systemLoad;
        }
        return -1;
    }

    public final int getProcessLoadPercent() {
        return processLoadPercent;
    }

    protected boolean isLoadSupported() {
        return JavaVersion.supportsCpuLoad();
    }

    /**
     * Adds process load when its CPU time can be read, and system load only in that case as well.
     * Returns true whenever load is supported, even if no entry was added.
     */
    protected final boolean addLoadDescriptions() {
        if (isLoadSupported()) {
            if (Sampler.getProcessCpuMillis() >= 0) {
                addProcessLoadDescription();
                if (Sampler.getSystemCpuMillis() >= 0) {
                    addSystemLoadDescription();
                }
            }
            return true;
        }
        return false;
    }

    protected final void addSystemLoadDescription() {
        hasSystemLoad = true;
        descriptions.add(new Sampler.TelemetryDescriptor(SYSTEM_LOAD_NAME, 13, -1));
    }

    protected final void addProcessLoadDescription() {
        hasProcessLoad = true;
        descriptions.add(new Sampler.TelemetryDescriptor(PROCESS_LOAD_NAME, 7, -1));
    }

}
