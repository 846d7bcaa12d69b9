/*
 * Static entry points that instrumented code calls on method enter, normal exit and exceptional
 * exit. Each one checks the shared recording flag, looks up the interceptor by probe id through
 * ProbeManager, and forwards the call. Any Throwable raised by the interceptor goes to
 * ProbeHandler, so it does not propagate into the instrumented method.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeManager;
import com.zendeno.agent.probe.context.Interceptor;

public class ProbeCallee {

    /**
     * Volatile, so a value set by setProbeRecording is seen by application threads without
     * locking. While it is false, all three hooks return at once without looking up a probe.
     */
    private static volatile boolean probeRecording = false;

    public static void setProbeRecording(boolean probeRecording) {
        ProbeCallee.probeRecording = probeRecording;
    }

    public static void __ejt_i_enter(Object args[], int probeID, Class originatingClass,
            String methodName, String methodSignature, String fileName, Object thisObj) {
        if (probeRecording) {
            // A probe id with no registered interceptor is ignored without any report.
            Interceptor interceptor = ProbeManager.getProbeById(probeID);
            if (interceptor != null) {
                try {
                    interceptor.enter(thisObj, originatingClass, methodName, methodSignature, fileName, args);
                } catch (Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
    }

    public static void __ejt_i_exit(Object returnValue, int probeID, Class originatingClass,
            String methodName, String methodSignature, String fileName) {
        if (probeRecording) {
            Interceptor interceptor = ProbeManager.getProbeById(probeID);
            if (interceptor != null) {
                try {
                    // No receiver is passed on exit; only enter receives thisObj.
                    interceptor.exit(originatingClass, methodName, methodSignature, fileName, returnValue);
                } catch (Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
    }

    public static void __ejt_i_exception(Throwable ex, int probeID, Class originatingClass,
            String methodName, String methodSignature, String fileName) {
        if (probeRecording) {
            Interceptor interceptor = ProbeManager.getProbeById(probeID);
            if (interceptor != null) {
                try {
                    // ex is only handed to the interceptor and nothing here rethrows it. A
                    // Throwable from exceptionExit is caught, so it cannot replace ex on its way
                    // out of the instrumented method.
                    interceptor.exceptionExit(originatingClass, methodName, methodSignature, fileName, ex);
                } catch (Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
    }
}
