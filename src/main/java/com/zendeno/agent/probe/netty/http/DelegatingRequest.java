/*
 * Adapts a request object to BaseHttpRequest by forwarding header lookups and the method name to a
 * ContextAccessor, which init must set first.
 */
package com.zendeno.agent.probe.netty.http;

class DelegatingRequest extends BaseHttpRequest {
    private ContextAccessor source;

    public void init(ContextAccessor accessor, Object request, String name) {
        setRequest(request, name);

        source = accessor;
    }

    public String getHeader(String headerName) {
        // The header name reaches getHeaderConverted at index 0 of holder. A null result stays null.
        holder[0] = headerName;CharSequence sequence = source.getHeaderConverted(requestObject, holder);return sequence == null ? null : sequence.toString();
    }

    public String getMethod() {
        if (resolvedName == null) {
            // Without a resolved name, the method falls back to the accessor's getMethod.
            return source.getMethod(requestObject);
        }
        return resolvedName;
    }
}
