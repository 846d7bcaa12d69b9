/*
 * Enumerates the three split modes, each with a label that configuration writes and a code also
 * accepted when reading.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.EnumNames;

public enum SplitType {
    PATH("path", "1"),
    SCRIPT_SERVLET("script", "2"),
    SCRIPT_GENERIC("generic", "none");

    private final String label;
    private final String code;

    /**
     * Matches the exact label or code in declaration order, so "generic" and "none" both give
     * SCRIPT_GENERIC; a null or unknown value returns defaultValue.
     */
    public static SplitType fromString(String value, SplitType defaultValue) {
        for (SplitType l : values()) {
            if (l.label.equals(value) || l.code != null && l.code.equals(value)) {
                return l;
            }
        }
        return defaultValue;
    }

    SplitType(String label, String code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public String toString() {
        return EnumNames.nameOf(this);
    }
}
