/*
 * Copies a payload's descriptor, buckets, timestamp, type and count into a standalone object,
 * without its call tree and thread ids. Equality and hashing use only description text and type.
 */
package com.zendeno.agent.probe.payload;

public class TypedPayloadInfo extends BasePayloadInfo {
    protected int type;

    public TypedPayloadInfo(BasePayloadInfo r) {
        super(r.getDescriptor());
        // merge adds the source's count to the starting 1, and the next lines overwrite the count:
        // a source count of 3 becomes 4, then is reset to 3.
        merge(r);
        this.type = r.getType();
        this.count = r.getCount();
    }

    public int getType() {
        return this.type;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TypedPayloadInfo)) {
            return false;
        }
        BasePayloadInfo that = (BasePayloadInfo)obj;
        if (!isDescriptionEqual(that)) {
            return false;
        }

        return getType() == that.getType();
    }

    public int hashCode() {
        return 29 * ((this.descriptor == null) || (this.descriptor.toString() == null) ? 0 : this.descriptor.toString()
            .hashCode()) + getType();
    }
}
