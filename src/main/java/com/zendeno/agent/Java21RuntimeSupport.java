/*
 * Supplies thread-local creation and virtual-thread checks using Thread.isVirtual, adding to the
 * Java 9 support it extends. Carrier thread locals need the jdk.internal.misc package exported
 * first, so that export runs once before the first one is built, and any failure falls back to the
 * inherited thread local.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.logging.MessageUtil;

import java.util.function.Supplier;

public class Java21RuntimeSupport extends Java9RuntimeSupport {

    /**
     * Static, so the export is attempted at most once across all instances; it is set before
     * exporting, so a failed export is not retried.
     */
    private static boolean exportsDone = false;

    @Override
    public <T> ThreadLocal<T> newCarrierThreadLocal(ThreadLocalFactory.ThreadLocalInitializer<T> initializer) {
        // Any Throwable, including linkage errors from the exported internals, drops to the
        // inherited implementation so callers always get a ThreadLocal.
        try {
            ensureExports();
            return CarrierThreadLocals.create(initializer);
        } catch (Throwable t) {
            try {
                MessageUtil.debugOut(t);
            } catch (UnsatisfiedLinkError ule) {
                // don't propagate
            }
            // fall back to the default thread local
            return super.newCarrierThreadLocal(initializer);
        }
    }

    @Override
    public boolean isCurrentThreadVirtual() {
        return Thread.currentThread().isVirtual();
    }

    @Override
    public boolean isVirtualThread(Thread thread) {
        return thread.isVirtual();
    }

    /**
     * Must run before CarrierThreadLocals.create, because that path relies on jdk.internal.misc
     * being exported.
     */
    private synchronized void ensureExports() {
        if (!exportsDone) {
            exportsDone = true;
            exportPackage(String.class, "jdk.internal.misc");
        }
    }

    static class CarrierThreadLocals {

        /**
         * Adapts the agent's initializer to a Supplier, calling initialValue lazily each time the
         * holder asks for a value.
         */
        static <T> ThreadLocal<T> create(ThreadLocalFactory.ThreadLocalInitializer<T> initializer) {
            return new ZendeNoCarrierThreadLocal<>(new Supplier<T>() {
                @Override
                public T get() {
                    return initializer.initialValue();
                }
            });
        }
    }
}
