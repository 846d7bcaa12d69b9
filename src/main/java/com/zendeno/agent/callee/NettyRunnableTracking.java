/*
 * Wraps a Runnable so it runs inside a restored Netty HTTP tracking context: restoreAsync is
 * called with the saved context before the run, and exitAfterFlush is called afterwards in
 * finally, even when the run throws.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.netty.http.NettyHttpInterceptor;

public class NettyRunnableTracking implements Runnable {
    private final Runnable runnable;
    private final NettyHttpInterceptor tracker;
    private final Object context;

    public NettyRunnableTracking(Runnable runnable,
                                 NettyHttpInterceptor tracker, Object context) {
        this.runnable = runnable;
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        __ejt_enter();
        try {
            runnable.run();
        } finally {
            __ejt_exit();
        }
    }

    private void __ejt_enter() {
        tracker.restoreAsync(context);
    }

    private void __ejt_exit() {
        tracker.exitAfterFlush();
    }
}
