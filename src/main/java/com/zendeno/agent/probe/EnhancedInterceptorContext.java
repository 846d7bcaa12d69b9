/*
 * Adds to InterceptorContext one method that returns a descriptor for open event data.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorContext;

public interface EnhancedInterceptorContext extends InterceptorContext {
    public Object getOpenEventDescriptor(Object openData, int depth, boolean force);
}
