/*
 * Mutable holder for one payload and an int count; takePayload hands the payload back and empties
 * the slot, leaving count unchanged.
 */
package com.zendeno.agent.probe.classloading;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadSlot {
    public BasePayloadInfo payload;
    public int count;

    public BasePayloadInfo takePayload() {
        BasePayloadInfo ret = payload;
        payload = null;
        return ret;
    }
}
