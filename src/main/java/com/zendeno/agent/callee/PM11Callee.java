package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.SocketInterceptor;

/**
 * Static entry points called from instrumented socket code (java.net.Socket, its streams, ServerSocket and the NIO
 * socket channels). Each one forwards to the installed probe, does nothing if no probe is installed, and hands any
 * failure of the probe back to it.
 */
public final class PM11Callee {

    public static SocketInterceptor probe;

    public static void __ejt_i_exit_connect(Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.onConnect(this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_accept(Object result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.onAccept(result, this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getStream(Object result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.linkStream(result, this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_close(Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.onClose(this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readBytes(Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.beginRead(this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readBytes(int result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.endRead(result, this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readBytes() throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.clearPending();
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeBytes(Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.beginWrite(this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeBytes(Object this_, int length) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.endWrite(this_, length);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeBytes() throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.clearPending();
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_channelConnect(boolean result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.onChannelConnect(result, this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_channelAccept(Object result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.onChannelAccept(result, this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_channelRead(Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.beginRead(this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_channelRead(int result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.endRead(result, this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_channelRead() throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.clearPending();
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_channelWrite(Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.beginWrite(this_);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_channelWrite(int result, Object this_) throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.endWrite(this_, result);
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_channelWrite() throws Throwable {
        SocketInterceptor p = PM11Callee.probe;
        if (p == null) return;
        try {
            p.clearPending();
        } catch (Throwable t) {
            PM11Callee.probe.handleThrowable(t);
        }
    }
}
