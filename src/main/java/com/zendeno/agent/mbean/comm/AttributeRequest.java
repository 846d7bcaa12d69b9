/*
 * Carries a request to set one MBean attribute: the object name written by MBeanRequest, followed
 * by the attribute's metadata and its new value. write and read must keep these fields in the same
 * order, because read consumes the stream positionally, exactly as write produced it.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.MBeanValueCodec;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

public class AttributeRequest extends MBeanRequest {
    private MBeanAttributeInfo attributeInfo;
    private Object value;

    public AttributeRequest(String objectName, MBeanAttributeInfo info, Object value) {
        super(objectName);
        this.attributeInfo = info;
        this.value = value;
    }

    /**
     * Leaves every field null so that read can fill them from a stream.
     */
    public AttributeRequest() {
    }

    @Override
    protected void write(DataOutput dataOutput) throws IOException {
        super.write(dataOutput);
        MBeanInfoCodec.writeAttributeInfo(dataOutput, attributeInfo);
        MBeanValueCodec.writeValue(dataOutput, value, null);
    }

    @Override
    public void read(ActionInputStream inputStream, int i) throws IOException {
        super.read(inputStream, i);
        attributeInfo = MBeanInfoCodec.readAttributeInfo(inputStream);
        value = MBeanValueCodec.readValue(inputStream);
    }

    public MBeanAttributeInfo getAttributeInfo() {
        return attributeInfo;
    }

    public Object getValue() {
        return value;
    }
}
