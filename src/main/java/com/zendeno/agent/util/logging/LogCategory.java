/*
 * Areas of the agent whose debug messages MessageUtil.debugOut filters by level.
 */
package com.zendeno.agent.util.logging;

public enum LogCategory {
    PROBES,
    MBEAN,
    INSTRUMENTATION
}
