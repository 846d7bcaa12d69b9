package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Returns a name for an HTTP client hotspot.
 */
public interface HttpClientHotspotScript {

    public String getName(ScriptContext ctx, String param) throws Exception;
}
