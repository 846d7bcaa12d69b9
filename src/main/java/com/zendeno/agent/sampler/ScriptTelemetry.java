/*
 * Produces a sample value by running a TelemetryScript with the global script context.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.scripts.TelemetryScript;

/**
 * A script telemetry.
 */
public class ScriptTelemetry extends Telemetry2 {
    private final TelemetryScript script;

    public ScriptTelemetry(String name, String description, TelemetryScript script) {
        super(name, description);
        this.script = script;
    }

    @Override
    public long sample() {
        try {
            long value = script.getValue(GlobalScriptContext.getInstance());
            setStatus(SampleStatus.NONE, null);
            return value;
        } catch (Throwable exception) {
            // Any throwable becomes SCRIPT_EXCEPTION with Long.MIN_VALUE, and the stack trace
            // prints only when DEBUG is set.
            setStatus(SampleStatus.SCRIPT_EXCEPTION, exception);
            if (DEBUG) {
                exception.printStackTrace();
            }
            return Long.MIN_VALUE;
        }
    }
}
