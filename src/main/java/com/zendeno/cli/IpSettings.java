package com.zendeno.cli;

/**
 * The IP settings of this JVM that are handed on to the profiling agent.
 */
public class IpSettings {

    /**
     * @return whether this JVM prefers IPv6 addresses (java.net.preferIPv6Addresses), so the agent should listen on IPv6
     */
    public static boolean isIpv6Preferred() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}
