/*
 * Reusable HttpRequest view: setRequest stores a raw request object and its request string and
 * clears the cached parts, then getRequestURI and getQueryString split that string at the first
 * '?' on first use and reuse the result until the next setRequest.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.api.agent.HttpRequest;

abstract class BaseHttpRequest implements HttpRequest {
    protected Object requestObject;
    private String requestString;
    private String cachedUri;
    private String cachedQuery;
    protected String resolvedName;
    protected final Object[] holder = new Object[1];

    protected void setRequest(Object requestObject, String requestString) {
        this.requestObject = requestObject;
        this.requestString = requestString;
        // Clearing the caches lets the same instance be reused for another request.
        cachedUri = null;
        cachedQuery = null;
        resolvedName = null;
    }

    private void parseRequest() {
        // A non-null cachedUri marks the string as parsed. Example: "/a?x=1" gives URI "/a" and
        // query "x=1", "/a" gives a null query, and a null string leaves both null.
        if (cachedUri == null && requestString != null) {
            int pos = requestString.indexOf('?');
            if (pos == -1) {
                cachedUri = requestString;
                cachedQuery = null;
            } else {
                cachedUri = requestString.substring(0, pos);
                cachedQuery = requestString.substring(pos + 1);
            }
        }
    }

    public String getRequestURI() {
        parseRequest();
        return cachedUri;
    }

    public String getQueryString() {
        parseRequest();
        return cachedQuery;
    }

    public String getRequestString() {
        return requestString;
    }

    public Object getRequestObject() {
        return requestObject;
    }
}
