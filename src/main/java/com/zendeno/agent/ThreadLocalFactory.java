/*
 * Groups platform helpers as instance methods, in a form that offers no optional capabilities.
 * Feature checks report false, heap dumps throw, handler registration and pass-through hooks hand
 * back their input, and exportPackage does nothing. The remaining methods work directly on
 * standard APIs: accessibility flags, a loader-backed cache, a server channel's local address, and
 * thread locals whose first value per thread comes from a ThreadLocalInitializer.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeCallback;
import com.zendeno.agent.util.OperationCallback;
import com.zendeno.agent.util.collections.ValueLoader;
import com.zendeno.agent.util.collections.CacheBuilder;

import java.lang.reflect.AccessibleObject;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class ThreadLocalFactory {
    /**
     * Returns an empty list of strings
     */
    public List<String> getJvmArgs() {
        // Collections.emptyList is immutable, so callers cannot add to the result.
        return Collections.emptyList();
    }

    /**
     * Indicates whether this feature is available
     */
    public boolean isHeapDumpSupported() {
        return false;
    }

    /**
     * Heap dumps to hprof files are not supported here, always throws
     */
    public void dumpHeap(String fileName, boolean all) throws Exception {
        throw new UnsupportedOperationException("hprof dump not supported for java 1.5");
    }

    public void setAccessibleOverride(AccessibleObject obj, boolean value) {
        obj.setAccessible(value);
    }

    public void exportPackage(Class cls, String name) {}

    public <K, V> ConcurrentMap<K, V> newConcurrentMap(ValueLoader<? super K, ? extends V> loader) {
        // Values for the map come from the loader, and CacheBuilder decides how missing keys are
        // filled.
        return new CacheBuilder().build(loader);
    }

    /**
     * No handler can be registered here, the structure is returned unchanged
     */
    public <T> Object chainCompletion(Object structure, OperationCallback<T> operation, T newValue) {
        // Prints to standard error on every call, then returns the input without wrapping it.
        System.err.println("ZendeNo> Could not register handler for CompletionStage");
        return structure;
    }

    /**
     * Returns the instance unchanged
     */
    public Object wrapSupplier(Object instance, ProbeCallback callback,
                              Object context, Object configuration) {
        return instance;
    }

    /**
     * Returns the object unchanged
     */
    public Object wrapFunction(Object object, ProbeCallback callback,
                                   Object context, Object dataFuture) {
        return object;
    }

    /**
     * Returns the address of the local socket for a ServerSocketChannel
     */
    public SocketAddress getLocalSocketAddress(ServerSocketChannel channel) {
        ServerSocket socket = channel.socket();
        // A null socket gives null rather than a NullPointerException. For an unbound socket,
        // getLocalSocketAddress also returns null.
        if (socket == null)
            return null;
        return socket.getLocalSocketAddress();
    }

    public static interface ThreadLocalInitializer<T> {
        T initialValue();
    }

    /**
     * Creates a ThreadLocal whose initial value comes from the initializer
     * @param initializer used to create the initial value
     */
    public <T> ThreadLocal<T> newCarrierThreadLocal(final ThreadLocalInitializer<T> initializer) {
        // Gives the same result as createThreadLocal: both wrap the initializer in
        // SuppliedThreadLocal.
        return new SuppliedThreadLocal<>(initializer);
    }

    /**
     * Creates a ThreadLocal whose initial value comes from the initializer
     * @param initializer a supplier that creates new instances
     */
    public <T> ThreadLocal<T> createThreadLocal(ThreadLocalInitializer<T> initializer) {
        return new SuppliedThreadLocal<>(initializer);
    }

    public boolean isCurrentThreadVirtual() {
        return false;
    }

    public boolean isVirtualThread(Thread thread) {
        return false;
    }

    /**
     * ThreadLocal calls initialValue on a thread's first get when no set came before, and again
     * after remove. Each such call reaches the supplier, so the supplier may run more than once
     * per thread.
     */
    public static class SuppliedThreadLocal<T> extends ThreadLocal<T> {
        private final ThreadLocalInitializer<T> supplier;

        public SuppliedThreadLocal(ThreadLocalInitializer<T> supplier) {
            this.supplier = supplier;
        }

        @Override
        protected T initialValue() {
            return supplier.initialValue();
        }
    }
}
