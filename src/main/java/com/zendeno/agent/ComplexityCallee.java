/*
 * Static hooks that forward method-entry data and exit signals to ComplexityTracker, handing every
 * Throwable to ProbeHandler.handleThrowable rather than letting it escape directly. The
 * fixed-arity enter overloads take up to five leading arguments followed by testId, class,
 * instance and a trailing object. They reorder these so the tracker receives testId, class,
 * instance and the trailing object first, then the five argument slots padded with null. Calls
 * with more arguments use the array overload, and exit carries no data.
 */
package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityTracker;
import com.zendeno.agent.probe.ProbeHandler;

public class ComplexityCallee {

    /**
     * No-argument form: all five argument slots are passed as null.
     */
    public static void __ejt_i_enter(int testId, Class cls, Object instance, Object object4) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object4, null, null, null, null, null);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    /**
     * The leading argument moves behind the trailing object; for example (a, 7, C.class, self, x)
     * becomes enter(7, C.class, self, x, a, null, null, null, null).
     */
    public static void __ejt_i_enter(Object object1, int testId, Class cls, Object instance, Object object4) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object4, object1, null, null, null, null);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter(Object object1, Object object2, int testId, Class cls, Object instance, Object object5) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object5, object1, object2, null, null, null);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter(Object object1, Object object2, Object object3, int testId, Class cls, Object instance, Object object6) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object6, object1, object2, object3, null, null);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
            // This overload also prints the stack trace to standard error after handling it.
            throwable.printStackTrace();
        }
    }

    public static void __ejt_i_enter(Object object1, Object object2, Object object3, Object object4, int testId, Class cls, Object instance, Object object7) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object7, object1, object2, object3, object4, null);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter(Object object1, Object object2, Object object3, Object object4, Object object5, int testId, Class cls, Object instance, Object object8) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object8, object1, object2, object3, object4, object5);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    /**
     * Array form for argument lists that do not fit the fixed slots; the array reference is passed
     * on without unpacking.
     */
    public static void __ejt_i_enter(Object[] args, int testId, Class cls, Object instance, Object object5) {
        try {
            ComplexityTracker.enter(testId, cls, instance, object5, args);
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exit() {
        try {
            ComplexityTracker.exit();
        } catch (Throwable throwable) {
            ProbeHandler.handleThrowable(throwable);
            // Exit failures are likewise printed to standard error in addition to being handled.
            throwable.printStackTrace();
        }
    }
}
