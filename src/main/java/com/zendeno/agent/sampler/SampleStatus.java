/*
 * Lists the outcomes of a telemetry sample, with NONE meaning success; each constant's code equals
 * its declaration position.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.util.Counted;
import com.zendeno.agent.util.OrdinalEnums;

/**
 * Status codes describing why a sample failed.
 */
public enum SampleStatus implements Counted {
    NONE(0),

    MBEAN_NO_SERVERS(1),

    MBEAN_NOT_FOUND(2),

    MBEAN_ATTRIBUTE_NOT_FOUND(3),

    MBEAN_EXCEPTION(4),

    MBEAN_NO_NUMERIC_VALUE(5),

    SCRIPT_EXCEPTION(6);
    private final int code;
    private String label;

    private SampleStatus(int code) {
        this.code = code;
    }

    public int count() {
        return code;
    }

    static private final SampleStatus[] VALUES = OrdinalEnums.byOrdinal(SampleStatus.class);

    /**
     * Indexes VALUES directly, so a code outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    static public SampleStatus fromCode(int code) {
        return VALUES[code];
    }
}
