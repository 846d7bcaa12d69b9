package com.zendeno.agent;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.ScriptContext;

/** A request resolver script for any HTTP server: it is handed the probe's HttpRequest. */
public class __ZendeNo_GenericResolver extends Script implements RequestResolverScript {
    public String getName(ScriptContext context, Object request) {
        HttpRequest httpRequest = (HttpRequest) request;
        return "generic:" + httpRequest.getMethod() + " " + httpRequest.getRequestURI();
    }
}
