/*
 * Roles an interception-method parameter can fill: the probe context or one annotated value.
 */
package com.zendeno.agent.probe.intercept;

public enum ParameterKind {
    CONTEXT,
    PARAMETER,
    RETURN,
    THIS,
    EXCEPTION,
    DECLARING_CLASS
}
