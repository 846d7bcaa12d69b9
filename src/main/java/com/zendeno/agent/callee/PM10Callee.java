/*
 * Static entry points that instrumented I/O code calls around file, channel, stream and process
 * operations, each forwarding one event to the FileOpenProbe held in the static probe field. Most
 * hooks form triples sharing a suffix: the enter hook calls a begin method with the receiver, the
 * exit hook hands a result or argument to a finish method, and the exception hook calls an abort
 * method with no arguments. The remaining exit-only hooks record an object or path once the
 * instrumented call has produced it. Every hook first copies probe into a local and returns when
 * it is null, and routes anything thrown inside its try to handleThrowable.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.jdbc.FileOpenProbe;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public final class PM10Callee {
    /**
     * Shared by all hooks; while it is null, each hook returns without touching the probe, so
     * assigning it switches recording on and setting it back to null switches it off.
     */
    public static FileOpenProbe probe;

    public static void __ejt_i_enter_writeChLong(Object this_) throws Throwable {
        // Copied to a local so the null check and the call below use the same reference even if
        // the field is reassigned in between; every hook repeats this pattern.
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        // Probe failures are caught and handed to handleThrowable, read again from the field,
        // instead of escaping straight into the instrumented method.
        try {
            probe.beginOpenFos(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exit half of the writeChLong triple: the long result is passed through unchanged, ahead of
     * this_, to finishOpenFos.
     */
    public static void __ejt_i_exit_writeChLong(long result, Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishOpenFos(result, this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Receives neither receiver nor result; abortOpenFos is called bare, so pairing it with an
     * earlier beginOpenFos is left to the probe.
     */
    public static void __ejt_i_exception_writeChLong() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortOpenFos();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * The readChInt triple drives the probe's GetChannel begin, finish and abort calls; its exit
     * passes an int result rather than a long.
     */
    public static void __ejt_i_enter_readChInt(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginGetChannel(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readChInt(int result, Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishGetChannel(result, this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readChInt() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortGetChannel();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * readBytesIo triple: begin takes the receiver, finish takes the int result first and the
     * receiver second, and abort takes nothing.
     */
    public static void __ejt_i_enter_readBytesIo(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginReadBytesIo(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readBytesIo(int result, Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishReadBytesIo(result, this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readBytesIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortReadBytesIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * writeChInt triple forwards to the probe's OpenFis begin, finish and abort methods, passing
     * an int result on exit.
     */
    public static void __ejt_i_enter_writeChInt(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginOpenFis(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeChInt(int result, Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishOpenFis(result, this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeChInt() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortOpenFis();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * writeIo triple; unlike most exits, finishWriteIo receives only the receiver and no result
     * value.
     */
    public static void __ejt_i_enter_writeIo(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginWriteIo(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeIo(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishWriteIo(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortWriteIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * writeStringBytesIo triple takes the target on enter and both the target and a string
     * argument on exit.
     */
    public static void __ejt_i_enter_writeStringBytesIo(Object target) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginWriteStringBytesIo(target);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeStringBytesIo(Object target, Object string) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            // A non-String argument throws ClassCastException inside the try, so it reaches
            // handleThrowable like any probe failure.
            probe.finishWriteStringBytesIo(target, (String) string);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeStringBytesIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortWriteStringBytesIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * readChLong triple maps onto the probe's Close methods; its exit passes a long result ahead
     * of the receiver.
     */
    public static void __ejt_i_enter_readChLong(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginClose(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readChLong(long result, Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishClose(result, this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readChLong() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortClose();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exit-only hook: after the instrumented call, hands the receiver and the path, cast to
     * String, to beginNamedOpen; a path of another type fails the cast into handleThrowable.
     */
    public static void __ejt_i_exit_openFis(Object this_, Object path) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginNamedOpen(this_, (String) path);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Same shape as the hook above, but forwards to beginNamedRead.
     */
    public static void __ejt_i_exit_openFos(Object this_, Object path) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginNamedRead(this_, (String) path);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Casts the receiver to FileChannel and records it together with the owner object through
     * recordFileChannel.
     */
    public static void __ejt_i_exit_getChannel(Object this_, Object owner) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            // A receiver that is not a FileChannel throws ClassCastException here, which is caught
            // like any other probe failure.
            probe.recordFileChannel((FileChannel) this_, owner);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * writeArrayIo triple: enter calls beginWriteBytesArrayIo, exit passes the receiver and a byte
     * array to finishWriteBytesIo, and exception calls abortWriteBytesIo.
     */
    public static void __ejt_i_enter_writeArrayIo(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginWriteBytesArrayIo(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeArrayIo(Object this_, Object bytes) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishWriteBytesIo(this_, (byte[]) bytes);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeArrayIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortWriteBytesIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Records the receiver as an OutputStream; a value of another type fails the cast and goes to
     * handleThrowable.
     */
    public static void __ejt_i_exit_processGetOut(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.recordOutputStream((OutputStream) this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Passes the receiver, unconverted, to recordParentPath.
     */
    public static void __ejt_i_exit_channelOpen(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.recordParentPath(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * writeBytesIo triple uses the probe's WriteArrayIo methods; its exit takes the receiver first
     * and the int result second, the reverse order of the read exits.
     */
    public static void __ejt_i_enter_writeBytesIo(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginWriteArrayIo(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeBytesIo(Object this_, int result) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishWriteArrayIo(this_, result);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeBytesIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortWriteArrayIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * readIo triple: beginReadIo with the receiver, finishReadIo with the int result then the
     * receiver, and abortReadIo with nothing.
     */
    public static void __ejt_i_enter_readIo(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginReadIo(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_readIo(int result, Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishReadIo(result, this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_readIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortReadIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Exit-only: forwards the receiver and the path, cast to String, to beginNamedWrite.
     */
    public static void __ejt_i_exit_openRa(Object this_, Object path) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginNamedWrite(this_, (String) path);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Records the receiver as an InputStream once the instrumented call has returned it.
     */
    public static void __ejt_i_exit_processGetIn(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.recordInputStream((InputStream) this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * Forwards the receiver, with no cast, to recordChannelEvent.
     */
    public static void __ejt_i_exit_close(Object this_) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.recordChannelEvent(this_);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    /**
     * writeStringCharsIo triple mirrors writeStringBytesIo but calls the Chars variants of the
     * probe methods.
     */
    public static void __ejt_i_enter_writeStringCharsIo(Object target) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.beginWriteStringCharsIo(target);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_writeStringCharsIo(Object target, Object string) throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.finishWriteStringCharsIo(target, (String) string);
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_writeStringCharsIo() throws Throwable {
        FileOpenProbe probe = PM10Callee.probe;
        if (probe == null) return;
        try {
            probe.abortWriteStringCharsIo();
        } catch (Throwable t) {
            PM10Callee.probe.handleThrowable(t);
        }
    }
}
