package com.zendeno.agent.probe.split;

/**
 * Whether split methods are being recorded; SplitDispatcher.setEnabled switches it together with its own flag.
 */
public class SplitRecording {
    public static volatile boolean enabled;

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
