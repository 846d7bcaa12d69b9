package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.ProcessProbe;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Static entry points called from instrumented process code (ProcessImpl/UNIXProcess start, waitFor, the stream
 * getters and the process streams). Each one forwards to the installed probe, does nothing if no probe is installed,
 * and hands any failure of the probe back to it.
 */
public final class PM12Callee {

    public static ProcessProbe probe;

    public static void __ejt_i_exit_start(Object result, Object cmd, Object env, Object dir) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.onProcessStarted((Process) result, (String[]) cmd, (Map) env, (String) dir);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wait(int result, Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.onWaitReturned(result, this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_waitTime(boolean result, Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.onProcessExited(result, this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_processGetIn(Object result, Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.onInputStreamOpened((InputStream) result, this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_processGetOut(Object result, Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.onOutputStreamOpened((OutputStream) result, this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeIo(Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.beginWrite(this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeIo(Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.endWrite(this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeIo() throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.clearWriteState();
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeBytesIo(Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.beginRead(this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeBytesIo(Object this_, int length) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.endWriteCount(this_, length);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeBytesIo() throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.clearReadState();
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_writeArrayIo(Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.beginReadCount(this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeArrayIo(Object this_, Object bytes) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.endWriteBytes(this_, (byte[]) bytes);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeArrayIo() throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.clearBufferState();
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readIo(Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.beginReadEnd(this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readIo(int result, Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.endReadCount(result, this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readIo() throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.clearStreamState();
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_readBytesIo(Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.beginWriteEnd(this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readBytesIo(int result, Object this_) throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.endWriteThroughput(result, this_);
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readBytesIo() throws Throwable {
        ProcessProbe p = PM12Callee.probe;
        if (p == null) return;
        try {
            p.clearThroughputState();
        } catch (Throwable t) {
            PM12Callee.probe.handleThrowable(t);
        }
    }
}
