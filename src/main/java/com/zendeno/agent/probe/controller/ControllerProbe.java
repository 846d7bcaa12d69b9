/*
 * Lets an application's calls to its controller API classes be intercepted and carried out by the
 * agent's own Controller and Agent classes. getInterceptionMethods names each intercepted class,
 * method and JVM descriptor, the handler method name to call and which arguments to hand over. The
 * public methods mostly forward those arguments unchanged. Option objects and enums arrive as the
 * application's own types, so they are turned into agent types: options are copied getter by
 * getter onto agent defaults by reflection, and enums are matched by constant name. The class
 * keeps no mutable state, only static constants.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.Agent;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeRecordingOptions;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.lang.reflect.Method;

public class ControllerProbe extends RecordingProbe
{
    /**
     * JVM internal name, with slashes instead of dots, of the class whose static API calls are
     * intercepted; every definition but the last two uses it.
     */
    private static final String CONTROLLER_CLASS = "com/zendeno/api/controller/Controller";
    /**
     * Internal name of the class whose enter and exit calls are intercepted as the last two
     * definitions.
     */
    private static final String THREAD_STATE_CLASS = "com/zendeno/api/probe/injected/ThreadState";


    public ControllerProbe()
    {
        super(true);
    }

    /**
     * Each entry pairs an intercepted method, found by name plus exact JVM descriptor so overloads
     * stay apart, with a handler name and the argument positions to pass. For example
     * "(Ljava/lang/String;Z)V" matches only a method taking a String and a boolean and returning
     * void, and ARG_SLOTS_2 passes both arguments. Entries for no-argument methods set no indices.
     * Every flag value is 6144L except the ThreadState enter entry, which uses a different value.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        return new InterceptionDefinition[] {
                new InterceptionDefinition(CONTROLLER_CLASS, "startCPURecording", "(Z)V", 6144L).
                        setTargetMethodName("startCPURecording").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "startCPURecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V",
                                           6144L).setTargetMethodName("startCPURecording2").setEnterParameterIndices(ARG_SLOTS_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopCPURecording", "()V", 6144L).
                        setTargetMethodName("stopCPURecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144L).
                        setTargetMethodName("startProbeRecording").setEnterParameterIndices(ARG_SLOTS_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "startProbeRecording", "(Ljava/lang/String;Lcom/zendeno/api/controller/ProbeRecordingOptions;)V", 6144L).
                        setTargetMethodName("startProbeRecording2").setEnterParameterIndices(ARG_SLOTS_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopProbeRecording", "(Ljava/lang/String;)V", 6144L).
                        setTargetMethodName("stopProbeRecording").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "startProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144L).
                        setTargetMethodName("startProbeTracking").setEnterParameterIndices(ARG_SLOTS_4),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144L).
                        setTargetMethodName("stopProbeTracking").setEnterParameterIndices(ARG_SLOTS_4),
                new InterceptionDefinition(CONTROLLER_CLASS, "startComplexityRecording", "()V", 6144L).
                        setTargetMethodName("startComplexityRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopComplexityRecording", "()V", 6144L).
                        setTargetMethodName("stopComplexityRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startCallTracer", "(IZZ)V", 6144L).
                        setTargetMethodName("startCallTracer").setEnterParameterIndices(ARG_SLOTS_3),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopCallTracer", "()V", 6144L).
                        setTargetMethodName("stopCallTracer"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startMonitorRecording", "()V", 6144L).
                        setTargetMethodName("startMonitorRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startMonitorRecording", "(II)V", 6144L).
                        setTargetMethodName("startMonitorRecording2").setEnterParameterIndices(ARG_SLOTS_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopMonitorRecording", "()V", 6144L).
                        setTargetMethodName("stopMonitorRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startAllocRecording", "(Z)V", 6144L).
                        setTargetMethodName("startAllocRecording").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "startAllocRecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V",
                                           6144L).setTargetMethodName("startAllocRecording2").setEnterParameterIndices(ARG_SLOTS_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopAllocRecording", "()V", 6144L).
                        setTargetMethodName("stopAllocRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "addBookmark", "(Ljava/lang/String;)V", 6144L).
                        setTargetMethodName("addBookmark").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "addBookmark", "(Ljava/lang/String;IZ)V", 6144L).
                        setTargetMethodName("addBookmark2").setEnterParameterIndices(ARG_SLOTS_3),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerThreadDump", "()V", 6144L).
                        setTargetMethodName("triggerThreadDump"),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerMonitorDump", "()V", 6144L).
                        setTargetMethodName("triggerMonitorDump"),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerHeapDump", "()V", 6144L).
                        setTargetMethodName("triggerHeapDump"),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerHeapDump", "(Lcom/zendeno/api/controller/HeapDumpOptions;)V", 6144L).
                        setTargetMethodName("triggerHeapDump2").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "markHeap", "()V", 6144L).
                        setTargetMethodName("markHeap"),
                new InterceptionDefinition(CONTROLLER_CLASS, "saveSnapshot", "(Ljava/io/File;)V", 6144L).
                        setTargetMethodName("saveSnapshot").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "startThreadProfiling", "()V", 6144L).
                        setTargetMethodName("startThreadProfiling"),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopThreadProfiling", "()V", 6144L).
                        setTargetMethodName("stopThreadProfiling"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startVMTelemetryRecording", "()V", 6144L).
                        setTargetMethodName("startVMTelemetryRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopVMTelemetryRecording", "()V", 6144L).
                        setTargetMethodName("stopVMTelemetryRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "saveSnapshotOnExit", "(Ljava/io/File;)V", 6144L).
                        setTargetMethodName("saveSnapshotOnExit").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "enableTriggerGroup", "(ZLjava/lang/String;)V", 6144L).
                        setTargetMethodName("enableTriggerGroup").setEnterParameterIndices(ARG_SLOTS_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "enableTriggers", "(Z)V", 6144L).
                        setTargetMethodName("enableTriggers").setEnterParameterIndices(ARG_SLOTS_1),
                new InterceptionDefinition(THREAD_STATE_CLASS, "enter", "()V", 34359744512L).
                        setTargetMethodName("enterThreadState"),
                new InterceptionDefinition(THREAD_STATE_CLASS, "exit", "()V", 6144L).
                        setTargetMethodName("exitThreadState"),
        };
    }

    /**
     * Argument index lists for setEnterParameterIndices, where ARG_SLOTS_n selects the first n
     * arguments, 0 to n-1. They are read only when getInterceptionMethods runs on an instance, so
     * declaring them after that method is fine: static initializers have finished before any
     * instance exists.
     */
    private static final int[] ARG_SLOTS_1 = { 0 };
    private static final int[] ARG_SLOTS_2 = { 0, 1 };
    private static final int[] ARG_SLOTS_3 = { 0, 1, 2 };
    private static final int[] ARG_SLOTS_4 = { 0, 1, 2, 3 };


    public void startCPURecording(boolean startRecording)
    {
        Controller.startCPURecording(startRecording);
    }

    /**
     * trackingOptionsObject is the application's options instance, which the agent cannot use
     * directly; a null here throws NullPointerException from buildTrackingOptions before the
     * controller is reached.
     */
    public void startCPURecordingWithOptions(boolean startRecording, Object trackingOptionsObject)
    {
        TrackingOptions trackingOptions = buildTrackingOptions(trackingOptionsObject);
        Controller.startCPURecording(startRecording, trackingOptions);
    }

    public void stopCPURecording()
    {
        Controller.stopCPURecording();
    }

    public void startProbeRecording(String name, boolean restart)
    {
        Controller.startProbeRecording(name, restart);
    }

    /**
     * Starts from agent defaults and overwrites only the values the application object exposes
     * through public getters of the same names.
     */
    public void startProbeRecordingWithOptions(String name, Object options)
    {
        ProbeRecordingOptions probeRecordingOptions = new ProbeRecordingOptions();

        // Unlike buildTrackingOptions, getClass is inside the try, so a null options object only
        // prints an error and recording still starts with all defaults.
        try {
            Class<?> optionClass = options.getClass();
            Method[] methods = optionClass.getMethods();
            // Passing the current value as the default means a missing or failing getter leaves
            // that setting unchanged.
            probeRecordingOptions.events(readBooleanOption(options, methods, "isEvents", probeRecordingOptions.isEvents()));
            probeRecordingOptions.connectionLeaks(readBooleanOption(options, methods, "isConnectionLeaks", probeRecordingOptions.isConnectionLeaks()));
        }
        catch (Throwable t) {
            System.err.println("ZendeNo> In Controller API: " + t);
        }

        // Runs even after a reflection failure, with whatever settings were copied before it.
        Controller.startProbeRecording(name, probeRecordingOptions);
    }

    public void stopProbeRecording(String name)
    {
        Controller.stopProbeRecording(name);
    }

    /**
     * Enums are matched by name(), not ordinal, so the application's and the agent's constants
     * need only share names. A name the agent enum lacks makes valueOf throw
     * IllegalArgumentException, and a null enum throws NullPointerException; both propagate to the
     * caller.
     */
    public void startProbeTracking(String name, String[] classNames, Enum objectType, Enum valueType)
    {
        Controller.startProbeTracking(name, classNames, ProbeObjectType.valueOf(objectType.name()), ProbeValueType.valueOf(valueType.name()));
    }

    public void stopProbeTracking(String name, String[] classNames, Enum objectType, Enum valueType)
    {
        Controller.stopProbeTracking(name, classNames, ProbeObjectType.valueOf(objectType.name()), ProbeValueType.valueOf(valueType.name()));
    }

    public void startComplexityRecording()
    {
        Controller.startComplexityRecording();
    }

    public void stopComplexityRecording()
    {
        Controller.stopComplexityRecording();
    }

    public void startCallTracer(int filter, boolean excludeTime, boolean allThreads)
    {
        Controller.startCallTracer(filter, excludeTime, allThreads);
    }

    public void stopCallTracer()
    {
        Controller.stopCallTracer();
    }

    public void startMonitorRecording()
    {
        Controller.startMonitorRecording();
    }

    /**
     * Both bounds are forwarded as given, with no checks here.
     */
    public void startMonitorRecordingRange(int startIndex, int stopIndex)
    {
        Controller.startMonitorRecording(startIndex, stopIndex);
    }

    public void stopMonitorRecording()
    {
        Controller.stopMonitorRecording();
    }

    public void startAllocRecording(boolean includeInitialObjects)
    {
        Controller.startAllocRecording(includeInitialObjects);
    }

    public void startAllocRecordingWithOptions(boolean includeInitialObjects, Object trackingOptionsObject)
    {
        TrackingOptions trackingOptions = buildTrackingOptions(trackingOptionsObject);
        Controller.startAllocRecording(includeInitialObjects, trackingOptions);
    }

    public void stopAllocRecording()
    {
        Controller.stopAllocRecording();
    }

    public void addBookmark(String name)
    {
        Controller.addBookmark(name);
    }

    /**
     * The three arguments go straight through to the matching Controller.addBookmark overload.
     */
    public void addBookmarkDetailed(String filter, int mode, boolean disableTracker)
    {
        Controller.addBookmark(filter, mode, disableTracker);
    }

    public void triggerThreadDump()
    {
        Controller.triggerThreadDump();
    }

    public void triggerMonitorDump()
    {
        Controller.triggerMonitorDump();
    }

    public void triggerHeapDump()
    {
        Controller.triggerHeapDump();
    }

    /**
     * Copies eight boolean settings onto a fresh HeapDumpOptions, in the same way as
     * startProbeRecordingWithOptions.
     */
    public void triggerHeapDumpWithOptions(Object heapDumpOptionsObject)
    {
        HeapDumpOptions options = new HeapDumpOptions();
        // A null argument throws inside this try, so the dump is still triggered, with defaults
        // only.
        try {
            Class<?> clazz = heapDumpOptionsObject.getClass();
            Method[] methods = clazz.getMethods();
            options.fullGc(readBooleanOption(heapDumpOptionsObject, methods, "isFullGc", options.isFullGc()));
            options.primitiveData(readBooleanOption(heapDumpOptionsObject, methods, "isPrimitiveData", options.isPrimitiveData()));
            options.calculateRetainedSizes(readBooleanOption(heapDumpOptionsObject, methods, "isCalculateRetainedSizes", options.isCalculateRetainedSizes()));
            options.selectRecorded(readBooleanOption(heapDumpOptionsObject, methods, "isSelectRecorded", options.isSelectRecorded()));
            options.retainSoftReferences(readBooleanOption(heapDumpOptionsObject, methods, "isRetainSoftReferences", options.isRetainSoftReferences()));
            options.retainWeakReferences(readBooleanOption(heapDumpOptionsObject, methods, "isRetainWeakReferences", options.isRetainWeakReferences()));
            options.retainPhantomReferences(readBooleanOption(heapDumpOptionsObject, methods, "isRetainPhantomReferences", options.isRetainPhantomReferences()));
            options.retainFinalizerReferences(readBooleanOption(heapDumpOptionsObject, methods, "isRetainFinalizerReferences", options.isRetainFinalizerReferences()));
        }
        catch (Throwable e) {
            System.err.println("ZendeNo> In Controller API: " + e);
        }
        // Runs whether or not the copy succeeded.
        Controller.triggerHeapDump(options);
    }

    public void markHeap()
    {
        Controller.markHeap();
    }

    public void saveSnapshot(File baseName)
    {
        Controller.saveSnapshot(baseName);
    }

    public void startThreadProfiling()
    {
        Controller.startThreadProfiling();
    }

    public void stopThreadProfiling()
    {
        Controller.stopThreadProfiling();
    }

    public void startVMTelemetryRecording()
    {
        Controller.startVMTelemetryRecording();
    }

    public void stopVMTelemetryRecording()
    {
        Controller.stopVMTelemetryRecording();
    }

    public void saveSnapshotOnExit(File baseName)
    {
        Controller.saveSnapshotOnExit(baseName);
    }

    /**
     * IllegalArgumentException is declared only; this method throws none itself, so any such
     * exception comes from Controller.enableTriggerGroup.
     */
    public void enableTriggerGroup(boolean enable, String groupName)
            throws IllegalArgumentException
    {
        Controller.enableTriggerGroup(enable, groupName);
    }

    public void enableTriggers(boolean enable)
    {
        Controller.enableTriggers(enable);
    }

    /**
     * The application's enum is turned into an int code by threadStatusCode before it reaches the
     * agent; a null enum throws NullPointerException there.
     */
    public void setOverrideThreadStatus(Enum threadStatus)
    {
        Agent.setOverrideThreadStatus(threadStatusCode(threadStatus));
    }

    /**
     * Forwards to the agent with no argument.
     */
    public void resetOverrideThreadStatus()
    {
        Agent.resetOverrideThreadStatus();
    }


    // Maps the ordinal of the injected thread state enum to the agent's thread status code
    public static int threadStatusCode(Enum threadStatus)
    {
        // Only ordinals 1 to 3 get their own codes. For example ordinal 2 gives 3 and ordinal 3
        // gives 5.
        switch (threadStatus.ordinal()) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 5;
            // Ordinal 0 and every ordinal above 3 map to 1.
            default:
                return 1;
        }
    }

    /**
     * Always returns an options object. Settings copied before a failure are kept, and any later
     * ones keep their defaults. getClass runs outside the try, so a null argument throws
     * NullPointerException to the caller instead of yielding defaults.
     */
    private static TrackingOptions buildTrackingOptions(Object trackingOptionsObject)
    {
        Class<?> clazz = trackingOptionsObject.getClass();
        TrackingOptions options = new TrackingOptions();
        try {
            Method[] methods = clazz.getMethods();
            options.virtualThread(readBooleanOption(trackingOptionsObject, methods, "isVirtualThread", options.isVirtualThread()));
            options.executors(readBooleanOption(trackingOptionsObject, methods, "isExecutors", options.isExecutors()));
            options.awt(readBooleanOption(trackingOptionsObject, methods, "isAwt", options.isAwt()));
            options.swt(readBooleanOption(trackingOptionsObject, methods, "isSwt", options.isSwt()));
            options.rmi(readBooleanOption(trackingOptionsObject, methods, "isRmi", options.isRmi()));
            // gRPC, HTTP, web-services and Kotlin coroutine getters may be absent from the
            // application's class without a warning; missing ones keep the agent default.
            options.grpc(readBooleanOptionWithWarning(trackingOptionsObject, methods, "isGrpc", options.isGrpc(), false));
            // isWebServices, if present, takes precedence over isHttp
            options.http(readBooleanOptionWithWarning(trackingOptionsObject, methods, "isWebServices",
                                 readBooleanOptionWithWarning(trackingOptionsObject, methods, "isHttp", options.isHttp(), false)
                         , false));
            // A missing remote EJB getter does print a warning, like the other plain reads.
            options.remoteEjb(readBooleanOption(trackingOptionsObject, methods, "isRemoteEjb", options.isRemoteEjb()));
            options.kotlinCoroutines(readBooleanOptionWithWarning(trackingOptionsObject, methods, "isKotlinCoroutines", options.isKotlinCoroutines(), false));

            // falls back to isThreadStart when isPlatformThread is not available
            boolean platformThread;
            // Looked up by hand rather than through readBooleanOption so that its absence can be
            // detected and the older getter tried instead.
            Method platformThreadMethod = findMethodByName(methods, "isPlatformThread");
            if (platformThreadMethod == null)
                platformThread = readBooleanOption(trackingOptionsObject, methods, "isThreadStart", options.isPlatformThread());
            else
                platformThread = (Boolean)platformThreadMethod.invoke(trackingOptionsObject);
            options.platformThread(platformThread);
        }
        catch (Throwable e) {
            System.err.println("ZendeNo> In Controller API: " + e);
        }
        return options;
    }


    /**
     * Same lookup as readBooleanOptionWithWarning, but a missing getter always prints a warning.
     */
    private static boolean readBooleanOption(Object optionsObject, Method[] methods, String methodName, boolean defaultValue)
    {
        return readBooleanOptionWithWarning(optionsObject, methods, methodName, defaultValue, true);
    }

    /**
     * Reads one boolean getter and never throws: the default comes back when the getter is
     * missing, throws, returns null (unboxing fails) or returns something that is not a Boolean.
     */
    private static boolean readBooleanOptionWithWarning(Object optionsObject, Method[] methods, String methodName, boolean defaultValue, boolean printWarningIfMissing)
    {
        try {
            Method method = findMethodByName(methods, methodName);
            // Only the missing case can stay silent. Errors during invocation are printed whatever
            // printWarningIfMissing says.
            if (method == null) {
                if (printWarningIfMissing)
                    System.err.println("ZendeNo> In Controller API: " + "Method " + methodName + " not found");
                return defaultValue;
            }
            // The getter is invoked with no arguments, so a same-named method that takes
            // parameters fails here and yields the default.
            return ((Boolean)method.invoke(optionsObject));
        }
        catch (Throwable e) {
            // Failures are reported on standard error rather than rethrown, so a bad options
            // object never stops the controller call that follows.
            System.err.println("ZendeNo> In Controller API: " + e);
            return defaultValue;
        }
    }

    /**
     * Matches by name only, ignoring parameters and return type, and returns the first match in
     * the order of the getMethods array. The result is null when nothing matches.
     */
    private static Method findMethodByName(Method[] methods, String methodName)
    {
        for (Method method : methods) {
            if (method.getName().equals(methodName))
                return method;
        }
        return null;
    }
}
