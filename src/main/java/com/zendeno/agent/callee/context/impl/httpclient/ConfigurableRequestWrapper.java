/*
 * Wraps an HttpCore 5 request so its headers can change without touching the original. The
 * constructor copies the request's headers into a private HeaderGroup, and every header method
 * reads or writes that copy. Config and entity calls go to the wrapped request only when it
 * implements Configurable or HttpEntityContainer. Otherwise getConfig and getEntity return null
 * and setEntity does nothing, while the remaining request parts come from HttpRequestWrapper.
 */
package com.zendeno.agent.callee.context.impl.httpclient;

import java.util.Iterator;

import org.apache.hc.client5.http.config.Configurable;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.HeaderGroup;
import org.apache.hc.core5.http.message.HttpRequestWrapper;

public class ConfigurableRequestWrapper extends HttpRequestWrapper implements Configurable, ClassicHttpRequest {

    /**
     * Kept separately for the instanceof checks that route config and entity calls.
     */
    private final HttpRequest wrappedRequest;
    /**
     * The private header store: later changes to the wrapped request's headers are not seen here,
     * and changes made here are never written back.
     */
    private final HeaderGroup headerGroup;

    public ConfigurableRequestWrapper(HttpRequest request) {
        super(request);
        wrappedRequest = request;
        headerGroup = new HeaderGroup();
        // Snapshot taken once. If the request has Accept and Host, the wrapper starts with both,
        // and a later setHeader("X", "1") leaves the original with just those two.
        headerGroup.setHeaders(request.getHeaders());
    }

    public RequestConfig getConfig() {
        return wrappedRequest instanceof Configurable ? ((Configurable) wrappedRequest).getConfig() : null;
    }

    public HttpEntity getEntity() {
        return wrappedRequest instanceof HttpEntityContainer
                ? ((HttpEntityContainer) wrappedRequest).getEntity() : null;
    }

    public void setEntity(HttpEntity entity) {
        if (wrappedRequest instanceof HttpEntityContainer) {
            ((HttpEntityContainer) wrappedRequest).setEntity(entity);
        }
    }

    /**
     * Appends, keeping any existing headers of the same name, whereas setHeader replaces them.
     */
    public void addHeader(Header header) {
        headerGroup.addHeader(header);
    }

    public void addHeader(String name, Object value) {
        headerGroup.addHeader(new BasicHeader(name, value));
    }

    public void setHeader(Header header) {
        headerGroup.setHeader(header);
    }

    public void setHeader(String name, Object value) {
        headerGroup.setHeader(new BasicHeader(name, value));
    }

    /**
     * Replaces the whole header copy with the given headers.
     */
    public void setHeaders(Header... headers) {
        headerGroup.setHeaders(headers);
    }

    public boolean removeHeader(Header header) {
        return headerGroup.removeHeader(header);
    }

    public boolean removeHeaders(String name) {
        return headerGroup.removeHeaders(name);
    }

    public boolean containsHeader(String name) {
        return headerGroup.containsHeader(name);
    }

    public int countHeaders(String name) {
        return headerGroup.countHeaders(name);
    }

    public Header[] getHeaders(String name) {
        return headerGroup.getHeaders(name);
    }

    /**
     * The ProtocolException is declared because the HeaderGroup lookup can raise it.
     */
    public Header getHeader(String name) throws ProtocolException {
        return headerGroup.getHeader(name);
    }

    public Header getFirstHeader(String name) {
        return headerGroup.getFirstHeader(name);
    }

    public Header getLastHeader(String name) {
        return headerGroup.getLastHeader(name);
    }

    public Header[] getHeaders() {
        return headerGroup.getHeaders();
    }

    public Iterator<Header> headerIterator() {
        return headerGroup.headerIterator();
    }

    public Iterator<Header> headerIterator(String name) {
        return headerGroup.headerIterator(name);
    }

}
