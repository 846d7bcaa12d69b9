/*
 * Reports blocking of the current thread to native code while recording is on. Sleeps go to
 * handleSleep. A park becomes either a contended-enter event naming the lock's owning thread or a
 * plain wait event. The owner is read reflectively from a Thread-typed field named owner or
 * exclusiveOwnerThread, searched up the lock's class hierarchy, and each class's result, found or
 * not, is cached in classToOwnerFieldInfo. prepare fills that cache ahead of time. Every native
 * call needs the non-zero thread manager pointer that getRecordingThreadManagerPointer supplies.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;

public class LockManager {

    public static native void registerContendedEnter(Thread lockedBy, Object lock, long threadManager);
    public static native void registerWait(Object lock, long threadManager);
    public static native void finished(long threadManager);
    public static native void handleSleep(boolean start, long threadManager);

    private static class OwnerFieldInfo {
        /*
         * the Thread-typed "owner" or "exclusiveOwnerThread" field of the lock class or one of its superclasses,
         * or null if there is none
         */
        Field ownerField;
    }

    private static volatile boolean recording = false;
    /**
     * Shared by all threads; an entry whose ownerField is null means the class was searched or
     * pre-registered and has no usable owner field.
     */
    private static ConcurrentHashMap<Class, OwnerFieldInfo> classToOwnerFieldInfo = new ConcurrentHashMap<Class, OwnerFieldInfo>(); // for Locks and futures

    static void setRecording(boolean r) {
        recording = r;
    }

    public static long getRecordingThreadManagerPointer() {
        // A result of 0 tells callers to skip reporting. It is returned when recording is off, and
        // also when the thread has only the shared initial manager, whose pointer is 0.
        if (!recording) {
            return 0;
        }
        ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        return threadManager.threadManagerPointer;
    }

    public static void handleSleep(boolean start) {
        long threadManagerPointer = getRecordingThreadManagerPointer();
        if (threadManagerPointer != 0) {
            handleSleep(start, threadManagerPointer);
        }
    }

    public static void parkEnter(Object blocker) {
        long threadManagerPointer = getRecordingThreadManagerPointer();
        if (threadManagerPointer != 0) {
            // A null blocker gives a null field, so it is reported as a plain wait.
            Field ownerField = getOwnerField(blocker);
            if (ownerField != null) {
                Thread owner = getOwner(blocker, ownerField);
                // owner is null when the field read failed or the field currently holds no thread.
                registerContendedEnter(owner, blocker, threadManagerPointer);
            } else {
                registerWait(blocker, threadManagerPointer);
            }
        }
    }

    static void prepare() {
        // The four lookups share one try, so if any of them throws ClassNotFoundException, the
        // remaining lookups and all dummy registrations are skipped.
        try {
            // look up the owner fields of the lock classes in advance
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));

            // these classes are registered without an owner field
            OwnerFieldInfo dummy = new OwnerFieldInfo();
            // The shared dummy has a null ownerField, so parks on these classes go straight to
            // registerWait with no reflective search; registerDummy skips a class that cannot be
            // found.
            registerDummy("java.util.concurrent.CountDownLatch$Sync", dummy);
            registerDummy("java.util.concurrent.FutureTask$Sync", dummy);
            registerDummy("java.util.concurrent.Semaphore$FairSync", dummy);
            registerDummy("java.util.concurrent.Semaphore$NonfairSync", dummy);
            registerDummy("java.util.concurrent.SynchronousQueue$Node", dummy);
            registerDummy("java.util.concurrent.locks.AbstractQueuedSynchronizer", dummy);
            registerDummy("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject", dummy);
            registerDummy("java.util.concurrent.locks.AbstractQueuedLongSynchronizer", dummy);
            registerDummy("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject", dummy);
            registerDummy("java.util.concurrent.SynchronousQueue$TransferStack", dummy);
            registerDummy("java.util.concurrent.SynchronousQueue$TransferQueue", dummy);
            registerDummy("java.util.concurrent.Exchanger$Node", dummy);
        } catch (ClassNotFoundException e) {
            // ignore
        }
    }

    private static void registerDummy(String className, OwnerFieldInfo dummy) {
        try {
            classToOwnerFieldInfo.put(Class.forName(className), dummy);
        } catch (ClassNotFoundException e) {
            // ignore
        }
    }

    private static Thread getOwner(Object lock, Field ownerField) {
        if (ownerField != null) {
            try {
                // An IllegalAccessException is swallowed and yields null, which is then reported
                // as an unknown owner.
                return (Thread) ownerField.get(lock);
            } catch (IllegalAccessException e) {
            }
        }
        return null;
    }

    private static Field getOwnerField(Object lock) {
        if (lock == null) {
            return null;
        }
        return getOwnerFieldForClass(lock.getClass()).ownerField;
    }

    private static OwnerFieldInfo getOwnerFieldForClass(final Class lockClass) {
        OwnerFieldInfo ownerFieldInfo = classToOwnerFieldInfo.get(lockClass);
        // Two threads missing at the same time may both search; the later put replaces the earlier
        // entry with the result of the same search.
        if (ownerFieldInfo == null) {
            // The search runs as a privileged action, so the reflective lookups use this code's
            // permissions rather than those of its callers.
            ownerFieldInfo = AccessController.doPrivileged(new PrivilegedAction<OwnerFieldInfo>() {
                OwnerFieldInfo lookup() {
                    return findOwnerField(lockClass);
                }

                public OwnerFieldInfo run() {
                    return lookup();
                }
            });

            classToOwnerFieldInfo.put(lockClass, ownerFieldInfo);
        }
        return ownerFieldInfo;
    }

    private static OwnerFieldInfo findOwnerField(Class lockClass) {
        OwnerFieldInfo ownerFieldInfo = new OwnerFieldInfo();
        // Each class is tried for owner, then for exclusiveOwnerThread, and then the search moves
        // to its superclass; it ends once a field is kept or getField returns null. Example: for
        // ReentrantLock$NonfairSync neither name is declared until AbstractOwnableSynchronizer,
        // whose exclusiveOwnerThread is kept.
        for (Class clazz = lockClass; ownerFieldInfo.ownerField == null && clazz != null;) {
            try {
                clazz = getField(clazz, ownerFieldInfo, "owner");
            } catch (NoSuchFieldException e) {
                try {
                    clazz = getField(clazz, ownerFieldInfo, "exclusiveOwnerThread");
                } catch (NoSuchFieldException ex) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return ownerFieldInfo;
    }

    private static Class getField(Class clazz, OwnerFieldInfo ownerFieldInfo, String name) throws NoSuchFieldException {
        ownerFieldInfo.ownerField = clazz.getDeclaredField(name);

        // A field that has the right name but a non-Thread type, or that cannot be made
        // accessible, is discarded. The null return then ends the whole search, so neither the
        // second name nor any superclass is tried.
        if (ownerFieldInfo.ownerField.getType() != Thread.class) {
            clazz = null;
            ownerFieldInfo.ownerField = null;
        } else {
            try {
                ReflectionUtil.setAccessible(ownerFieldInfo.ownerField, true);
            } catch (SecurityException e) {
                clazz = null;
                ownerFieldInfo.ownerField = null;
            }
        }
        return clazz;
    }

}
