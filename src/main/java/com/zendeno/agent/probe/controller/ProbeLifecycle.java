/*
 * Contract for a probe's thread manager, enabled and active state, and error handling.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.ProbeThreadManager;

public interface ProbeLifecycle {
    ProbeThreadManager getThreadManager();

    boolean isEnabled();

    boolean isActive();

    void handleError(Throwable t) throws Throwable;
}
