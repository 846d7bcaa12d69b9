/*
 * Wraps Vert.x Handler objects in a generated wrapper class tagged with an index. The constructor
 * builds the wrapper factory once. getValueAt then wraps each handler it receives, and hands back
 * the original whenever no factory exists or wrapping throws.
 */
package com.zendeno.agent.callee.context.tracking;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.controller.IndexedAccessor;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;

public class VertxLoaderContextImpl implements IndexedAccessor {

    public static final VertxLoaderContextImpl INSTANCE = new VertxLoaderContextImpl();
    private final WrapperFactory handlerProbe;

    public VertxLoaderContextImpl() {
        WrapperFactory wg = null;
        try {
            Class<?> handlerClass = Class.forName("io.vertx.core.Handler");
            // The generator is used only when Handler is an interface. Otherwise handlerProbe
            // stays null and getValueAt returns every handler unwrapped.
            if (handlerClass.isInterface()) {
                wg = WrapperGenerator.generate(handlerClass, "com/zendeno/agent/callee/VertxHandler",
                        true, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, WrapperGenerator.FieldMode.NONE, true);
            }
        }
        catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }

        handlerProbe = wg;
    }

    public Object getValueAt(Object handler, int id) {
        if (handlerProbe != null) {
            try {
                return handlerProbe.create(handler, null, null, id);
            }
            catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }
        }

        return handler;
    }
}
