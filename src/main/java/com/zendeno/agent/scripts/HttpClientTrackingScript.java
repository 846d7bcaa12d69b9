package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Decides whether an HTTP client call is tracked.
 */
public interface HttpClientTrackingScript {

    public boolean shouldTrack(ScriptContext ctx, String param) throws Exception;
}
