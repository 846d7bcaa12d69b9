/*
 * Extends ResolverAccessor with the HTTP/2 frame listener, stream data and header access.
 * DelegatingRequest reads headers through getHeaderConverted.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.probe.wrapper.PayloadAccess;

public abstract interface ContextAccessor extends ResolverAccessor {
    public abstract void createFrameListener(Object target, Object decoder, Object listener, boolean isServer);

    public abstract Object attachDelegate(Object decoder, Object listener);

    /**
     * The stream is looked up by id here; its value is read through getData.
     */
    public abstract Object getStream(PayloadAccess listener, int streamId);

    public abstract void setFrameListener(Object target, PayloadAccess listener);

    public abstract PayloadAccess getFrameListener(Object target);

    public abstract void setData(PayloadAccess listener, Object stream, Object value);

    public abstract Object getData(PayloadAccess listener, Object stream);

    public abstract CharSequence getStatus(Object headers);

    public abstract CharSequence getPath(Object headers);

    public abstract String getHeaderConverted(Object headers, Object[] args);
}
