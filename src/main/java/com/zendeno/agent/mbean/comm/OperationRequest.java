/*
 * Carries a request to invoke one MBean operation: after the object name come the operation's
 * metadata, a parameter count and each parameter value, and read must consume them in that same
 * order.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.mbean.MBeanInfoCodec;
import com.zendeno.agent.mbean.MBeanValueCodec;

import java.io.DataOutput;
import java.io.IOException;

import javax.management.MBeanOperationInfo;

public class OperationRequest extends MBeanRequest {
    private MBeanOperationInfo operationInfo;
    private Object[] parameters;

    public OperationRequest(String objectName, MBeanOperationInfo info, Object[] parameters) {
        super(objectName);
        operationInfo = info;
        this.parameters = parameters;
    }

    /**
     * Used when decoding: the fields stay null until read fills them.
     */
    public OperationRequest() {
    }

    @Override
    protected void write(DataOutput dataOutput) throws IOException {
        super.write(dataOutput);
        MBeanInfoCodec.writeOperationInfo(dataOutput, operationInfo);
        // A null parameter array is written as count 0, so the receiving side sees an empty array,
        // never null.
        if (parameters == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(parameters.length);
            for (Object parameter : parameters) {
                MBeanValueCodec.writeValue(dataOutput, parameter, null);
            }
        }
    }

    @Override
    public void read(ActionInputStream inputStream, int i) throws IOException {
        super.read(inputStream, i);
        operationInfo = MBeanInfoCodec.readOperationInfo(inputStream);
        // The count read from the stream sizes the array directly; a negative count throws
        // NegativeArraySizeException.
        parameters = new Object[inputStream.readInt()];
        for (int j = 0; j < parameters.length; j++) {
            parameters[j] = MBeanValueCodec.readValue(inputStream);
        }
    }

    public MBeanOperationInfo getOperationInfo() {
        return operationInfo;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
