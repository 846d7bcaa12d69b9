/*
 * Gives stream payloads an equality based only on description text and type, so map lookups merge
 * payloads from different call trees and threads.
 */
package com.zendeno.agent.probe.payload;

public class SimplePayloadInfo extends StreamPayloadInfo {
    public SimplePayloadInfo() {
    }

    protected SimplePayloadInfo(int type, Object descriptor) {
        super(type, descriptor);
    }

    public void merge(BasePayloadInfo that) {
        super.merge(that);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SimplePayloadInfo)) {
            return false;
        }
        BasePayloadInfo that = (BasePayloadInfo)obj;
        if (!isDescriptionEqual(that)) {
            return false;
        }

        // getType undoes the deferred shift and this override does not check isDeferred, so a
        // deferred and a plain payload of the same type count as equal.
        return getType() == that.getType();
    }

    public StreamPayloadInfo copyDescriptor() {
        return new SimplePayloadInfo(this.type, getDescriptor());
    }

    public int hashCode() {
        return 29 * ((this.descriptor == null) || (this.descriptor.toString() == null) ? 0 : this.descriptor.toString()
            .hashCode()) + getType();
    }
}
