/*
 * Runs one decoded MBeanRequest and serializes its outcome. handle resolves the object name to a
 * server, calls the subclass's execute, turns any failure into an error message and stack trace,
 * and writes both; readFrom reads them back in the same order on the receiving side. The error
 * fields live on the handler instance and handle does not clear them, so each handler should serve
 * one request.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanInstaller;
import com.zendeno.agent.mbean.ValueCodec;
import com.zendeno.agent.util.JavaVersion;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

public abstract class MBeanRequestHandler<T extends MBeanRequest> {
    private String errorMessage;
    private String errorStackTrace;

    protected abstract void execute(T mBeanRequest, ObjectName name, MBeanServer mBeanServer) throws Exception;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public void readFrom(DataInput dataInput, int version) throws IOException {
        errorMessage = ValueCodec.readString(dataInput);
        errorStackTrace = ValueCodec.readString(dataInput);
    }

    public void handle(T mBeanRequest, DataOutputStream dataOutput) throws IOException {
        try {
            ObjectName objectName = ObjectName.getInstance(mBeanRequest.getObjectName());
            MBeanServer mBeanServer = MBeanInstaller.findServer(objectName);
            if (mBeanServer != null) {
                execute(mBeanRequest, objectName, mBeanServer);
            } else {
                // An unknown MBean sets only the message; the stack trace stays null.
                errorMessage = "MBean not found";
            }
        } catch (MBeanException e) {
            // These wrapper exceptions are unwrapped, so the reported message and trace come from
            // the cause when there is one.
            handleException(e);
        } catch (RuntimeMBeanException e) {
            handleException(e);
        } catch (InvocationTargetException e) {
            handleException(e);
        } catch (Throwable t) {
            recordError(t);
        }
        ValueCodec.writeUtf8Bytes(dataOutput, errorMessage);
        ValueCodec.writeUtf8Bytes(dataOutput, errorStackTrace);
    }

    private void handleException(Exception e) {
        if (e.getCause() != null) {
            recordError(e.getCause());
        } else {
            recordError(e);
        }
    }

    private void recordError(Throwable t) {
        // A null or empty message falls back to the class name, for example
        // java.lang.IllegalStateException.
        errorMessage = t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : t.getClass().getName();
        errorStackTrace = JavaVersion.formatThrowable(null, t);
    }
}
