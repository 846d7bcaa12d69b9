/*
 * Three values for a probe setting: enabled, disabled, or left unchanged.
 */
package com.zendeno.agent.probe.classloading;

public enum ProbeState {
    ENABLED, DISABLED, UNCHANGED;
}
