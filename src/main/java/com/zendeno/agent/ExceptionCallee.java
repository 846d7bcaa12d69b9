/*
 * Forwards recorded exceptions to the installed ExceptionInterceptor, if any; the static field is
 * copied into a local once so a concurrent reset to null between check and use cannot cause a
 * NullPointerException.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.jdbc.ExceptionInterceptor;

public class ExceptionCallee {

    public static ExceptionInterceptor probe;

    public static native void setRecording(boolean enabled);

    public static native void updateConfig(boolean recordCallStacks);

    static void __ejt_recordException(Throwable t) {
        try {
            ExceptionInterceptor probe = ExceptionCallee.probe;
            if (probe != null) {
                probe.recordException(t);
            }
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }
}
