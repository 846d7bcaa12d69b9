/*
 * Extends ResolverAccessor with per-target header writes and reads plus payload access.
 * DelegatingRequest reads getHeaderName from it as its method fallback.
 */
package com.zendeno.agent.probe.netty.http;

import com.zendeno.agent.probe.wrapper.PayloadAccess;

public abstract interface ContextAccessor extends ResolverAccessor {
    public abstract void setHeader(Object target, Object name, Object value, boolean replace);

    public abstract Object getValue(Object target, Object key);

    /**
     * A payload value is read by index here, or by key through getPayloadValueByKey.
     */
    public abstract Object getPayloadValue(PayloadAccess payload, int index);

    public abstract void setPayload(Object target, PayloadAccess payload);

    public abstract PayloadAccess getPayload(Object target);

    public abstract void setPayloadValue(PayloadAccess payload, Object key, Object value);

    public abstract Object getPayloadValueByKey(PayloadAccess payload, Object key);

    public abstract CharSequence getHeaderValue(Object target);

    public abstract CharSequence getHeaderText(Object target);

    public abstract String getHeaderName(Object target);
}
