/*
 * Stand-in for the agent's native profiling engine (a JVMTI library that is not part of this tree and is not
 * rebuilt). It does the host's part only:
 *  - -agentpath:<this library>[=<options>]: Agent_OnLoad puts the agent jar on the boot class path; at VMInit it
 *    calls Agent.vmInit(false, options) and then AttachManager.initDone().
 *  - loaded into a running JVM (jpenable): Agent_OnAttach puts the jar on the boot class path and calls
 *    AttachManager.init(<this library>, options) and AttachManager.initDone().
 *  The agent jar is <directory of this library>/../../zendeno.jar (target/bin/<platform>/ -> target/zendeno.jar),
 *  or the path given by a "jar=<path>" token in the options.
 * It defines every native method of the Java side. None of them profiles: they keep what Java sets where Java
 * reads it back (CPU recording, heap dump taken, the time counter, the agent jar) and otherwise answer neutral values
 * (0, null, false). No call tree or monitor data is recorded and no snapshot file is written. Starting CPU or
 * allocation recording sets the Java flags that the engine sets (InstrumentationCallee, SplitDispatcher); call sites and interception methods
 * get fresh ids; a recorded allocation tags its object (JVMTI) with its number, which Agent.getTag reads.
 * The methods that an offline session names are numbered by the Java part stubs/java/com/zendeno/standin/SessionMethods.
 * The one real service is ClassLoading.NativeDefiner.define0, which defines a class with JNI DefineClass; besides,
 * through its Java part (stubs/java/com/zendeno/standin/EngineCalls): ProbeHandler.findLoadedClass defines a context
 * class in the asking library's loader; Agent.setProbeRecording and setProbeTracking reach the probe's event writer, and
 * a custom probe's recording switches ProbeCallee; after the Java start, the platform MBean server goes to the MBean
 * browser and GUI mode says that no connection is taken; each platform thread gets its own thread manager. Monitor
 * recording switches LockManager;
 * setIgnoredForInstrumentation is kept per thread. ProbeHandler.fillPayloadInfo0 stamps payloads with the time counter (wall time as runnable time, no call tree).
 * VM telemetry recording starts and stops GC data collection (GcDataCollector, JFR) with GC times on the time counter;
 * Sampler's CPU times come from the OS (process CPU clock, busy time of /proc/stat) for the load values and CPU triggers.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <jvmti.h>
#include <dlfcn.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static char *agentOptions = "";
static char libPath[PATH_MAX], jarPath[PATH_MAX];
static struct timespec startTime;
static volatile jboolean cpuRecording, heapDumped;

/* ---- host part ---- */

static void findPaths(const char *options) {
    Dl_info info;
    const char *jar = strstr(options, "jar=");
    libPath[0] = 0;
    if (dladdr((void *) &findPaths, &info) && info.dli_fname && !realpath(info.dli_fname, libPath))
        snprintf(libPath, sizeof libPath, "%s", info.dli_fname);
    if (jar && (jar == options || jar[-1] == ',')) {
        snprintf(jarPath, sizeof jarPath, "%.*s", (int) strcspn(jar + 4, ","), jar + 4);
    } else {
        int i;
        snprintf(jarPath, sizeof jarPath, "%s", libPath);
        for (i = 0; i < 3; i++) {  /* strip libzendenoti.so, <platform>, bin */
            char *slash = strrchr(jarPath, '/');
            if (slash) *slash = 0;
        }
        strncat(jarPath, "/zendeno.jar", sizeof jarPath - strlen(jarPath) - 1);
    }
}

static jint init(JavaVM *vm, const char *options, jvmtiEnv **jvmti) {
    if (startTime.tv_sec == 0 && startTime.tv_nsec == 0) clock_gettime(CLOCK_MONOTONIC, &startTime);
    agentOptions = strdup(options ? options : "");
    findPaths(agentOptions);
    if ((*vm)->GetEnv(vm, (void **) jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        fprintf(stderr, "ZendeNo> No JVMTI environment\n");
        return JNI_ERR;
    }
    if (access(jarPath, R_OK) != 0 || (**jvmti)->AddToBootstrapClassLoaderSearch(*jvmti, jarPath) != JVMTI_ERROR_NONE) {
        fprintf(stderr, "ZendeNo> Cannot add the agent jar %s to the boot class path\n", jarPath);
        return JNI_ERR;
    }
    return JNI_OK;
}

static int callJava(JNIEnv *env, const char *className, const char *name, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, className);
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, name, signature) : NULL;
    if (method) {
        va_list args;
        va_start(args, signature);
        (*env)->CallStaticVoidMethodV(env, cls, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "ZendeNo> The agent could not be started: %s.%s from %s failed with:\n", className, name, jarPath);
        (*env)->ExceptionDescribe(env);
        return 0;
    }
    return 1;
}

static int startJava(JNIEnv *env, int attach) {
    jstring options = (*env)->NewStringUTF(env, agentOptions);
    int ok = attach
            ? callJava(env, "com/zendeno/agent/AttachManager", "init", "(Ljava/lang/String;Ljava/lang/String;)V",
                       (*env)->NewStringUTF(env, libPath), options)
            : callJava(env, "com/zendeno/agent/Agent", "vmInit", "(ZLjava/lang/String;)V", JNI_FALSE, options);
    return ok && callJava(env, "com/zendeno/standin/EngineCalls", "started", "(Ljava/lang/String;)V", options)
            && callJava(env, "com/zendeno/agent/AttachManager", "initDone", "()V");
}

static void JNICALL onVMInit(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    startJava(env, 0);
}

static void JNICALL onThreadEnd(jvmtiEnv *jvmti, JNIEnv *env, jthread thread);

/* VMInit (after Agent_OnLoad only) and ThreadEnd */
static jint setCallbacks(jvmtiEnv *jvmti, int vmInit) {
    jvmtiEventCallbacks callbacks;
    memset(&callbacks, 0, sizeof callbacks);
    callbacks.VMInit = &onVMInit;
    callbacks.ThreadEnd = &onThreadEnd;
    return (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks) != JVMTI_ERROR_NONE ||
           (vmInit && (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL) != JVMTI_ERROR_NONE) ||
           (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL) != JVMTI_ERROR_NONE
           ? JNI_ERR : JNI_OK;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *jvmti;
    if (init(vm, options, &jvmti) != JNI_OK) return JNI_ERR;
    return setCallbacks(jvmti, 1);
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *jvmti;
    JNIEnv *env;
    if (init(vm, options, &jvmti) != JNI_OK || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK ||
        setCallbacks(jvmti, 0) != JNI_OK)
        return JNI_ERR;
    return startJava(env, 1) ? JNI_OK : JNI_ERR;
}

/* ---- native methods of the Java side ---- */

#define N(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_com_zendeno_agent_##cls##_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)

/* JVMTI with object tags: the environment of Agent_OnLoad/OnAttach does not need to exist (System.load) */
static jvmtiEnv *tagEnv;
static jvmtiEnv *tagging(JNIEnv *env) {
    JavaVM *vm;
    jvmtiEnv *jvmti;
    jvmtiCapabilities capabilities;
    if (!tagEnv && (*env)->GetJavaVM(env, &vm) == 0 && (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) == JNI_OK) {
        memset(&capabilities, 0, sizeof capabilities);
        capabilities.can_tag_objects = 1;
        if ((*jvmti)->AddCapabilities(jvmti, &capabilities) == JVMTI_ERROR_NONE) tagEnv = jvmti;
    }
    return tagEnv;
}

/* Agent */
/* a static method of the stand-in's Java part (stubs/java/com/zendeno/standin/EngineCalls) */
static jclass engineCalls(JNIEnv *env, const char *name, const char *signature, jmethodID *method) {
    jclass cls = (*env)->FindClass(env, "com/zendeno/standin/EngineCalls");
    *method = cls ? (*env)->GetStaticMethodID(env, cls, name, signature) : NULL;
    return *method ? cls : NULL;
}
N(void, Agent, addBookmark, jstring text) {}
/* switches go to the probe's event writer: EngineCalls.setProbeRecording(probe, on, events = withOptions,
   special = options[0], changed = fromController) and setProbeTracking */
N(void, Agent, setProbeRecording, jstring probe, jboolean on, jboolean withOptions, jbooleanArray options, jboolean fromController) {
    jboolean special = JNI_FALSE;
    jmethodID method;
    jclass cls = engineCalls(env, "setProbeRecording", "(Ljava/lang/String;ZZZZ)V", &method);
    if (options && (*env)->GetArrayLength(env, options) > 0) (*env)->GetBooleanArrayRegion(env, options, 0, 1, &special);
    if (cls) (*env)->CallStaticVoidMethod(env, cls, method, probe, on, withOptions, special, fromController);
}
N(void, Agent, setProbeTracking, jstring probe, jobject trackingInfo, jboolean on, jboolean fromController) {
    jmethodID method;
    jclass cls = engineCalls(env, "setProbeTracking", "(Ljava/lang/String;Lcom/zendeno/agent/probe/structures/TrackingInfo;ZZ)V", &method);
    if (cls) (*env)->CallStaticVoidMethod(env, cls, method, probe, trackingInfo, on, fromController);
}
N(void, Agent, initFromController) {}
N(void, Agent, setOverrideThreadStatus, jint status) {}
N(void, Agent, resetOverrideThreadStatus) {}
N(jlong, Agent, getCounter) { /* microseconds since the library was first loaded */
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) (now.tv_sec - startTime.tv_sec) * 1000000 + (now.tv_nsec - startTime.tv_nsec) / 1000;
}
N(jlong, Agent, getTag, jobject object, jboolean isClass) {
    jlong tag = 0;
    jvmtiEnv *jvmti = tagging(env);
    if (jvmti && object) (*jvmti)->GetTag(jvmti, object, &tag);
    return tag;
}
N(jstring, Agent, getAgentPath0) { return (*env)->NewStringUTF(env, jarPath); }
N(void, Agent, registerDisplayName, jclass cls, jstring className, jstring name, jint type, jboolean unmatched) {}
N(void, Agent, registerComponentType, jclass cls, jstring className, jint type) {}
N(void, Agent, registerThreadStart, jthread thread, jobject group, jint callSiteId, jstring callSiteName) {}
N(void, Agent, setThreadName, jthread thread, jstring name) {}
N(void, Agent, setThreadTracking, jboolean on) {}
N(void, Agent, setVirtualThreadTracking, jboolean on) {}
N(void, Agent, setClassProbeRecording, jboolean on) {}
N(void, Agent, setConfigModification, jstring key, jstring value) {}
N(void, Agent, retransformClasses, jobjectArray classNames) {}
N(jboolean, Agent, isCpuRecording) { return cpuRecording; }
N(jboolean, Agent, hasHeapDump) { return heapDumped; }
/* numbers the session's methods, hands their ids and the probe settings to Java and answers the split and complexity
   ids (stubs/java/com/zendeno/standin/SessionMethods) */
N(jobjectArray, Agent, instrumentSession, jint sessionId, jbyteArray configFile) {
    jclass cls = (*env)->FindClass(env, "com/zendeno/standin/SessionMethods");
    jmethodID instrument = cls ? (*env)->GetStaticMethodID(env, cls, "instrument", "(I[B)[[I") : NULL;
    return instrument ? (*env)->CallStaticObjectMethod(env, cls, instrument, sessionId, configFile) : NULL;
}

/* ControllerImpl */
/* recording switches reach the Java side's flags as the engine sets them: InstrumentationCallee's, and splitting
   (interception methods in the call tree) while CPU recording runs */
static void setRecordingFlag(JNIEnv *env, const char *className, const char *setter, jboolean on) {
    jclass cls = (*env)->FindClass(env, className);
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, setter, "(Z)V") : NULL;
    if (method) (*env)->CallStaticVoidMethod(env, cls, method, on);
}
static void setCpuRecording(JNIEnv *env, jboolean on) {
    cpuRecording = on;
    setRecordingFlag(env, "com/zendeno/agent/InstrumentationCallee", "setCallTreeRecording", on);
    setRecordingFlag(env, "com/zendeno/agent/InstrumentationCallee", "setLocalTrackableRecording", on);
    setRecordingFlag(env, "com/zendeno/agent/SplitDispatcher", "setEnabled", on);
}
N(void, ControllerImpl, startCPURecording0, jboolean reset, jboolean trackingActive, jlong threadManager) { setCpuRecording(env, JNI_TRUE); }
N(void, ControllerImpl, stopCPURecording0) { setCpuRecording(env, JNI_FALSE); }
N(void, ControllerImpl, startAllocRecording0, jboolean reset) {
    setRecordingFlag(env, "com/zendeno/agent/InstrumentationCallee", "setAllocRecording", JNI_TRUE);
}
N(void, ControllerImpl, stopAllocRecording0) {
    setRecordingFlag(env, "com/zendeno/agent/InstrumentationCallee", "setAllocRecording", JNI_FALSE);
}
N(void, ControllerImpl, triggerHeapDump0, jboolean fullGc, jboolean soft, jboolean weak, jboolean phantom, jboolean finalizer,
  jboolean selectRecorded, jboolean data, jboolean retained) { heapDumped = JNI_TRUE; }
N(void, ControllerImpl, triggerMonitorDump0, jboolean data) {}
N(void, ControllerImpl, triggerThreadDump0) {}
N(void, ControllerImpl, markHeap0) {}
N(void, ControllerImpl, saveSnapshot0, jbyteArray fileName, jobject javaCollector) {}
N(void, ControllerImpl, startThreadProfiling0) {}
N(void, ControllerImpl, stopThreadProfiling0) {}
/* GC data is part of VM telemetry: JFR event times (epoch microseconds) plus the offset fall on the time counter */
N(void, ControllerImpl, startVMTelemetryRecording0) {
    struct timespec now;
    jclass cls = (*env)->FindClass(env, "com/zendeno/agent/gc/GcDataCollector");
    jmethodID start = cls ? (*env)->GetStaticMethodID(env, cls, "start", "(J)V") : NULL;
    clock_gettime(CLOCK_REALTIME, &now);
    if (start) (*env)->CallStaticVoidMethod(env, cls, start, Java_com_zendeno_agent_Agent_getCounter(env, c)
            - ((jlong) now.tv_sec * 1000000 + now.tv_nsec / 1000));
}
N(void, ControllerImpl, stopVMTelemetryRecording0) { setRecordingFlag(env, "com/zendeno/agent/gc/GcDataCollector", "stop", JNI_TRUE); }
N(void, ControllerImpl, startCallTracer0, jint type, jboolean arguments, jboolean returnValue) {}
N(void, ControllerImpl, stopCallTracer0) {}
/* monitor recording switches LockManager, which prepares its lock classes first */
N(void, ControllerImpl, startMonitorRecording0, jint samplingInterval, jint histograms) {
    jclass cls = (*env)->FindClass(env, "com/zendeno/agent/LockManager");
    jmethodID prepare = cls ? (*env)->GetStaticMethodID(env, cls, "prepare", "()V") : NULL;
    if (prepare) (*env)->CallStaticVoidMethod(env, cls, prepare);
    setRecordingFlag(env, "com/zendeno/agent/LockManager", "setRecording", JNI_TRUE);
}
N(void, ControllerImpl, stopMonitorRecording0) { setRecordingFlag(env, "com/zendeno/agent/LockManager", "setRecording", JNI_FALSE); }

/* InstrumentationCallee */
N(void, InstrumentationCallee, enterMethodLn, jint id, jshort aux, jboolean ctor, jlong tm, jboolean exceptional, jshort line) {}
N(void, InstrumentationCallee, enterMethod, jint id, jshort aux, jboolean ctor, jlong tm, jboolean exceptional) {}
N(void, InstrumentationCallee, exitMethod, jint id, jlong tm) {}
N(void, InstrumentationCallee, enterFilteredMethod, jint id, jshort aux, jlong tm) {}
N(void, InstrumentationCallee, exitFilteredMethod, jint id, jlong tm) {}
N(void, InstrumentationCallee, exceptionHandlerMethod, jint id, jlong tm) {}
N(void, InstrumentationCallee, netIOMethod, jboolean entry, jlong tm) {}
/* per thread; answers the previous value */
static __thread jboolean ignoredForInstrumentation;
N(jboolean, InstrumentationCallee, setIgnoredForInstrumentation, jboolean value, jlong tm) {
    jboolean previous = ignoredForInstrumentation;
    ignoredForInstrumentation = value;
    return previous;
}
N(void, InstrumentationCallee, enterYieldContinuation, jobject continuation, jlong tm) {}
N(jobject, InstrumentationCallee, exitYieldContinuation, jobject continuation, jlong tm) { return NULL; }
N(jobject, InstrumentationCallee, virtualThreadStart, jobject thread, jlong tm) { return NULL; }
N(void, InstrumentationCallee, virtualThreadEnd, jlong tm) {}

/* LockManager, AllocationCallee, ExceptionCallee, HotspotManagement, ZendeNoThreadManager, InterceptionRegistry */
N(void, LockManager, registerContendedEnter, jthread owner, jobject lock, jlong tm) {}
N(void, LockManager, registerWait, jobject lock, jlong tm) {}
N(void, LockManager, finished, jlong tm) {}
N(void, LockManager, handleSleep, jboolean start, jlong tm) {}
/* a recorded allocation: the object is tagged with its number */
static volatile jlong allocationCount;
N(void, AllocationCallee, registerAllocation0, jobject object, jclass cls) {
    jvmtiEnv *jvmti = tagging(env);
    if (jvmti) (*jvmti)->SetTag(jvmti, object, __sync_add_and_fetch(&allocationCount, 1));
}
N(void, ExceptionCallee, setRecording, jboolean on) {}
N(void, ExceptionCallee, updateConfig, jboolean callStacks) {}
N(jboolean, HotspotManagement, alternativeHprof0, jstring fileName, jboolean allocStackTraces) { return JNI_FALSE; }
/* each platform thread gets its own thread manager with a fresh number (EngineCalls.threadManager) */
N(jobject, ZendeNoThreadManager, getCurrentZendeNoThreadManager, jthread thread) {
    jmethodID method;
    jclass cls = engineCalls(env, "threadManager", "(Ljava/lang/Thread;)Lcom/zendeno/agent/ZendeNoThreadManager;", &method);
    return cls ? (*env)->CallStaticObjectMethod(env, cls, method, thread) : NULL;
}
/* an ended thread's probe events go to the probes' writers (ProbeHandler.mergeDead), as the engine merges a dead thread */
static void JNICALL onThreadEnd(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    jmethodID method;
    jclass cls = engineCalls(env, "threadEnded", "(Ljava/lang/Thread;)Lcom/zendeno/agent/ZendeNoThreadManager$Platform;", &method);
    jobject threadManager = cls ? (*env)->CallStaticObjectMethod(env, cls, method, thread) : NULL;
    jclass handler = threadManager ? (*env)->FindClass(env, "com/zendeno/agent/probe/ProbeHandler") : NULL;
    jmethodID mergeDead = handler ? (*env)->GetStaticMethodID(env, handler, "mergeDead", "(Lcom/zendeno/agent/ZendeNoThreadManager$Platform;)V") : NULL;
    if (mergeDead) (*env)->CallStaticVoidMethod(env, handler, mergeDead, threadManager);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}
N(jlong, ZendeNoThreadManager, getCurrentZendeNoVirtualThreadManager, jthread thread, jlong handle, jboolean create) { return 0; }
N(void, InterceptionRegistry, registerInterceptions0, jobjectArray definitions, jobject f1, jobject f2, jobject f3, jobject f4,
  jobject f5, jobject f6, jobject f7, jobject f8, jobject f9, jobject f10, jobject f11, jobject f12, jobject f13, jobject f14,
  jclass callbackClass, jobject method) {}
N(void, InterceptionRegistry, setCustomProbeLoader, jobject loader) {}

/* sampler.Sampler: the VM start time is 0 on the getCounter scale */
N(jlong, sampler_Sampler, doSampling, jlong heapUsed, jlong committed, jlongArray values, jlongArray mbeanData,
  jlongArray telemetryData, jobjectArray errors) { return 0; }
N(void, sampler_Sampler, initDescriptions, jobjectArray descriptions, jintArray types, jlongArray maxValues, jlong maxHeap, jint type) {}
/* busy time of all CPUs: user, nice, system, irq, softirq and steal ticks of /proc/stat */
N(jlong, sampler_Sampler, getSystemCpuMillis) {
    unsigned long long user, nice, system, idle, iowait, irq, softirq, steal = 0;
    FILE *stat = fopen("/proc/stat", "r");
    int n = stat ? fscanf(stat, "cpu %llu %llu %llu %llu %llu %llu %llu %llu", &user, &nice, &system, &idle, &iowait, &irq, &softirq, &steal) : 0;
    if (stat) fclose(stat);
    return n < 7 ? -1 : (jlong) ((user + nice + system + irq + softirq + steal) * 1000 / sysconf(_SC_CLK_TCK));
}
N(jlong, sampler_Sampler, getProcessCpuMillis) {
    struct timespec cpu;
    return clock_gettime(CLOCK_PROCESS_CPUTIME_ID, &cpu) ? -1 : (jlong) cpu.tv_sec * 1000 + cpu.tv_nsec / 1000000;
}

/* util.NativeSampling, util.Evaluation: no field is found */
N(void, util_NativeSampling, initNativeSampling0) {}
#define FIELD(type, name) N(type, util_Evaluation, name, jobject object, jclass cls, jbooleanArray notFound) { \
        jboolean yes = JNI_TRUE; (*env)->SetBooleanArrayRegion(env, notFound, 0, 1, &yes); return 0; }
FIELD(jboolean, getBooleanField)
FIELD(jchar, getCharField)
FIELD(jfloat, getFloatField)
FIELD(jdouble, getDoubleField)
FIELD(jbyte, getByteField)
FIELD(jshort, getShortField)
FIELD(jint, getIntField)
FIELD(jlong, getLongField)

/* probe.ProbeHandler */
/* call sites and interception methods get fresh ids (the engine keeps what they stand for in its call tree) */
static volatile jint callSiteCount;
static volatile jlong interceptionMethodCount;
N(jint, probe_ProbeHandler, getCallSiteId, jlong tm, jboolean conditional, jboolean callTree, jboolean forwarding, jboolean exitTiming,
  jboolean startTracking) { return __sync_add_and_fetch(&callSiteCount, 1); }
/* BasePayloadInfo.copyData layout: no call tree (0), thread 0, the wall time so far as runnable time, the time stamp */
N(void, probe_ProbeHandler, fillPayloadInfo0, jlongArray destination, jint index, jboolean enable, jlong time, jboolean async, jboolean echo) {
    jlong now = Java_com_zendeno_agent_Agent_getCounter(env, c), data[7] = {0, 0, now, 0, 0, 0, now};
    (*env)->SetLongArrayRegion(env, destination, 0, 7, data);
}
N(jint, probe_ProbeHandler, getAsyncSite0, jlongArray destination, jboolean enter, jint siteId, jlong time) { return 0; }
N(jlong, probe_ProbeHandler, getDeferredAsyncSite0, jlongArray destination, jboolean enter, jint siteId, jlong time) { return 0; }
N(void, probe_ProbeHandler, enterInterceptionMethod0, jlong nameId, jint siteId, jlong time, jboolean create, jboolean find) {}
N(void, probe_ProbeHandler, exitInterceptionMethod0, jlong nameId, jlong time) {}
N(void, probe_ProbeHandler, exitInterceptionMethod1, jlong handle, jlong time, jboolean noEnter) {}
N(void, probe_ProbeHandler, enterPayloadInterceptionMethod0, jlong nameId, jint siteId, jlong time, jlongArray destination) {}
N(void, probe_ProbeHandler, exitPayloadInterceptionMethod0, jlong nameId, jlong time, jlongArray destination) {}
N(jlong, probe_ProbeHandler, createInterceptionMethodId, jint type, jstring text, jint tracking, jint siteId) {
    return __sync_add_and_fetch(&interceptionMethodCount, 1);
}
/* each method gets its own id, fresh when it is first named (stubs/java/com/zendeno/standin/SessionMethods) */
N(jint, probe_ProbeHandler, addComplexityInterception, jstring className, jstring method, jstring signature) {
    jclass cls = (*env)->FindClass(env, "com/zendeno/standin/SessionMethods");
    jmethodID add = cls ? (*env)->GetStaticMethodID(env, cls, "addComplexityInterception",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    return add ? (*env)->CallStaticIntMethod(env, cls, add, className, method, signature) : -1;
}
N(void, probe_ProbeHandler, recordTrackingSuspendedTime, jlong nameId, jshort resolved, jlong enter, jlong exit) {}
/* the context classes that the engine defines in a library's loader: EngineCalls.findLoadedClass */
N(jclass, probe_ProbeHandler, findLoadedClass, jobject loader, jstring className) {
    jmethodID method;
    jclass cls = engineCalls(env, "findLoadedClass", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;", &method);
    return cls ? (*env)->CallStaticObjectMethod(env, cls, method, loader, className) : NULL;
}
N(void, probe_ProbeHandler, registerDeferredUsage0, jint type, jint id) {}
N(void, probe_ProbeHandler, setVirtualThreadStartMethod0, jlong targetId, jlong interceptId) {}

/* Natives that NativeAgentMethods.register0 binds for classes of other loaders: id 9 and id 10 */
N(jclass, probe_classloading_ClassLoading_00024NativeDefiner, define0, jstring name, jbyteArray bytecode, jobject loader) {
    jclass result = NULL;
    const char *utf = (*env)->GetStringUTFChars(env, name, NULL);
    jsize length = (*env)->GetArrayLength(env, bytecode);
    jbyte *bytes = (*env)->GetByteArrayElements(env, bytecode, NULL);
    if (utf && bytes) {
        char *internal = strdup(utf), *p;
        for (p = internal; *p; p++) if (*p == '.') *p = '/';
        result = (*env)->DefineClass(env, internal, loader, bytes, length);
        free(internal);
    }
    if (bytes) (*env)->ReleaseByteArrayElements(env, bytecode, bytes, JNI_ABORT);
    if (utf) (*env)->ReleaseStringUTFChars(env, name, utf);
    return result;
}
N(jbyte, probe_payload2_FilterStateCache, getCoroutineProfiledState0, jstring className) { return 0; }

N(jint, NativeAgentMethods, register0, jclass target, jint id) {
    JNINativeMethod method;
    if (id == 9) {
        method.name = "define0";
        method.signature = "(Ljava/lang/String;[BLjava/lang/ClassLoader;)Ljava/lang/Class;";
        method.fnPtr = (void *) &Java_com_zendeno_agent_probe_classloading_ClassLoading_00024NativeDefiner_define0;
    } else if (id == 10) {
        method.name = "getCoroutineProfiledState0";
        method.signature = "(Ljava/lang/String;)B";
        method.fnPtr = (void *) &Java_com_zendeno_agent_probe_payload2_FilterStateCache_getCoroutineProfiledState0;
    } else {
        return -1;
    }
    return (*env)->RegisterNatives(env, target, &method, 1);
}
