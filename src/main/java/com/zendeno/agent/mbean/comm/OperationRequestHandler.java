/*
 * Invokes an MBean operation and appends its return value after the base handler's error fields;
 * readFrom mirrors handle by reading the two error strings and then the result value.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanInstaller;
import com.zendeno.agent.mbean.MBeanValueCodec;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OperationRequestHandler extends MBeanRequestHandler<OperationRequest> {
    private Object result;

    @Override
    public void readFrom(DataInput dataInput, int version) throws IOException {
        super.readFrom(dataInput, version);
        result = MBeanValueCodec.readValue(dataInput);
    }

    @Override
    public void handle(OperationRequest request, DataOutputStream dataOutput) throws IOException {
        // The base class writes the error fields first; the result follows and stays null when the
        // MBean was not found or execute failed before assigning it.
        super.handle(request, dataOutput);
        MBeanValueCodec.writeValue(dataOutput, result, null);
    }

    @Override
    protected void execute(OperationRequest operationRequest,
                           ObjectName objectName, MBeanServer mBeanServer) throws Exception {
        result = MBeanInstaller.invokeOperation(objectName, mBeanServer,
                operationRequest.getOperationInfo(), operationRequest.getParameters());
    }

    public Object getResult() {
        return result;
    }
}
