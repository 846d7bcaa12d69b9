/*
 * Static hooks that report sleeps and parks to LockManager.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.LockManager;

public class LockCallee {
    public static void __ejt_sleep(long millis) throws InterruptedException {
        long ptr = LockManager.getRecordingThreadManagerPointer();
        // A zero pointer skips the bookkeeping; otherwise handleSleep brackets the sleep, its
        // false call in finally so it runs even on interrupt.
        if (ptr != 0) {
            try {
                LockManager.handleSleep(true, ptr);
                Thread.sleep(millis);
            } finally {
                LockManager.handleSleep(false, ptr);
            }
        } else {
            Thread.sleep(millis);
        }
    }

    /**
     * Unlike the other hooks, this calls LockManager without checking the pointer.
     */
    public static void __ejt_parkEnter(Object blocker) {
        LockManager.parkEnter(blocker);
    }

    public static void __ejt_parkExit() {
        long ptr = LockManager.getRecordingThreadManagerPointer();
        if (ptr != 0) {
            LockManager.finished(ptr);
        }
    }
}
