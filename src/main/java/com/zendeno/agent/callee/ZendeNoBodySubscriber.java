/*
 * Wraps an HTTP client BodySubscriber, forwarding every signal and body access to the delegate
 * while reporting the response outcome to a ResultHandler at most once. The inherited
 * AtomicBoolean flag is the shared state: the first of onError, onComplete or a cancel on the
 * wrapped Subscription flips it, and only that winner reports, either the error or the stored
 * status code.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.util.ResultHandler;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZendeNoBodySubscriber<T, P> extends AtomicBoolean implements HttpResponse.BodySubscriber<T> {
    protected final HttpResponse.BodySubscriber<T> delegate;
    private final ResultHandler<P> resultHandler;
    private final P payload;
    private final int statusCode;

    public ZendeNoBodySubscriber(HttpResponse.BodySubscriber<T> delegate,
                                   ResultHandler<P> resultHandler,
                                   P payload,
                                   int statusCode) {
        this.delegate = delegate;
        this.resultHandler = resultHandler;
        this.payload = payload;
        this.statusCode = statusCode;
    }

    @Override
    public CompletionStage<T> getBody() {
        return delegate.getBody();
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        delegate.onSubscribe(new Subscription(subscription));
    }

    @Override
    public void onNext(List<ByteBuffer> item) {
        delegate.onNext(item);
    }

    @Override
    public void onError(Throwable throwable) {
        try {
            // compareAndSet stops a later completion or cancel from reporting again; the handler
            // runs before the delegate sees the error, and its failures are only logged.
            if (compareAndSet(false, true)) {
                resultHandler.handleError(payload, throwable);
            }
        } catch (Throwable t) {
            ProbeErrorLogger.log(t);
        }
        delegate.onError(throwable);
    }

    @Override
    public void onComplete() {
        commit();
        delegate.onComplete();
    }

    /**
     * Reports the status code fixed at construction, not anything read from the body.
     */
    private void commit() {
        try {
            if (compareAndSet(false, true)) {
                resultHandler.handleCode(payload, statusCode);
            }
        } catch (Throwable e) {
            ProbeErrorLogger.log(e);
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    private class Subscription implements Flow.Subscription {
        private final Flow.Subscription delegate;

        public Subscription(Flow.Subscription delegate) {
            this.delegate = delegate;
        }

        @Override
        public void request(long n) {
            delegate.request(n);
        }

        @Override
        public void cancel() {
            // A cancel counts as a finished exchange and reports the status code before the cancel
            // reaches the upstream subscription.
            commit();
            delegate.cancel();
        }
    }
}
