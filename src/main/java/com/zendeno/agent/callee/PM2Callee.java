package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.JmsProbe;

/**
 * Static entry points called from instrumented JMS code (MessageListener.onMessage and
 * MessageConsumer.receive*). Each one forwards to the installed probe, does nothing if no probe
 * is installed, and hands any failure of the probe back to it.
 */
public final class PM2Callee {

    public static JmsProbe probe;

    public static void __ejt_i_enter_onMessage(Object resolver, Object message) throws Throwable {
        JmsProbe p = PM2Callee.probe;
        if (p == null) return;
        try {
            p.beginListener((JmsProbe.DestinationResolver) resolver, message);
        } catch (Throwable t) {
            PM2Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_onMessage() throws Throwable {
        JmsProbe p = PM2Callee.probe;
        if (p == null) return;
        try {
            p.endListener();
        } catch (Throwable t) {
            PM2Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_onMessage() throws Throwable {
        JmsProbe p = PM2Callee.probe;
        if (p == null) return;
        try {
            p.cancelListener();
        } catch (Throwable t) {
            PM2Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_receive() throws Throwable {
        JmsProbe p = PM2Callee.probe;
        if (p == null) return;
        try {
            p.beginReceive();
        } catch (Throwable t) {
            PM2Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_receive(Object message, Object resolver) throws Throwable {
        JmsProbe p = PM2Callee.probe;
        if (p == null) return;
        try {
            p.endReceive(message, (JmsProbe.DestinationResolver) resolver);
        } catch (Throwable t) {
            PM2Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_receive() throws Throwable {
        JmsProbe p = PM2Callee.probe;
        if (p == null) return;
        try {
            p.cancelReceive();
        } catch (Throwable t) {
            PM2Callee.probe.handleThrowable(t);
        }
    }
}
