/*
 * Entry points that instrumented bytecode calls on method entry and exit, exception handlers, net
 * IO, sleep and virtual-thread events, forwarded to native methods. Each call-tree hook returns at
 * once unless callTreeRecording is set, packs its two short ids into one int method id, and passes
 * the current thread manager's pointer to a native method. Line-number hints are stored on the
 * thread manager by one call and consumed by the next line-aware enter call. Allocation recording
 * is switched both through a reflected static field on String and through AllocationCallee.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.agent.util.SuidCalculator;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public final class InstrumentationCallee {

    /**
     * Gate read at the start of every call-tree hook; the net IO, sleep, SUID and virtual-thread
     * hooks ignore it.
     */
    static volatile boolean callTreeRecording = false;

    static volatile boolean localTrackableRecording = false;

    /**
     * Native side; the same packed method id and thread manager pointer passed to an enter call
     * should be passed to the matching exit call.
     */
    static native void enterMethodLn(int methodId, short auxId, boolean isConstructor, long threadManagerPointer, boolean isExceptionalCall, short lineNumberHint);
    static native void enterMethod(int methodId, short auxId, boolean isConstructor, long threadManagerPointer, boolean isExceptionalCall);
    static native void exitMethod(int methodId, long threadManagerPointer);
    static native void enterFilteredMethod(int methodId, short auxId, long threadManagerPointer);
    static native void exitFilteredMethod(int methodId, long threadManagerPointer);

    static native void exceptionHandlerMethod(int methodId, long threadManagerPointer);

    static native void netIOMethod(boolean isEntry, long threadManagerPointer);

    static native boolean setIgnoredForInstrumentation(boolean newValue, long threadManagerPointer);

    /**
     * Virtual-thread natives take the virtual thread manager's pointer, not the platform thread's.
     */
    static native void enterYieldContinuation(Object continuation, long vThreadManagerPointer);
    static native ZendeNoThreadManager exitYieldContinuation(Object continuation, long vThreadManagerPointer);
    static native ZendeNoThreadManager virtualThreadStart(Object vThread, long vThreadManagerPointer);
    static native void virtualThreadEnd(long vThreadManagerPointer);
    
    private InstrumentationCallee() {
    }

    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }

    public static void setCallTreeRecording(boolean callTreeRecording) {
        InstrumentationCallee.callTreeRecording = callTreeRecording;
    }

    public static boolean isLocalTrackableRecording() {
        return localTrackableRecording;
    }

    public static void setLocalTrackableRecording(boolean localTrackableRecording) {
        InstrumentationCallee.localTrackableRecording = localTrackableRecording;
    }

    /**
     * Cached on the first successful lookup so later calls skip reflection.
     */
    private static Field zendenoCallAgentField;
    /**
     * Once set, the String field is never looked up again for the rest of the run.
     */
    private static boolean callAgentFieldNotFound = false;
    private static final String ZENDENO_CALL_AGENT_FIELD_NAME = "zendenoCallAgent";

    /**
     * Any exception from the lookup, accessibility change or write sets callAgentFieldNotFound,
     * yet AllocationCallee.allocRecording is still updated, so the Java-side flag always follows
     * newValue.
     */
    static void setAllocRecording(boolean newValue) {
        if (!callAgentFieldNotFound) {
            try {
                if (zendenoCallAgentField == null) {
                    AccessController.doPrivileged(
                            new PrivilegedExceptionAction<Object>() {
                                public Object run() throws NoSuchFieldException {
                                    // Looks the field up on java.lang.String; getDeclaredField
                                    // throws NoSuchFieldException when String has no such field,
                                    // and that lands in the catch below.
                                    zendenoCallAgentField = String.class.getDeclaredField(ZENDENO_CALL_AGENT_FIELD_NAME);
                                    ReflectionUtil.setAccessible(zendenoCallAgentField, true);
                                    return null;
                                }
                            }
                    );
                }
                // The null target means the field is static; this runs on every call, not only the
                // first.
                zendenoCallAgentField.setBoolean(null, newValue);
            } catch (Exception ex) {
                callAgentFieldNotFound = true;
            }
        }
        AllocationCallee.allocRecording = newValue;
    }

    static boolean isAllocRecording() {
        return AllocationCallee.allocRecording;
    }

    /**
     * Stores a hint that the next __ejt_enterMethodLn or __ejt_enterExceptionalMethodLn on this
     * thread reads and resets, so it has to be called before that enter hook.
     */
    public static void __ejt_linenumber_hint(short lineNumberHint) {
        if(!callTreeRecording){
            return;
        }
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        zendeNoThreadManager.lineNumberHint = lineNumberHint;
    }

    public static void __ejt_enterConstructor(short signatureId, short classNameId, short auxId) {
        if(!callTreeRecording){
            return;
        }
        // Class id fills the top 16 bits and signature id the bottom 16. The mask stops sign
        // extension: classNameId 3 and signatureId -2 give 0x0003FFFE, whereas without the mask -2
        // would widen to 0xFFFFFFFE and wipe out the class bits.
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterMethod(methodId, auxId, true, getThreadManagerPointer(), false);
    }

    /**
     * Same as the overload above, with -1 passed as the aux id.
     */
    public static void __ejt_enterConstructor(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterMethod(methodId, (short)-1, true, getThreadManagerPointer(), false);
    }

    public static void __ejt_enterMethod(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterMethod(methodId, (short)-1, false, getThreadManagerPointer(), false);
    }

    /**
     * The final true marks the call as exceptional for the native enterMethod.
     */
    public static void __ejt_enterExceptionalMethod(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterMethod(methodId, (short)-1, false, getThreadManagerPointer(), true);
    }

    /**
     * The thread manager is fetched once and supplies both the pointer and the pending line-number
     * hint.
     */
    public static void __ejt_enterMethodLn(short signatureId, short classNameId){
        if(!callTreeRecording){
            return;
        }
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        // getAndResetLineNumberHint clears the hint, so a stale value does not carry over into the
        // next line-aware enter.
        enterMethodLn(methodId, (short)-1, false, zendeNoThreadManager.threadManagerPointer, false, zendeNoThreadManager.getAndResetLineNumberHint());
    }

    public static void __ejt_enterExceptionalMethodLn(short signatureId, short classNameId){
        if(!callTreeRecording){
            return;
        }
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterMethodLn(methodId, (short)-1, false, zendeNoThreadManager.threadManagerPointer, true, zendeNoThreadManager.getAndResetLineNumberHint());
    }

    /**
     * Filtered methods go to their own native pair, so a filtered enter must be matched by
     * __ejt_filter_exitMethod, not __ejt_exitMethod.
     */
    public static void __ejt_filter_enterMethod(short signatureId, short classNameId, short auxId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterFilteredMethod(methodId, auxId, getThreadManagerPointer());
    }

    public static void __ejt_filter_enterMethod(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        enterFilteredMethod(methodId, (short)-1, getThreadManagerPointer());
    }

    public static void __ejt_filter_exitMethod(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        exitFilteredMethod(methodId, getThreadManagerPointer());
    }

    public static void __ejt_exitMethod(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        exitMethod(methodId, getThreadManagerPointer());
    }

    public static void __ejt_exceptionHandlerMethod(short signatureId, short classNameId) {
        if(!callTreeRecording){
            return;
        }
        int methodId = (classNameId << 16) | (signatureId & 0xFFFF);
        exceptionHandlerMethod(methodId, getThreadManagerPointer());
    }

    /**
     * Not gated by callTreeRecording; it reaches the native side on every call.
     */
    public static void __ejt_enterNetIO() {
        netIOMethod(true, getThreadManagerPointer());
    }

    public static void __ejt_exitNetIO() {
        netIOMethod(false, getThreadManagerPointer());
    }

    /**
     * Sleep entry and exit are handled in LockManager, not in native code.
     */
    public static void __ejt_enterSleep() {
        LockManager.handleSleep(true);
    }

    public static void __ejt_exitSleep() {
        LockManager.handleSleep(false);
    }

    public static long __ejt_computeDefaultSUID(Class clazz) {
        return SuidCalculator.computeSuid(clazz);
    }

    /**
     * Looks up the current thread's manager on every call; hooks that need more than the pointer
     * fetch the manager themselves.
     */
    private static long getThreadManagerPointer() {
        return ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer;
    }

    /**
     * Returns whatever the native call reports for the current thread.
     */
    public static boolean setIgnoredForInstrumentation(boolean newValue) {
        return setIgnoredForInstrumentation(newValue, getThreadManagerPointer());
    }

    public static void __ejt_i_enter_yieldContinuation(Object continuation) {
        enterYieldContinuation(continuation, ZendeNoThreadManager.getZendeNoVirtualThreadManager(false).threadManagerPointer);
    }

    /**
     * The native result is stored as the virtual thread manager's carrier aggregator after the
     * continuation yields.
     */
    public static void __ejt_i_exit_yieldContinuation(Object continuation) {
        ZendeNoThreadManager zendeNoVirtualThreadManager = ZendeNoThreadManager.getZendeNoVirtualThreadManager(false);
        zendeNoVirtualThreadManager.setCarrierAggregator(exitYieldContinuation(continuation, zendeNoVirtualThreadManager.threadManagerPointer));
    }

    /**
     * Only this hook passes true to getZendeNoVirtualThreadManager. Like the yield exit, it
     * stores the native result via setCarrierAggregator.
     */
    public static void __ejt_i_enter_vthreadRun(Object vThread) {
        ZendeNoThreadManager zendeNoVirtualThreadManager = ZendeNoThreadManager.getZendeNoVirtualThreadManager(true);
        zendeNoVirtualThreadManager.setCarrierAggregator(virtualThreadStart(vThread, zendeNoVirtualThreadManager.threadManagerPointer));
    }

    public static void __ejt_i_enter_vthreadEndEvent() {
        virtualThreadEnd(ZendeNoThreadManager.getZendeNoVirtualThreadManager(false).threadManagerPointer);
    }
}
