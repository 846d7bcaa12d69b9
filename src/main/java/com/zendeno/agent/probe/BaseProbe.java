/*
 * Holds the state shared by all probes: the context set by setContext, the metadata obtained at
 * construction, three recording flags from setRecording, and the enabled flag driven by
 * setConfiguration. Most hooks here are no-ops or return null, for subclasses to override.
 * handleThrowable routes errors to the context's recorder once a context is present.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.probe.classloading.ProbeState;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.EventRecorder;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.controller.ProbeLifecycle;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.ThreadIdMapper;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BaseProbe implements MetaDataSource, Probe
{
    public static final String MSG_QUERIES = "Queries";

    public static final String MSG_QUERY = "Query";

    public static final String MSG_ERRORS = "Errors";

    public static final String MSG_ERROR = "Error";

    public static final String MSG_INVOCATION_COUNT = "Invocation Count";

    public static final String MSG_WRITE_OPERATIONS = "Write Operations";

    public static final String MSG_READ_OPERATIONS = "Read Operations";

    public static final String MSG_WRITE_THROUGHPUT = "Write Throughput";

    public static final String MSG_READ_THROUGHPUT = "Read Throughput";

    public static final String MSG_EVENTS = "Events";

    public static final String MSG_EVENT = "Event";

    public static final String MSG_AVERAGE_DURATION = "Average Duration";

    public static final String MSG_RECORDED_OPEN_CONTROL_OBJECTS = "Recorded Open Control Objects";

    public static final String MSG_EXECUTED_OPERATIONS = "Executed Operations";

    public static final String MSG_AVERAGE_OPERATION_EXECUTION_TIME = "Average Operation Execution Time";

    public static final String MSG_READ = "Read";

    public static final String MSG_WRITE = "Write";

    public static final String MSG_EXCEPTION = "Exception";

    protected static final int COLOR_GREEN = -16727040;

    protected static final int COLOR_BLUE = -16776996;

    protected static final int COLOR_GREEN_VARIANT = -3604636;

    protected static final int COLOR_BLUE_VARIANT = -10172161;

    protected ProbeContext2 contextImpl;

    protected MetaDataImpl metaData;

    protected boolean recording;

    protected boolean eventRecording;

    protected boolean specialRecording;

    protected boolean enabled = true;

    /**
     * Calls the overridable getMetaData() during construction, before subclass fields are
     * initialized. Any Throwable, including a ClassCastException for a non-MetaDataImpl result, is
     * swallowed and leaves metaData null. metaData is also null when getMetaData is not
     * overridden.
     */
    protected BaseProbe() {
        try {
            metaData = (MetaDataImpl) getMetaData();
        } catch (Throwable ignored) {}
    }

    public ProbeMetaData getMetaData()
    {
        return null;
    }

    /**
     * Only ENABLED and DISABLED change enabled; any other state keeps the previous value, which
     * starts as true.
     */
    public void setConfiguration(ProbeConfiguration probeConfiguration, ProbeState probeState, boolean hasModifications)
    {
        if (probeState == ProbeState.ENABLED) {
            enabled = true;
        } else if (probeState == ProbeState.DISABLED) {
            enabled = false;
        }
    }

    public void setContext(ProbeContext2 contextImpl)
    {
        this.contextImpl = contextImpl;
    }

    /**
     * With no context set, the throwable is dropped silently; otherwise the recorder's handleError
     * decides what happens to it.
     */
    public void handleThrowable(Throwable throwable) throws Throwable
    {
        ProbeLifecycle interceptorRecorder = getInterceptorRecorder();
        if (interceptorRecorder != null)
        {
            interceptorRecorder.handleError(throwable);
        }
    }

    /**
     * Returns null until setContext has supplied a context.
     */
    protected ProbeLifecycle getInterceptorRecorder()
    {
        return contextImpl == null ? null : contextImpl.getRecorder();
    }

    /**
     * Stores the three flags exactly as given, with no checks.
     */
    public void setRecording(boolean localRootSet, boolean eventSet, boolean specialSet)
    {
        recording = localRootSet;
        eventRecording = eventSet;
        specialRecording = specialSet;
    }

    public void expungeStaleEntries() {
    }

    public void setRecorder(EventRecorder contextImpl)
    {
    }

    /**
     * The default returns null, meaning there are no special-data callbacks.
     */
    public SpecialDataCallbacks loadSpecial(ActionInputStream actionInputStream, ThreadIdMapper threadIdMap, DescriptorTable descriptorTable, int version) throws IOException
    {
        return null;
    }

    public void writeSpecialData(byte[] classIdRemapping, EventKey.EventWriteOptions options, MetaDataImpl metaData, DataOutputStream dataOutputStream, DescriptorCollector<ProbeDescriptor> descriptorTable, long profilingDuration) throws IOException
    {
    }

    public String getOverrideTargetClassName(String className)
    {
        return null;
    }

    public interface SpecialDataCallbacks
    {
        void loadSpecialEntry(ActionInputStream actionInputStream, ThreadIdMapper threadIdMap, DescriptorTable descriptorTable, int version) throws IOException;

        void writeSpecialEntry(DataOutputStream dataOutputStream, byte[] classIdRemapping, EventKey.EventWriteOptions options, EventDescriptor descriptor, DescriptorCollector<ProbeDescriptor> descriptorTable, long profilingDuration) throws IOException;
    }
    
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case. It is
     * read on every call, so changing the property at runtime takes effect immediately.
     */
    public static boolean isDebugUserScripts() {
    	return Boolean.getBoolean("zendeno.debugScripts");
    }
}
