/*
 * Base of the serialized MBean requests: write puts the target object name first in the stream as
 * modified UTF-8, and read takes it back, so subclasses call super before handling their own
 * fields.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.BufferedSerializable;
import com.zendeno.agent.io.ActionInputStream;

import java.io.DataOutput;
import java.io.IOException;

public abstract class MBeanRequest extends BufferedSerializable {
    private String objectName;

    public MBeanRequest(String objectName) {
        this.objectName = objectName;
    }

    public MBeanRequest() {
    }

    @Override
    protected void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(objectName);
    }

    @Override
    public void read(ActionInputStream inputStream, int i) throws IOException {
        objectName = inputStream.readUTF();
    }

    public String getObjectName() {
        return objectName;
    }
}
