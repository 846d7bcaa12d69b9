/*
 * Base for request accessors that adds a request key and a tracking flag, and reports script
 * support by default.
 */
package com.zendeno.agent.probe.servlet;

public abstract class AbstractRequestAccessor implements RequestAccessor {

    public abstract boolean isJakarta();

    public boolean supportsScripts() {
        return true;
    }

    public abstract String requestKey(Object request);

    public abstract boolean isTrackingAllowed();

}
