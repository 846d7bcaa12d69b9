package com.zendeno.agent;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.ScriptContext;

import javax.servlet.http.HttpServletRequest;

/** A request resolver script for servlets as the front end compiles one: against the javax servlet API. */
public class __ZendeNo_ServletResolver extends Script implements RequestResolverScript {
    public String getName(ScriptContext context, Object request) {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        return "script:" + servletRequest.getContextPath() + servletRequest.getPathInfo();
    }
}
