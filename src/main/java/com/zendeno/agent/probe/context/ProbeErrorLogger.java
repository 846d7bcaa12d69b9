/*
 * Routes probe-layer diagnostics through one replaceable sink, with process exit available as a
 * debugging aid. Two static flags are read once, at class initialization, from the
 * zendeno.probeDebug system property: any value other than "off" turns on throwable output, and
 * only "fail" also turns on fail-fast mode. The static methods forward to whichever sink was
 * installed last, and log(Throwable) and logMessage end the process after logging in fail-fast mode.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.util.logging.MessageUtil;
import com.zendeno.agent.util.logging.TraceCategory;

/**
 * Probe layer logger.
 */
public class ProbeErrorLogger {
    /**
     * True unless the property is absent or exactly "off"; for example "fail" or "on" both give
     * true.
     */
    private static boolean logEnabled = !"off".equals(System.getProperty("zendeno.probeDebug", "off"));

    private static boolean failFast = "fail".equals(System.getProperty("zendeno.probeDebug"));

    /**
     * Volatile so that a sink set on one thread is seen by callers on other threads without
     * locking.
     */
    private static volatile LogSink sink = new DefaultLogSink();

    public static void setSink(LogSink sink) {
        ProbeErrorLogger.sink = sink;
    }

    /**
     * @return whether the current sink is enabled.
     */
    public static boolean isEnabled() {
        return sink.isEnabled();
    }

    public static void log(TraceCategory category, int level, String message) {
        sink.log(category, level, message);
    }

    public static void log(Throwable t) {
        // The exit check comes after the sink call, so the throwable is passed to the sink before
        // the process ends, whichever sink is installed.
        sink.logThrowable(t);
        if (failFast) {
            System.exit(1);
        }
    }

    public static void logMessage(String text) {
        sink.log(TraceCategory.COMMON, 0, text);
        if (failFast) {
            System.exit(1);
        }
    }

    public static boolean isAlternativeRuntime() {
        return sink.isVerbose();
    }

    /**
     * @return true if logging for given category is currently enabled.
     */
    public static boolean isLogged(TraceCategory tracCat, int level) {
        return sink.isLogged(tracCat, level);
    }

    /**
     * Built-in sink used until setSink is called: messages are filtered per category and level,
     * but throwables are filtered only by the property-derived logEnabled flag.
     */
    private static class DefaultLogSink implements LogSink {
        public void log(TraceCategory tracCat, int level, String text) {
            if (MessageUtil.isLogged(tracCat, level)) {
                // A newline is appended here, so callers pass message text without a line
                // terminator.
                MessageUtil.debugOut0(text + "\n");
            }
        }

        public boolean isLogged(TraceCategory tracCat, int level) {
            return MessageUtil.isLogged(tracCat, level);
        }

        public void logThrowable(Throwable t) {
            if (logEnabled) {
                MessageUtil.debugOut(t);
            }
        }

        public boolean isVerbose() {
            return true;
        }

        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Target of the logger's output, replaceable with {@link #setSink(LogSink)}.
     */
    public interface LogSink {
        boolean isEnabled();

        void log(TraceCategory tracCat, int level, String text);

        boolean isLogged(TraceCategory tracCat, int level);

        void logThrowable(Throwable t);

        boolean isVerbose();
    }
}
