package com.zendeno.agent.probe.scripting;

import com.zendeno.agent.scripts.ProbeScript;

/**
 * Resolves probe scripts for an intercepted method.
 */
public interface MethodContext {
    /**
     * @param scriptName script name
     * @param probeId    index of the probe script
     * @return probe script object
     */
    public ProbeScript resolveScript(String scriptName, int probeId);
}
