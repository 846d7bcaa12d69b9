package com.zendeno.agent.sampler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

/**
 * Takes telemetry values from the java.lang.management beans where the native library does not
 * measure them: the process load from the process CPU time in nanoseconds, the system load from
 * the operating system bean, and the free space of the permanent generation or metaspace.
 */
public class MXBeanTelemetryProvider extends TelemetryProvider {
    private final OperatingSystemMXBean operatingSystem = ManagementFactory.getOperatingSystemMXBean();

    @Override
    protected void populateDescriptions() {
        if (!addLoadDescriptions() && getProcessCpuNanos() >= 0) {
            addProcessLoadDescription();
            if (getSystemCpuLoad() >= 0) {
                addSystemLoadDescription();
            }
        }
    }

    @Override
    protected long sampleProcessLoad(long elapsedMillis) {
        if (isLoadSupported()) {
            return super.sampleProcessLoad(elapsedMillis);
        }
        // cpuUnitDivisor converts the nanoseconds when the load is not supported natively
        return computeProcessLoad(elapsedMillis, getProcessCpuNanos());
    }

    @Override
    protected long sampleSystemLoad(long elapsedMillis) {
        if (isLoadSupported()) {
            return super.sampleSystemLoad(elapsedMillis);
        }
        double load = getSystemCpuLoad();
        return load < 0 ? -1 : (long)(load * LOAD_SCALE);
    }

    @Override
    public long getAvailablePermGen() {
        try {
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                String name = pool.getName();
                if (name.contains("Perm Gen") || name.equals("Metaspace")) {
                    MemoryUsage usage = pool.getUsage();
                    return usage.getMax() < 0 ? -1 : usage.getMax() - usage.getUsed();
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private long getProcessCpuNanos() {
        try {
            if (operatingSystem instanceof com.sun.management.OperatingSystemMXBean) {
                return ((com.sun.management.OperatingSystemMXBean)operatingSystem).getProcessCpuTime();
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private double getSystemCpuLoad() {
        try {
            if (operatingSystem instanceof com.sun.management.OperatingSystemMXBean) {
                return ((com.sun.management.OperatingSystemMXBean)operatingSystem).getSystemCpuLoad();
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }
}
