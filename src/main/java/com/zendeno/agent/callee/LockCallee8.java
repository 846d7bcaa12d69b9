/*
 * Reports parks to LockManager, classifying each blocker either as a contended lock whose owner
 * thread is known or as a plain wait. The static initializer settles once how to read the
 * exclusive owner of an AbstractOwnableSynchronizer, either by a raw field offset or by a
 * reflective getter. Both park hooks do nothing unless the recording pointer is nonzero, and both
 * funnel into registerBlocker.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.LockManager;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.AbstractOwnableSynchronizer;
import java.util.concurrent.locks.LockSupport;

public class LockCallee8 {
    private static final long exclusiveOwnerThreadOffset;
    private static final Method exclusiveOwnerThreadGetter;

    static {
        // Prefer reading the owner thread by field offset; fall back to the getter otherwise
        long offset = 0;
        try {
            Field field = AbstractOwnableSynchronizer.class.getDeclaredField("exclusiveOwnerThread");
            offset = ReflectionUtil.objectFieldOffset2(field);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Method getter = null;
        // A zero offset is treated as not found, so the getter is looked up only then and at most
        // one access path is set; if both lookups fail, no owner is ever read.
        if (offset == 0) {
            try {
                getter = AbstractOwnableSynchronizer.class.getDeclaredMethod("getExclusiveOwnerThread");
                ReflectionUtil.makeAccessible(getter);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        exclusiveOwnerThreadGetter = getter;
        exclusiveOwnerThreadOffset = offset;
    }

    public static void __ejt_parkEnter(Object blocker) {
        long ptr = LockManager.getRecordingThreadManagerPointer();
        if (ptr != 0) {
            registerBlocker(blocker, ptr);
        }
    }

    public static void __ejt_parkEnter() {
        long ptr = LockManager.getRecordingThreadManagerPointer();
        if (ptr != 0) {
            // With no blocker passed in, the one recorded on the current thread through
            // LockSupport is used, which may be null.
            Object blocker = LockSupport.getBlocker(Thread.currentThread());
            registerBlocker(blocker, ptr);
        }
    }

    private static void registerBlocker(Object blocker, long ptr) {
        if (blocker instanceof AbstractOwnableSynchronizer) {
            Thread thread = null;
            try {
                if (exclusiveOwnerThreadOffset != 0) {
                    thread = (Thread) ReflectionUtil.getObject2(blocker, exclusiveOwnerThreadOffset);
                } else if (exclusiveOwnerThreadGetter != null) {
                    thread = (Thread) exclusiveOwnerThreadGetter.invoke(blocker, ReflectionUtil.NO_ARGS);
                }
            } catch (Throwable ignored) {
            }
            // Any failure while reading the owner was swallowed and left thread null, so such a
            // synchronizer, like an unowned one, is reported as a plain wait rather than a
            // contended enter.
            if (thread != null) {
                LockManager.registerContendedEnter(thread, blocker, ptr);
            } else {
                LockManager.registerWait(blocker, ptr);
            }
        } else {
            if (blocker != null && blocker.getClass().equals(ForkJoinPool.class)) {
                blocker = null; // don't treat park() on ForkJoinPool as a lock
            }
            LockManager.registerWait(blocker, ptr);
        }
    }
}
