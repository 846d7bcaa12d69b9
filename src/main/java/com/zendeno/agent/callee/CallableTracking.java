/*
 * Wraps a Callable so each call runs between the inherited __ejt_enter and __ejt_exit probe hooks;
 * the exit hook sits in finally, so it runs whether the delegate returns or throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.ThreadTrackingProbe;

import java.util.concurrent.Callable;

public class CallableTracking extends com.zendeno.agent.probe.wrapper.ProbeBase implements Callable {
    private final Callable delegate;

    public CallableTracking(Callable delegate, int methodId,
                            ThreadTrackingProbe threadTracking, int types) {
        super(methodId, threadTracking, types);
        this.delegate = delegate;
    }

    @Override
    public Object call() throws Exception {
        __ejt_enter();
        try {
            return delegate.call();
        } finally {
            __ejt_exit();
        }
    }
}
