/*
 * Holds one int depth slot for the coroutine probe on a shared singleton; getDepth returns
 * Integer.MIN_VALUE until setDepth is first called.
 */
package com.zendeno.agent.callee.context.tracking;

import com.zendeno.agent.probe.controller.CoroutineProbe;

public class CoroutineLoaderContextImpl implements CoroutineProbe.DepthSlot {

    public static final CoroutineLoaderContextImpl INSTANCE = new CoroutineLoaderContextImpl();

    private int contextId = Integer.MIN_VALUE;

    public int getDepth() {
        return contextId;
    }

    public void setDepth(int depth) {
        this.contextId = depth;
    }
}
