package com.zendeno.api.agent;

/**
 * An HTTP request as the scripts of the HTTP probes see it, whatever server or framework received it.
 */
public interface HttpRequest {

    String getRequestURI();

    String getQueryString();

    /**
     * @return the request URI together with the query string
     */
    String getRequestString();

    String getMethod();

    String getHeader(String name);

    /**
     * @return the request object of the server or framework
     */
    Object getRequestObject();
}
