/*
 * Intercepts servlet request handling for both the javax and jakarta servlet APIs and keeps
 * per-thread request state. getInterceptionMethods lists the request entry points:
 * Servlet.service, HttpJspPage._jspService, Filter.doFilter and Jetty Handler.handle. It also
 * lists the HttpServletResponse status setters, targeted by name at "service" and "status".
 * onEnter, onExit and onError forward to the abstract invoke and handleError that subclasses
 * supply, catching every throwable. Each thread's RequestState, reached through getState, carries
 * the current request's payload, timing, status and nesting depth between enter and exit.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.servlet.ServletProbe.ProbeRequest;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.Buffer;
import com.zendeno.agent.util.collections.FixedBuffer;
import com.zendeno.agent.util.collections.primitive.StackTracker;

import java.util.HashSet;

public abstract class ServletProbe2 extends InterceptorProbeBase {
    public static final String DO_FILTER_METHOD = "doFilter";
    public static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

    public static final String DO_FILTER_DESC_JAKARTA = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V";

    public static final String SERVICE_METHOD = "service";
    public static final String SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public static final String SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

    public static final String JSP_SERVICE_METHOD = "_jspService";
    public static final String JSP_SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public static final String JSP_SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";

    private static final String SEND_ERROR_METHOD = "sendError";
    private static final String SET_STATUS_METHOD = "setStatus";
    private static final int OK_STATUS = 200;

    /**
     * Starts with Tomcat's default servlet class name; it is protected and mutable, so subclasses
     * can extend it.
     */
    protected final HashSet<String> ignoredServlets = new HashSet<String>();

    /**
     * One RequestState per thread, created on first get through the agent's thread-local factory.
     * A StackTracker is attached only if isTracingEnabled() is true at that moment, and later
     * changes to tracing leave an existing thread's state as it was.
     */
    private final ThreadLocal<RequestState> stateHolder = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public RequestState createState() {
            return new RequestState(ServletProbe2.this, isTracingEnabled() ? new StackTracker() : null);
        }

        @Override
        public Object initialValue() {
            return createState();
        }
    });

    /**
     * One-element array whose only entry is the performance type given to the constructor.
     */
    protected final Object[] arguments;

    protected ServletProbe2(String performanceType, boolean interceptorsReference) {
        super(interceptorsReference);
        this.arguments = new Object[]{performanceType};
        ignoredServlets.add("org.apache.catalina.servlets.DefaultServlet");
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Without a servlet API, the Servlet, HttpJspPage and Filter definitions get a null class
        // name and the flags lack the 16L bit; the status setters and Jetty handle definitions are
        // listed either way.
        final boolean servletPresent = isServletApiPresent();
        final long baseFlags = 6160L;
        final long flags = 0x1800002002L | (servletPresent ? 16L : 0L);
        final long handlerFlags = 103079747602L;
        final String jettyHandlerBase = "org.eclipse.jetty.server.Handler|-org.eclipse.jetty.server";
        // Sixteen definitions: eight for javax and the same eight for jakarta. Status setters pass
        // parameter 0, the status code. Jetty's handle passes parameter 2, the HttpServletRequest,
        // since its first two are the target string and Jetty's Request. service, _jspService and
        // doFilter pass parameter 0, the request. javax entry points use the SERVLET filter and
        // jakarta ones use JAKARTA_SERVLET.
        return new InterceptionDefinition[]{
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition("javax/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition(jettyHandlerBase, "handle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", handlerFlags).setTargetMethodName("service").setEnterParameterIndices(new int[]{2}).setFilter(InterceptionCategory.SERVLET),
                new InterceptionDefinition(servletPresent ? "javax.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESC, flags).setTargetMethodName("service").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.SERVLET),
                new InterceptionDefinition(servletPresent ? "javax.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESC, flags).setTargetMethodName("service").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.SERVLET),
                new InterceptionDefinition(servletPresent ? "javax.servlet.Filter" : null, DO_FILTER_METHOD, DO_FILTER_DESC, flags).setTargetMethodName("service").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.SERVLET),

                new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(ILjava/lang/String;)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SEND_ERROR_METHOD, "(I)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(I)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition("jakarta/servlet/http/HttpServletResponse", SET_STATUS_METHOD, "(ILjava/lang/String;)V", baseFlags).setEnterParameterIndices(new int[]{0}).setTargetMethodName("status"),
                new InterceptionDefinition(jettyHandlerBase, "handle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V", handlerFlags).setTargetMethodName("service").setEnterParameterIndices(new int[]{2}).setFilter(InterceptionCategory.JAKARTA_SERVLET),
                new InterceptionDefinition(servletPresent ? "jakarta.servlet.Servlet" : null, SERVICE_METHOD, SERVICE_DESC_JAKARTA, flags).setTargetMethodName("service").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.JAKARTA_SERVLET),
                new InterceptionDefinition(servletPresent ? "jakarta.servlet.jsp.HttpJspPage" : null, JSP_SERVICE_METHOD, JSP_SERVICE_DESC_JAKARTA, flags).setTargetMethodName("service").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.JAKARTA_SERVLET),
                new InterceptionDefinition(servletPresent ? "jakarta.servlet.Filter" : null, DO_FILTER_METHOD, DO_FILTER_DESC_JAKARTA, flags).setTargetMethodName("service").setEnterParameterIndices(new int[]{0}).setFilter(InterceptionCategory.JAKARTA_SERVLET),
        };
    }

    /**
     * Subclasses do the per-request entry work here; it runs from onEnter, which catches anything
     * it throws.
     */
    protected abstract void invoke(AbstractRequestAccessor accessor, Object performanceType, Object resolver);

    /**
     * Called with a null error from onExit and with the thrown error from onError, both times with
     * suppressed false.
     */
    protected abstract void handleError(Throwable error, boolean suppressed);

    /**
     * Ignored unless the context is recording and this thread is inside a request (depth above 0)
     * that has a payload, so e.g. setStatus(404) outside any service call leaves statusCode
     * untouched.
     */
    public void setResponseStatus(int statusCode) {
        if (!contextImpl.isRecording()) {
            return;
        }
        RequestState state = getState();
        if (state.depth > 0 && state.payload != null) {
            state.statusCode = statusCode;
        }
    }

    protected RequestState getState() {
        return stateHolder.get();
    }

    protected abstract boolean isServletApiPresent();

    protected abstract boolean isTracingEnabled();

    /**
     * Exceptions from invoke go to handleThrowable, and if that throws too, the second exception
     * is only printed, so nothing propagates into the intercepted application method.
     */
    public void onEnter(AbstractRequestAccessor accessor, Object performanceType, Object resolver) {
        try {
            invoke(accessor, performanceType, resolver);
        } catch (Throwable throwable) {
            try {
                handleThrowable(throwable);
            } catch (Throwable throwable1) {
                throwable1.printStackTrace();
            }
        }
    }

    /**
     * A normal exit is reported as handleError(null, false), with the same two-level catch as
     * onEnter.
     */
    public void onExit() {
        try {
            handleError(null, false);
        } catch (Throwable throwable) {
            try {
                handleThrowable(throwable);
            } catch (Throwable throwable1) {
                throwable1.printStackTrace();
            }
        }
    }

    public void onError(Throwable throwable) {
        try {
            handleError(throwable, false);
        } catch (Throwable throwable1) {
            try {
                handleThrowable(throwable1);
            } catch (Throwable throwable2) {
                throwable2.printStackTrace();
            }
        }
    }

    /**
     * Mutable state owned by a single thread through stateHolder, so its fields are read and
     * written without synchronization.
     */
    public static class RequestState extends InterceptorProbeBase.ManagerHolder {
        ServletPayloadInfo payload;
        /**
         * Fixed-capacity buffer of size 3, emptied by reset.
         */
        public Buffer buffer = new FixedBuffer(3);
        public long startTime;
        public long endTime;
        String requestPath;
        /**
         * Starts at 200 and returns to 200 on reset, so a request that never reaches a status
         * setter reports 200.
         */
        public int statusCode;
        /**
         * depth, frameCount, traceData and the stack tracker are not cleared by reset, so they
         * carry over from one request to the next on the same thread.
         */
        public int depth;
        int frameCount;
        public boolean sent;

        private StackTracker stackTracker;
        ProbeRequest traceData;

        public RequestState(InterceptorProbeBase probe, StackTracker stackTracker) {
            super(probe);
            this.statusCode = OK_STATUS;
            this.stackTracker = stackTracker;
        }

        /**
         * setStatus pushes onto the StackTracker and getStatus pops from it, e.g. pushing 500 then
         * popping returns 500. Both need tracing to have been on when this state was built.
         */
        public void setStatus(int status) {
            stackTracker.add(status);
        }

        int getStatus() {
            return stackTracker.pop();
        }

        public void reset() {
            payload = null;
            buffer.clear();
            requestPath = null;
            statusCode = OK_STATUS;
            startTime = 0L;
            endTime = 0L;
            sent = false;
        }

        /**
         * For SCRIPT_SERVLET the resolver is returned unchanged. For any other split type, one
         * ProbeRequest per thread is created lazily and reinitialized on every call with the
         * accessor, resolver and performance type, so the next call on the same thread overwrites
         * the object this call returned.
         */
        public Object resolveValue(RequestAccessor accessor, Object resolver, String performanceType, SplitType splitType) {
            if (splitType == SplitType.SCRIPT_SERVLET) {
                return resolver;
            } else {
                ProbeRequest traceData = this.traceData;
                if (traceData == null) {
                    this.traceData = traceData = new ProbeRequest();
                }
                traceData.initialize(accessor, resolver, performanceType);
                return traceData;
            }
        }
    }

    protected static class ServletPayloadInfo extends BasePayloadInfo {
        /**
         * Passes the performance type to BasePayloadInfo; getType reports a fixed code.
         */
        public ServletPayloadInfo(String performanceType) {
            super(performanceType);
        }

        @Override
        public int getType() {
            return -4;
        }
    }
}
