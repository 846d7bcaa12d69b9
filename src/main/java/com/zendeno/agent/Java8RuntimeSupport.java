/*
 * Supplies functional and asynchronous helpers to the agent by adapting its own callback types to
 * java.util.function and CompletionStage. Loader callbacks become Functions for a computing map,
 * completion stages get a result observer appended, and suppliers and functions are wrapped with
 * probe callbacks. It also reads a server channel's local address directly.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.InterceptedFunction;
import com.zendeno.agent.callee.InterceptedSupplier;
import com.zendeno.agent.probe.ProbeCallback;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.util.OperationCallback;
import com.zendeno.agent.util.collections.ValueLoader;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class Java8RuntimeSupport extends Java7RuntimeSupport {

    @Override
    public <K, V> ConcurrentMap<K, V> newConcurrentMap(ValueLoader<? super K, ? extends V> loader) {
        // Adapts ValueLoader to Function so ComputingCache can load missing keys through it.
        Function<K, V> function = new Function<K, V>() {
            @Override
            public V apply(K k) {
                return loader.load(k);
            }
        };
        return new ComputingCache<>(function);
    }

    @Override
    public <T> Object chainCompletion(Object originalCompletionStage, final OperationCallback<T> resultHandler, final T param) {
        // A raw BiConsumer is used, so accept receives Objects and casts the throwable before
        // dispatching.
        Object newCompletionStage = ((CompletionStage) originalCompletionStage).whenComplete(new BiConsumer() {
            public void complete(Object result, Throwable throwable) {
                // Handler errors are logged and swallowed; because the action does not throw, the
                // stage from whenComplete completes with the original result or exception.
                try {
                    if (throwable != null) {
                        resultHandler.onFailure(param, throwable);
                    } else {
                        resultHandler.onSuccess(param, result);
                    }
                } catch (Throwable t) {
                    ProbeErrorLogger.log(t);
                }
            }

            @Override
            public void accept(Object result, Object throwable) {
                complete(result, (Throwable) throwable);
            }
        });
        // Callers receive a CompletableFuture view of the chained stage, not the original one.
        return ((CompletionStage) newCompletionStage).toCompletableFuture();
    }

    @Override
    public Object wrapSupplier(Object supplier, ProbeCallback probeCallback, Object payload, Object threadInstance) {
        // The caller must pass a java.util.function.Supplier, or the cast throws
        // ClassCastException.
        return new InterceptedSupplier((Supplier) supplier, probeCallback, payload, threadInstance);
    }

    @Override
    public Object wrapFunction(Object function, ProbeCallback probeCallback, Object payload, Object threadInstance) {
        return new InterceptedFunction((Function) function, probeCallback, payload, threadInstance);
    }

    @Override
    public SocketAddress getLocalSocketAddress(ServerSocketChannel channel) {
        try {
            return channel.getLocalAddress();
        } catch (IOException e) {
            return null;
        }
    }
}
