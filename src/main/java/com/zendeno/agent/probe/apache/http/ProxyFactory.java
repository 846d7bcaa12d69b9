/*
 * Builds a wrapper factory for the class a subclass loads and wraps delegates with it. When that
 * class is missing or not an interface, or generation throws, wrap returns the delegate unchanged.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;

public abstract class ProxyFactory
{
    private final WrapperFactory proxy;

    public ProxyFactory()
    {
        WrapperFactory proxy2 = null;
        try {
            final Class cl = loadTargetClass();
            if ( cl.isInterface() ) {
                proxy2 = WrapperGenerator.generate(cl, "com/zendeno/agent/callee/JerseyFlowableOnSubscribe",
                        true, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.FINAL, true);
            }
        }
        catch ( Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        // Assigned after the try so the final field is set even when loading or generation throws;
        // null then means no wrapping.
        this.proxy = proxy2;
    }

    public Object wrap(Object delegate, CallSiteInfo site) {
        if ( proxy == null ) return delegate;

        return proxy.create(delegate, site, null, 0);
    }

    /**
     * May throw ClassNotFoundException, which the constructor catches and hands to ProbeHandler.
     */
    protected abstract Class loadTargetClass() throws ClassNotFoundException ;
}
