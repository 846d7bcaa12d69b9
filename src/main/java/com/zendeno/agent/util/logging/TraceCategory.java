/*
 * Categories of the probe layer's trace messages (ProbeErrorLogger), filtered by MessageUtil.isLogged.
 */
package com.zendeno.agent.util.logging;

public enum TraceCategory {
    COMMON
}
