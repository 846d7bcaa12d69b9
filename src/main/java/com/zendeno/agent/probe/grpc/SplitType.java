/*
 * Lists the split modes, each with a configuration name and a numeric alias that RmiProbeSettings
 * accepts.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.EnumNames;

public enum SplitType {
    IP("ip", "1"),
    IP_AND_PORT("ipAndPort", "2");

    private final String name;
    private final String alias;

    /**
     * Matches either the name or the alias exactly, case-sensitive; no match, including a null
     * name, returns defaultValue.
     */
    public static SplitType parse(String name, SplitType defaultValue) {
        for (SplitType splitType : values()) {
            if (splitType.name.equals(name) || (splitType.alias != null && splitType.alias.equals(name))) {
                return splitType;
            }
        }
        return defaultValue;
    }

    SplitType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return EnumNames.nameOf(this);
    }
}
