/*
 * Keeps per-thread probe state, made on a thread's first get through initialValue and createState,
 * which subclasses can override. Code on entry calls enter on the state, and popPayload on exit
 * hands back the stored payload only when the outermost level is left. takePayload and setPayload
 * read and replace the payload without touching the depth.
 */
package com.zendeno.agent.probe.classloading;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadManagers;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class ThreadPayloadLocal extends ThreadLocal {
    public static class ThreadState {
        /**
         * Fetched once, when the state is created for its thread.
         */
        public final ProbeThreadManager manager = ThreadManagers.getThreadManager();

        // we track the nesting depth to return a payload only when leaving
        // the outermost probed method
        private int depth;

        public BasePayloadInfo payload;

        /**
         * For example, at depth 0 the call returns true and the depth becomes 1; a nested call
         * sees 1, returns false and raises the depth to 2.
         */
        public boolean enter() {
            return depth++ == 0;
        }

        public BasePayloadInfo leave() {
            // A leave with no matching enter returns null and keeps the depth at 0 rather than
            // going negative.
            if (depth <= 0) {
                return null;
            }
            depth--;
            // Inner levels return null, so a payload set during nested calls survives until the
            // outermost exit.
            if (depth == 0) {
                BasePayloadInfo ret = payload;
                payload = null;
                return ret;
            }
            return null;
        }

        public BasePayloadInfo takePayload() {
            BasePayloadInfo ret = payload;
            payload = null;
            return ret;
        }
    }

    protected ThreadState createState() {
        return new ThreadState();
    }

    /**
     * Works on the calling thread's state.
     */
    public BasePayloadInfo popPayload() {
        return ((ThreadState) get()).leave();
    }

    public BasePayloadInfo takePayload() {
        return ((ThreadState) get()).takePayload();
    }

    public void setPayload(BasePayloadInfo p) {
        ((ThreadState) get()).payload = p;
    }

    @Override
    protected Object initialValue() {
        return createState();
    }
}
