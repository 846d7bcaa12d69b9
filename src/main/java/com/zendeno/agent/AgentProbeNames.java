package com.zendeno.agent;

import java.util.Arrays;
import java.util.Locale;

/**
 * The names by which the command line refers to the built-in probes, e.g. in jpenable's --recording option.
 */
public class AgentProbeNames {

    private static final String BUILTIN_PREFIX = "builtin.";
    private static final String PROBE_SUFFIX = "Probe";

    /**
     * @return the name of the probe: its class name without "builtin." and "Probe", in lower case
     *         (builtin.JdbcProbe: jdbc)
     */
    public static String getName(BuiltinProbe probe) {
        String shortName = getShortClassName(probe);
        if (shortName.endsWith(PROBE_SUFFIX)) {
            shortName = shortName.substring(0, shortName.length() - PROBE_SUFFIX.length());
        }
        return shortName.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @return all names that are accepted for the probe: its name and its class name without "builtin."
     *         (jdbc, JdbcProbe)
     */
    public static Iterable<String> getAliases(BuiltinProbe probe) {
        return Arrays.asList(getName(probe), getShortClassName(probe));
    }

    private static String getShortClassName(BuiltinProbe probe) {
        String className = probe.getClassName();
        return className.startsWith(BUILTIN_PREFIX) ? className.substring(BUILTIN_PREFIX.length()) : className;
    }
}
