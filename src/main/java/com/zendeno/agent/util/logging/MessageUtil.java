/*
 * Debug output of the agent to standard error. Messages carry a level: level 0 is always written,
 * higher levels only up to the level set with the system property zendeno.debugLevel (default 0).
 */
package com.zendeno.agent.util.logging;

import java.io.PrintStream;

public class MessageUtil {
    static final String PREFIX = "ZendeNo> ";

    private static final int debugLevel = Integer.getInteger("zendeno.debugLevel", 0);

    public static boolean isLogged(TraceCategory category, int level) {
        return level <= debugLevel;
    }

    public static void debugOut(LogCategory category, int level, String message) {
        if (level <= debugLevel) {
            debugOut0(PREFIX + category + ": " + message + "\n");
        }
    }

    public static void debugOut(LogCategory category, int level, Throwable t) {
        if (level <= debugLevel) {
            debugOut0(PREFIX + category + ":\n");
            debugOut(t);
        }
    }

    /**
     * Writes the stack trace of a throwable.
     */
    public static void debugOut(Throwable t) {
        PrintStream out = System.err;
        synchronized (out) {
            out.print(PREFIX);
            t.printStackTrace(out);
        }
    }

    /**
     * Writes the text as it is; the caller supplies any line terminator.
     */
    public static void debugOut0(String text) {
        PrintStream out = System.err;
        out.print(text);
        out.flush();
    }
}
