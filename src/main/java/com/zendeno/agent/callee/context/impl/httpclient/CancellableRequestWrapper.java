/*
 * Header-overriding request wrapper that forwards setDependency, isCancelled and cancel to the
 * wrapped request, so cancelling the wrapper cancels the original.
 */
package com.zendeno.agent.callee.context.impl.httpclient;

import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

public class CancellableRequestWrapper extends ConfigurableRequestWrapper implements CancellableDependency {

    private final CancellableDependency wrappedDependency;

    public CancellableRequestWrapper(HttpRequest request) {
        super(request);
        // The cast throws ClassCastException if the request does not implement
        // CancellableDependency.
        wrappedDependency = (CancellableDependency) request;
    }

    @Override
    public void setDependency(Cancellable dependency) {
        wrappedDependency.setDependency(dependency);
    }

    @Override
    public boolean isCancelled() {
        return wrappedDependency.isCancelled();
    }

    @Override
    public boolean cancel() {
        return wrappedDependency.cancel();
    }
}
