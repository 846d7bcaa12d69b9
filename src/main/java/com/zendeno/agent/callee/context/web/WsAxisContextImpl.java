/*
 * Reads Axis2 client objects through reflection to reach an operation's name and its service's
 * name. Each of the four lookups sits in its own try block, so one missing class or member
 * disables only the accessors that depend on it. getMessageContext reads an operation client's
 * axisOp field. getOperationQName and getEndpointAddress call AxisOperation getters on the object
 * they receive. getAxisOperationClient reads a non-blocking worker's enclosing instance. Every
 * accessor returns null on a missing lookup or any failure.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WsAxisContextImpl implements WebServiceProbe.AxisCallAccessor {

    public static final WsAxisContextImpl INSTANCE = new WsAxisContextImpl();

    private final static Field axisOpField;
    private final static Method getAxisServiceMethod;
    private final static Method getServiceNameMethod;
    private final static Method getOperationNameMethod;
    /**
     * The inner worker's reference to the OutInAxisOperationClient that encloses it.
     */
    private final static Field outerInstanceField;

    static {
        Field axisOpFieldLocal = null;
        try {
            Class operationClientClass = Class.forName("org.apache.axis2.client.OperationClient");
            axisOpFieldLocal = ReflectionUtil.findField(operationClientClass, "axisOp").value;
        } catch (Throwable t) {
            // ignore
        }
        axisOpField = axisOpFieldLocal;

        Method getOperationNameMethodLocal = null;
        Method getAxisServiceMethodLocal = null;
        try {
            Class axisOperationClass = Class.forName("org.apache.axis2.description.AxisOperation");
            getOperationNameMethodLocal = ReflectionUtil.findMethod(axisOperationClass, "getName").value;
            getAxisServiceMethodLocal = ReflectionUtil.findMethod(axisOperationClass, "getAxisService").value;
        } catch (Throwable t) {
            // ignore
        }
        getOperationNameMethod = getOperationNameMethodLocal;
        getAxisServiceMethod = getAxisServiceMethodLocal;

        Method getServiceNameMethodLocal = null;
        try {
            Class axisServiceClass = Class.forName("org.apache.axis2.description.AxisService");
            getServiceNameMethodLocal = ReflectionUtil.findMethod(axisServiceClass, "getName").value;
        } catch (Throwable t) {
            // ignore
        }
        getServiceNameMethod = getServiceNameMethodLocal;

        Field outerInstanceFieldLocal = null;
        try {
            Class invocationWorkerClass = Class.forName("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker");
            // this$0 is the name the Java language runtime uses for an inner class's hidden
            // reference to its enclosing instance.
            outerInstanceFieldLocal = ReflectionUtil.findField(invocationWorkerClass, "this$0").value;
        } catch (Throwable t) {
            // ignore
        }
        outerInstanceField = outerInstanceFieldLocal;
    }

    /**
     * Returns the raw value of the axisOp field, whatever that object is. It is null if the field
     * was not found or the read throws.
     */
    public Object getMessageContext(Object operationClient) {
        if (axisOpField != null) {
            try {
                return axisOpField.get(operationClient);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Calls AxisOperation.getName on the argument, so the argument must be an AxisOperation or
     * invoke throws and null is returned.
     */
    public Object getOperationQName(Object axisOperationClient) {
        if (getOperationNameMethod != null) {
            try {
                return getOperationNameMethod.invoke(axisOperationClient, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Resolves the name in two steps: getAxisService on the operation, then getName on that
     * service. The result is therefore the service's name, and an operation with no service
     * short-circuits to null. Both Methods must have resolved.
     */
    public Object getEndpointAddress(Object axisOperationClient) {
        if (getAxisServiceMethod != null && getServiceNameMethod != null) {
            try {
                Object axisService = getAxisServiceMethod.invoke(axisOperationClient, ReflectionUtil.NO_ARGS);
                if (axisService == null) {
                    return null;
                }
                return getServiceNameMethod.invoke(axisService, ReflectionUtil.NO_ARGS);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Reads the enclosing client from the worker's this$0 field. It is null if that field was not
     * found or the read fails.
     */
    public Object getAxisOperationClient(Object invocationWorker) {
        if (outerInstanceField != null) {
            try {
                return outerInstanceField.get(invocationWorker);
            } catch (Throwable t) {
                // ignore
            }
        }
        return null;
    }
}
