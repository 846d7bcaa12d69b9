/*
 * Returns a long value, which ScriptTelemetry reports as its sample.
 */
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface TelemetryScript {
    public long getValue(ScriptContext ctx) throws Exception;
}
