package com.zendeno.api.agent;

/**
 * What a probe tracking follows: a probe hotspot, or a control object given by its id or by its description.
 */
public enum ProbeObjectType {
    HOTSPOT,
    CONTROL_OBJECT_FROM_ID,
    CONTROL_OBJECT_FROM_DESCRIPTION
}
