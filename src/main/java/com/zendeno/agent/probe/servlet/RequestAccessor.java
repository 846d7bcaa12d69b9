package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.scripts.RequestResolverScript;

/**
 * A collection of access methods for request objects.
 */
public interface RequestAccessor {
    String getQueryString(Object request);
    String getHeaderValues(Object request, Object[] args);
    String getHeader(Object request, String name);
    String getRequestURI(Object request);
    String getMethod(Object request);
    RequestResolverScript[] resolveScripts(String[] scriptNames, SplitType splitType);

    /**
     * Whether this is Jakarta
     */
    boolean isJakarta();

    /**
     * Whether {@link #resolveScripts(String[], SplitType)} works.
     */
    boolean supportsScripts();
}
