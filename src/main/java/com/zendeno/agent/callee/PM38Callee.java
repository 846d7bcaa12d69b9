package com.zendeno.agent.callee;

import com.zendeno.agent.probe.controller.JndiInterceptor;

/**
 * Static entry points called from instrumented naming code of JBoss/WildFly EJB clients and WebLogic, which tag the
 * classes of looked-up remote proxies with their business interface. Each one forwards to the installed probe, does
 * nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM38Callee {

    public static JndiInterceptor probe;

    public static void __ejt_i_enter_jbEjbProxy(Class viewType) throws Throwable {
        JndiInterceptor p = PM38Callee.probe;
        if (p == null) return;
        try {
            p.setCurrentClassName(viewType);
        } catch (Throwable t) {
            PM38Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbEjbProxy(Object proxy) throws Throwable {
        JndiInterceptor p = PM38Callee.probe;
        if (p == null) return;
        try {
            p.recordCurrentName(proxy);
        } catch (Throwable t) {
            PM38Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbNaming(Object result) throws Throwable {
        JndiInterceptor p = PM38Callee.probe;
        if (p == null) return;
        try {
            p.recordInterfaceName(result);
        } catch (Throwable t) {
            PM38Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlNaming(Object result) throws Throwable {
        JndiInterceptor p = PM38Callee.probe;
        if (p == null) return;
        try {
            p.recordWeblogicInterface(result);
        } catch (Throwable t) {
            PM38Callee.probe.handleThrowable(t);
        }
    }
}
