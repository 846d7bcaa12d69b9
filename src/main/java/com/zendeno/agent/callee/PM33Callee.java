/*
 * Routes many hook points to the WebServiceProbe in the static probe field: each method copies the
 * field, returns when it is null, and makes one probe call inside a try. Hooks come in groups
 * around one intercepted call, an enter and an exit hook, and for createDispatch and getPort also
 * an exception hook that calls a clear method on the probe, so a begin is followed by either an
 * end or a clear. The enter and exit sides of a group pass different arguments, so the probe
 * carries per-call state between them. The catch blocks read the field again to reach
 * handleThrowable, and since each method declares throws Throwable, anything rethrown reaches the
 * instrumented caller.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.apache.http.ApacheHttpHooks;
import com.zendeno.agent.probe.servlet.WebServiceProbe;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Static entry points called from instrumented code. Each one forwards to the installed probe,
 * does nothing if no probe is installed, and hands any failure of the probe back to it.
 */
public final class PM33Callee {

    /**
     * Null disables every hook in this class; assigning a probe switches all hooks to it on their
     * next call.
     */
    public static WebServiceProbe probe;

    public static void __ejt_i_exception_createDispatch() throws Throwable {
        // Local copy so the null test and the probe call use one instance.
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Exception side of createDispatch; it pairs with setInvocationTarget in the enter
            // hook and mapCalleeName in the exit hook.
            p.clearInvocationTarget();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_createDispatch(Object target) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            p.setInvocationTarget(target);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_createDispatch(Object result, Object extractor) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // The extractor arrives as Object and is cast to WebServiceProbe.Extractor inside the
            // try, so a mismatched argument reaches handleThrowable as a ClassCastException.
            p.mapCalleeName(result, (WebServiceProbe.Extractor) extractor);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_cxfInitAsync(Object hooks, Object value) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Only the hooks argument is cast, to ApacheHttpHooks; value is passed through as
            // Object.
            p.setRemoteTraceValue((ApacheHttpHooks) hooks, value);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invokeAsync(Class type, Object target) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // The Class argument and the target pass through uncast; completeAsyncCall in the exit
            // hook below ends the same call.
            p.enterAsyncCall(type, target);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invokeAsync() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            p.completeAsyncCall();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_executeHttp(Object headerSetter, Object request) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // headerSetter is cast to WebServiceProbe.HeaderSetter; the request stays an Object
            // for the probe to interpret.
            p.setRemoteTraceHeader((WebServiceProbe.HeaderSetter) headerSetter, request);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_initClientTransport(Object properties) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Raw Map cast: only the outer type is checked here, so the keys and values reach
            // putRemoteTrace with no type check of their own.
            p.putRemoteTrace((Map) properties);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_javaFiberRunInternal(Object fiber) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Enter side of javaFiberRunInternal; its exit hook below calls completeFiberRun
            // without arguments.
            p.finishCallNoExtractor(fiber);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_javaFiberRunInternal() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            p.completeFiberRun();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invocationHandler(Class type, Object proxy, Object method) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Method cast inside the try; the exit hook calls completeSyncCall.
            p.enterInvocation(type, proxy, (Method) method);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invocationHandler() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            p.completeSyncCall();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_handle() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Exit side of handle, written before its enter hook; placement in the file has no
            // effect, only the order in which the instrumented code calls the two.
            p.finishInterception();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_handle(Object message) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // The message goes to beginInterception as an Object, so its type is up to the probe.
            p.beginInterception(message);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_axisExecute(Object accessor, Object call, boolean flag) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // accessor is cast to WebServiceProbe.AxisCallAccessor; call and the boolean flag pass
            // straight through.
            p.enterAxisCall((WebServiceProbe.AxisCallAccessor) accessor, call, flag);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_axisExecute() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Exit side of axisExecute calls completeProcessAsync.
            p.completeProcessAsync();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_axisNonBlocking(Object accessor, Object call) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // The enter hook of axisNonBlocking calls exitAxisCall and its exit hook calls
            // completeAxisCall; the probe methods, not the hook names, decide what happens.
            p.exitAxisCall((WebServiceProbe.AxisCallAccessor) accessor, call);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_axisNonBlocking() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            p.completeAxisCall();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invoke_invokeOneWay(Class type, Object target) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Only the literal name separates this hook from __ejt_i_enter_invoke_invoke: both
            // call enterSyncCall with the same Class and target, and both exit hooks call
            // completeWithResult.
            p.enterSyncCall("invokeOneWay", type, target);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke_invokeOneWay() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Same probe call as the exit hook of invoke_invoke.
            p.completeWithResult();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_javaProcessAsync(Object response) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // The response is passed as an Object to storeRemoteResponse.
            p.storeRemoteResponse(response);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_getPort(Object service, Object portType) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // portType is cast to Class inside the try; beginInvocation is followed by either
            // endInvocation on exit or clearInvocationState on exception.
            p.beginInvocation(service, (Class) portType);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_getPort() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Exception side of getPort.
            p.clearInvocationState();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_getPort(Object result, Object extractor) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Exit side of getPort; extractor is cast to WebServiceProbe.Extractor, the same type
            // the createDispatch exit hook uses.
            p.endInvocation(result, (WebServiceProbe.Extractor) extractor);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_invoke_invoke(Class type, Object target) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Passes the name "invoke" where the invokeOneWay hook passes "invokeOneWay".
            p.enterSyncCall("invoke", type, target);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_invoke_invoke() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            p.completeWithResult();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_javaFiberRun(Object extractor, Object fiber) throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Casts to WebServiceProbe.ValueExtractor, a different type from the Extractor used by
            // the getPort and createDispatch exit hooks.
            p.exitCallWithExtractor((WebServiceProbe.ValueExtractor) extractor, fiber);
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_javaFiberRun() throws Throwable {
        WebServiceProbe p = PM33Callee.probe;
        if (p == null) return;
        try {
            // Exit side of javaFiberRun; completeInterception takes no arguments.
            p.completeInterception();
        } catch (Throwable t) {
            PM33Callee.probe.handleThrowable(t);
        }
    }
}
