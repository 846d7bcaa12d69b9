/*
 * Samples a number from a JMX MBean attribute, optionally descending into nested parts of that
 * attribute's value. sample finds the server that holds the object name and reads the first path
 * element as the attribute. It resolves each further element through AttributeResolver, then
 * converts the result in toTelemetryValue. Every failure path records a SampleStatus through
 * setStatus and returns Long.MIN_VALUE.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.mbean.AttributeResolver;
import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

import java.util.Arrays;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * An MBean based telemetry.
 */
public class MBeanTelemetry extends Telemetry2 {
    private final ObjectName objectName;
    /**
     * The first element is the MBean attribute name and later elements are resolved inside its
     * value; an empty array makes attributePath[0] throw, which the outer catch records as
     * MBEAN_EXCEPTION.
     */
    private final String[] attributePath;

    public MBeanTelemetry(String name, String description, ObjectName objectName, String[] attributePath) {
        super(name, description);
        this.objectName = objectName;
        this.attributePath = attributePath;
    }

    @Override
    public long sample() {
        try {
            MBeanServer server = com.zendeno.agent.mbean.MBeanInstaller.findServer(objectName);
            if (server == null) {
                // A missing server for this name is reported as MBEAN_NOT_FOUND when any servers
                // exist, and as MBEAN_NO_SERVERS otherwise.
                setStatus(com.zendeno.agent.mbean.MBeanInstaller.hasServers() ? SampleStatus.MBEAN_NOT_FOUND : SampleStatus.MBEAN_NO_SERVERS, null);
                MessageUtil.debugOut(LogCategory.MBEAN, 5, objectName + " not found");
                return Long.MIN_VALUE;
            }
            Object value;
            int startIdx;
            try {
                value = server.getAttribute(objectName, attributePath[0]);
                startIdx = 1;
            } catch (AttributeNotFoundException e) {
                setStatus(SampleStatus.MBEAN_ATTRIBUTE_NOT_FOUND, null);
                MessageUtil.debugOut(LogCategory.MBEAN, 1, objectName + ": " + e);
                return Long.MIN_VALUE;
            }
            // descend into the attribute value along the remaining path elements
            for (int idx = startIdx; value != null && idx < attributePath.length; ++idx) {
                try {
                    value = AttributeResolver.resolve(value, attributePath[idx]);
                } catch (AttributeResolver.ResolveException e) {
                    setStatus(SampleStatus.MBEAN_ATTRIBUTE_NOT_FOUND, null);
                    MessageUtil.debugOut(LogCategory.MBEAN, 2, this + ": " + e.getMessage());
                    return Long.MIN_VALUE;
                }
            }
            // A null value at any step ends the descent early and arrives here, where
            // toTelemetryValue reports MBEAN_NO_NUMERIC_VALUE.
            return toTelemetryValue(value);
        } catch (Throwable e) {
            // Any other failure, such as the server not knowing the object, is recorded together
            // with its cause.
            setStatus(SampleStatus.MBEAN_EXCEPTION, e);
            MessageUtil.debugOut(LogCategory.MBEAN, 1, objectName + ": " + e);
        }
        return Long.MIN_VALUE;
    }

    protected long toTelemetryValue(Object value) {
        if (value instanceof Number) {
            Number number = (Number) value;
            // Only Number values count, and scaling is left to Sampler.getTelemetryValue with 100
            // and 2; the status is reset to NONE so an earlier failure does not linger.
            long scaledValue = Sampler.getTelemetryValue(number, 100, 2);
            setStatus(SampleStatus.NONE, null);
            return scaledValue;
        } else {
            setStatus(SampleStatus.MBEAN_NO_NUMERIC_VALUE, null);
            MessageUtil.debugOut(LogCategory.MBEAN, 1, "no number value for " + this + ": " + (value == null ? "<null>" : value.getClass()));
            return Long.MIN_VALUE;
        }
    }

    @Override
    public String toString() {
        return "MBeanTelemetry{" +
                ", objectName=" + objectName +
                ", attributePath=" + Arrays.toString(attributePath) +
                '}';
    }
}
