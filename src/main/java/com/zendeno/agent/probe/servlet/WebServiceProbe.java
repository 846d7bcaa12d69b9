/*
 * Instruments web service clients and servers built on JAX-WS (javax and jakarta packages), Axis2,
 * CXF and Commons HttpClient, recording one payload per outbound call and carrying a
 * remote-tracking header between caller and callee. The hook methods work on a per-thread stack
 * shared with HttpRequestProbe: each enter, begin or exit hook pushes one entry and each complete
 * or finish hook pops one, so hooks must come in balanced pairs. Callee names are captured when a
 * port or dispatch is created and stored against the returned object, then read back when that
 * object is invoked. Call sites for asynchronous and Axis non-blocking calls are parked in a
 * second map so the thread that finishes the call can pick them up.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.Agent;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.InterceptorProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ServletDetector;
import com.zendeno.agent.probe.apache.http.ApacheHttpHooks;
import com.zendeno.agent.probe.apache.http.HttpClientProbe;
import com.zendeno.agent.probe.apache.http.HttpRequestProbe;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.collections.BoundedList;
import com.zendeno.agent.util.collections.CacheBuilder;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

public class WebServiceProbe extends InterceptorProbeBase {
    /**
     * Index of synchronous calls, used for telemetry slots and as the position of SYNCHRONOUS_TYPE
     * in customTypeNames.
     */
    private static final int SYNC_INDEX = 0;
    /**
     * Index of asynchronous calls; getTypeName(ASYNC_INDEX) depends on ASYNCHRONOUS_TYPE being
     * second in customTypeNames.
     */
    private static final int ASYNC_INDEX = 1;

	/**
	 * Internal (slash-separated) class names, because they are used in the interception
	 * definitions.
	 */
	private static final String JAVAX_SERVICE_CLASS = "javax/xml/ws/Service";
	private static final String JAKARTA_SERVICE_CLASS = "jakarta/xml/ws/Service";
	private static final String GET_PORT = "getPort";
	private static final String CREATE_DISPATCH = "createDispatch";
	private static final String INVOKE_ASYNC = "invokeAsync";
	private static final String INVOKE = "invoke";
	
	public static final String WEB_SERVICE_CALLS_GROUP = "Web Service Calls";
	public static final String SYNC_CALLS_NAME = "Synchronous Calls";
	public static final String ASYNC_CALLS_NAME = "Asynchronous Calls";
	public static final String CALL_DURATION_NAME = "Call Duration";
	public static final String AVG_SYNC_DURATION_NAME = "Average Synchronous Call Duration";
	
	public static final String SYNCHRONOUS_TYPE = "Synchronous";
	public static final String ASYNCHRONOUS_TYPE = "Asynchronous";
	
	/**
	 * Maps a dispatch or port object to the callee name extracted when it was created. Keys are
	 * weak, so an entry does not by itself keep its object alive. Written by recordCalleeName and
	 * read by enterInvocation and enterCall.
	 */
	private final Map<Object,String> calleeNames = new CacheBuilder().weakKeys().buildMap();
	/**
	 * Call sites parked for another thread. enterAxisCall and storeRemoteResponse put entries
	 * here; exitAxisCall and finishCall remove them, so each entry is handed over at most once.
	 */
	private final Map<Object,CallSite> callSites = new CacheBuilder().weakKeys().buildMap();
	/**
	 * Header name taken from the HTTP request probe, so both probes read and write the same
	 * tracking header.
	 */
	private final String remoteKey;
	
	/**
	 * Each thread lazily gets its own ProbeState through initialValue, so the target fields and
	 * stack never cross threads.
	 */
	private final ThreadLocal<ProbeState> threadState = RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
    	public ProbeState createState() {
    		return new ProbeState(WebServiceProbe.this);
    	}

		public Object initialValue() {
			return createState();
		}
	});
	
	public WebServiceProbe() {
		// The default setup reports as supported and borrows the tracking key from a new
		// HttpClientProbe.
		this(true, new HttpClientProbe());
	}
	
	public WebServiceProbe(boolean isSupported, HttpRequestProbe httpRequestProbe) {
    	super(isSupported);
    	
    	remoteKey = httpRequestProbe.getTrackingKey();
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // getPort definitions forward the Class argument: index 1 when a QName comes first, index
        // 0 otherwise. createDispatch definitions forward no arguments. The jakarta variants still
        // name javax/xml/namespace/QName, because QName kept its package. The WSHttpHandler
        // entries forward the server-side HttpExchange that beginInterception reads headers from.
        List<InterceptionDefinition> definitionList = new ArrayList<InterceptionDefinition>(Arrays.asList(new InterceptionDefinition[] {
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition("javax/xml/ws/EndpointReference", GET_PORT, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] {
                        0 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH, "(Ljakarta/xml/ws/EndpointReference;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH, "(Ljavax/xml/namespace/QName;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH, "(Ljakarta/xml/ws/EndpointReference;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0x000000a800000000L).setTargetMethodName("createDispatch").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition("jakarta/xml/ws/EndpointReference", GET_PORT, "(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0x000000a800000000L).setEnterParameterIndices(new int[] {
                        0 }).setTargetMethodName("getPort").setFilter(InterceptionCategory.JAKARTA_WS),
                new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod", "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I", 0x1800L).setTargetMethodName("executeHttp").setEnterParameterIndices(new int[] { 1 }).setFilter(InterceptionCategory.WS_APACHE3),
                new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V", 0x00004000L)
                        .setTargetMethodName("handle").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition("com/sun/xml/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V", 0x00004000L).setTargetMethodName("handle")
                        .setEnterParameterIndices(new int[] { 0 })
            }));
        // Uses dotted class names, unlike the entries above, and forwards the constructor's Map
        // argument at index 1.
        definitionList.add(new InterceptionDefinition("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport", "<init>", "(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 0x1800L).setTargetMethodName("initClientTransport").setEnterParameterIndices(new int[] { 1 }));
        definitionList.add(new InterceptionDefinition("com.sun.xml.ws.transport.http.client.HttpClientTransport", "<init>", "(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 0x1800L).setTargetMethodName("initClientTransport").setEnterParameterIndices(new int[] { 1 }));
        // Forwards the boolean argument of execute, which enterAxisCall receives as its flag.
        definitionList.add(new InterceptionDefinition("org.apache.axis2.client.OperationClient", "execute", "(Z)V", 0x800004100L).setTargetMethodName("axisExecute").setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.WS_AXIS));
        // The non-blocking worker's run takes no arguments, so no parameter indices are forwarded.
        definitionList.add(new InterceptionDefinition("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker", "run", "()V", 0x800004100L).setTargetMethodName("axisNonBlocking").setFilter(InterceptionCategory.WS_AXIS));

        // One group each for the JDK-bundled JAX-WS, the standalone JAX-WS runtime, Axis2 JAX-WS
        // and CXF.
        definitionList.addAll(Arrays.asList(dispatchInterceptions("com/sun/xml/internal/ws/client/sei/SEIStub", "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
        definitionList.addAll(Arrays.asList(dispatchInterceptions("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));
        definitionList.addAll(Arrays.asList(dispatchInterceptions("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler", "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        definitionList.addAll(Arrays.asList(dispatchInterceptions("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));

        // This processAsync overload forwards its Packet at index 0; the next one forwards index
        // 1, because an AsyncResponseImpl comes first.
        definitionList.add(new InterceptionDefinition("com/sun/xml/internal/ws/client/Stub", "processAsync", "(Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
                0x1800L).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[] { 0 }));
        definitionList.add(new InterceptionDefinition("com/sun/xml/internal/ws/client/Stub", "processAsync", "(Lcom/sun/xml/internal/ws/client/AsyncResponseImpl;Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
                0x1800L).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[] { 1 }));
        // Fiber.run has no arguments. Only the standalone runtime's Fiber is restricted by the
        // WS_FIBER filter.
        definitionList.add(new InterceptionDefinition("com/sun/xml/internal/ws/api/pipe/Fiber", "run", "()V", 0x800004100L).setTargetMethodName("javaFiberRunInternal"));
        definitionList.add(new InterceptionDefinition("com/sun/xml/ws/api/pipe/Fiber", "run", "()V", 0x800004100L).setTargetMethodName("javaFiberRun").setFilter(InterceptionCategory.WS_FIBER));

        definitionList.add(new InterceptionDefinition("com/sun/xml/ws/client/Stub", "processAsync", "(Lcom/sun/xml/ws/client/AsyncResponseImpl;Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;Lcom/sun/xml/ws/api/pipe/Fiber$CompletionCallback;)V",
                0x1800L).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[] { 1 }));

        // Forwards the CXFHttpRequest, the first constructor argument.
        definitionList.add(new InterceptionDefinition("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>", "(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V",
				0x1800L).setTargetMethodName("cxfInitAsync").setEnterParameterIndices(new int[] { 0 }).setFilter(InterceptionCategory.APACHE_4_HTTP));

        // A zero-length array lets toArray allocate an array of the right size.
        return definitionList.toArray(new InterceptionDefinition[0]);
    }
    
    /**
     * Builds seven definitions per stack. The proxy's InvocationHandler.invoke forwards the proxy
     * and Method (indices 0 and 1). Dispatch invoke, invokeOneWay and all four invokeAsync
     * overloads forward no arguments. Both javax and jakarta Response/AsyncHandler signatures are
     * listed for the same dispatch class, and every invokeAsync variant targets the same hook
     * name.
     */
    private InterceptionDefinition[] dispatchInterceptions(String sei, String dispatchImpl) {
        return new InterceptionDefinition[] {
        		new InterceptionDefinition(sei, INVOKE, "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 0x0000000100004100L)
						.setTargetMethodName("invocationHandler").setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition(dispatchImpl, INVOKE, "(Ljava/lang/Object;)Ljava/lang/Object;", 0x0000000900004100L).setTargetMethodName("invoke_invoke"),
				new InterceptionDefinition(dispatchImpl, "invokeOneWay", "(Ljava/lang/Object;)V", 0x0000000900004100L).setTargetMethodName("invoke_invokeOneWay"),
				new InterceptionDefinition(dispatchImpl, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 0x0000000900004100L).setTargetMethodName(INVOKE_ASYNC),
				new InterceptionDefinition(dispatchImpl, INVOKE_ASYNC, "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 0x0000000900004100L)
						.setTargetMethodName(INVOKE_ASYNC),
				new InterceptionDefinition(dispatchImpl, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljakarta/xml/ws/Response;", 0x0000000900004100L).setTargetMethodName(INVOKE_ASYNC),
				new InterceptionDefinition(dispatchImpl, INVOKE_ASYNC, "(Ljava/lang/Object;Ljakarta/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;",
						0x0000000900004100L).setTargetMethodName(INVOKE_ASYNC)
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The metadata declares payloads, events and telemetry; the cast relies on create
        // returning a MetaDataImpl.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Web Services").payload(true).events(true).telemetry(true);

        metaData.startTelemetryGroup(WEB_SERVICE_CALLS_GROUP);
        // Count telemetry for sync and async calls shares the slot indices used elsewhere in this
        // class.
        metaData.addCountTelemetry(SYNC_CALLS_NAME, new int[] {SYNC_INDEX}, "sc", false);
        metaData.addCountTelemetry(ASYNC_CALLS_NAME, new int[] {ASYNC_INDEX}, "ac", false);

        metaData.startTelemetryGroup(CALL_DURATION_NAME);
        // Only synchronous calls get an average-duration metric.
        metaData.addAverageDurationTelemetry(AVG_SYNC_DURATION_NAME, new int[] {SYNC_INDEX}, "sd", false);

        // The order of these names fixes the type index that getTypeName(ASYNC_INDEX) resolves to.
        metaData.customTypeNames(SYNCHRONOUS_TYPE, ASYNCHRONOUS_TYPE);
        metaData.formatPayloadOperation(true);

        return metaData;
    }
    
    /**
     * Stores the object a later mapCalleeName on this thread will read a callee name from.
     */
    public void setInvocationTarget(Object invocationTarget) {
    	ProbeState state = currentState();
    	state.target = invocationTarget;
    }
    
    public void clearInvocationTarget() {
    	ProbeState state = currentState();
    	state.target = null;
    }
    
    /**
     * Consumes the stored target, so a second call on this thread without a new
     * setInvocationTarget records nothing. The name comes from extractor applied to that target
     * and is keyed by the new dispatch.
     */
    public void mapCalleeName(Object dispatch, Extractor extractor) {
    	ProbeState state = currentState();
		recordCalleeName(extractor, takeInvocationTarget(state), dispatch);
    }
    
    /**
     * Reads and clears in one step, so the target is used at most once.
     */
    private Object takeInvocationTarget(ProbeState state) {
    	Object target = state.target;
    	
    	state.target = null;
    	
    	return target;
    }

    /**
     * Called before a getPort; endInvocation later uses both fields once the port object exists.
     */
    public void beginInvocation(Object target, Class sei) {
    	ProbeState state = currentState();
    	
    	state.target = target;
    	state.targetClass = sei;
    }
    
    public void clearInvocationState() {
    	ProbeState state = currentState();
    	
    	state.target = null;
    	state.targetClass = null;
    }
    
    /**
     * Records the callee name and clears the SEI class. When both the returned port and the SEI
     * are known, it reports the port's runtime class with the SEI name if tagType accepts the
     * class.
     */
    public void endInvocation(Object dispatch, Extractor extractor) {
    	ProbeState state = currentState();
		Object target = takeInvocationTarget(state);
		recordCalleeName(extractor, target, dispatch);
    	Class sei = state.targetClass;
    	state.targetClass = null;
    	
    	if(dispatch != null && sei != null) {
    		Class dispatchClass = dispatch.getClass();
    		ServletDetector detector = contextImpl.getRecorderInfo();
    		
    		if(detector.tagType(dispatchClass, 12)) {
    			detector.onTypeUnmatched(dispatchClass, sei.getName(), 12);
    		}
    	}
    }
    
    /**
     * Pops whatever is on top, but only a CallRecord with a nonzero interceptionId leaves the
     * interception entered by beginInterception; zero means none was entered.
     */
    public void finishInterception() {
    	ProbeState state = currentState();
    	
    	if(!state.stack.isEmpty()) {
    		Object object = state.stack.pop();
    		
    		if(object instanceof CallRecord) {
    			CallRecord record = (CallRecord)object;
    			
    			if(record.interceptionId != 0) {
    				state.threadManager.exitInterceptionMethod(record.interceptionId, null);
    			}
    		}
    	}
    }
    
    /**
     * Server-side entry. It reads request headers through HeaderAccessor and parses the first
     * value of the tracking header into a RemoteCallSite. It enters an interception only if
     * parsing yields a site. The record is pushed even when nothing is found, keeping the pop in
     * finishInterception balanced.
     */
    public void beginInterception(Object packet) {
    	ProbeState state = currentState();
    	CallRecord record = new CallRecord();
    	
    	if(isRemoteTracking() && packet != null) {
    		Object headers = HeaderAccessor.INSTANCE.extractPacket(packet);
    		
    		if(headers instanceof Map) {
    			Object remoteValues = ((Map)headers).get(remoteKey);
    			
    			if(remoteValues instanceof List) {
    				List remoteValuesList = (List)remoteValues;
    				
    				if(!remoteValuesList.isEmpty()) {
    					if(remoteValuesList.get(0) != null) {
    						// Only the first value of the tracking header is used; any further
    						// values are ignored.
    						RemoteCallSite site = RemoteCallSite.fromRemoteString(remoteValuesList.get(0).toString());
    						
    						if(site != null) {
    							record.interceptionId = state.threadManager.enterInterceptionMethod(site, 4, false);
    						}
    					}
    				}
    			}
    		}
    	}

    	state.stack.push(record);
    }

    /**
     * Any failure in the extractor is swallowed, so a bad target simply leaves the dispatch
     * unnamed. A javax.xml.namespace.QName's toString gives {namespace}localPart, or just
     * localPart when the namespace is empty.
     */
    private void recordCalleeName(Extractor extractor, Object target, Object dispatch) {
	    try {
	    	if(target != null && dispatch != null) {
	    		Object targetQName = extractor.extract(target);
	
	    		if(targetQName != null) {
	    			calleeNames.put(dispatch, targetQName.toString());
	    		}
	    	}
	    } catch(Throwable t) {
	    }
    }
    
    /**
     * Writes the header only when the top entry is a RequestState holding a call site, so headers
     * are added only inside a tracked call. The single-element list replaces any existing value
     * for the key.
     */
    public void putRemoteTrace(Map<String,List<String>> headers) {
    	if(headers != null && isRemoteTracking()) {
    		ProbeState state = currentState();
    		
    		if(!state.stack.isEmpty()) {
    			Object object = state.stack.peek();
    			
    			if(object instanceof HttpRequestProbe.RequestState) {
    				HttpRequestProbe.RequestState requestState = (HttpRequestProbe.RequestState)object;
    				
    				if(requestState.callSite != null) {
    					List<String> headerValue = new ArrayList<String>(1);
    					
    					headerValue.add(requestState.callSite.getRemoteStringInAgent());
    					headers.put(remoteKey, headerValue);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Same rule as putRemoteTrace, but the header is set through the setter on the dispatch
     * object.
     */
    public void setRemoteTraceHeader(HeaderSetter setter, Object dispatch) {
    	if(dispatch != null && isRemoteTracking()) {
    		ProbeState state = currentState();
    		
    		if(!state.stack.isEmpty()) {
    			Object object = state.stack.peek();
    			
    			if(object instanceof HttpRequestProbe.RequestState) {
    				HttpRequestProbe.RequestState requestState = (HttpRequestProbe.RequestState)object;
    				
    				if(requestState.callSite != null) {
    					setter.setHeader(dispatch, remoteKey, requestState.callSite.getRemoteStringInAgent());
    				}
    			}
    		}
    	}
    }
    
    /**
     * Client entry for an SEI proxy method. Work is done only when the top entry is not already a
     * RequestState; a call nested inside another tracked call is not recorded twice, and its empty
     * entry is still pushed for balance.
     */
    public void enterInvocation(Class seiInterface, Object dispatch, Method seiMethod) {
    	HttpRequestProbe.RequestState requestState = new HttpRequestProbe.RequestState();
    	boolean isRecording = contextImpl.isRecording();
    	boolean isRemoteTrackingUpdatePossible = isRemoteTrackingUpdatePossible();
    	ProbeState state = currentState();
    	BoundedList<Object> stack = state.stack;
    	
    	if(isRecording || isRemoteTrackingUpdatePossible) {
    		if(stack.isEmpty() || !(stack.peek() instanceof HttpRequestProbe.RequestState)) {
    			Class returnType = seiMethod.getReturnType();
    			
        		if(isRecording) {
        			String calleeName = calleeNames.get(dispatch);
        			// Any return type assignable to Future gets the async type name as a prefix,
        			// with no separator; otherwise the prefix is empty.
        			String calleeType = (returnType != null && Future.class.isAssignableFrom(returnType)) ? metaData.getEventMetaData().getTypeName(ASYNC_INDEX) : "";
        			
        			if(calleeName != null) {
        				// With a stored callee name "{urn:calc}Calc" and method "add", the payload
        				// operation is "{urn:calc}Calc.add". Without one, it falls back to the
        				// declaring interface and method name.
        				requestState.payload = new WebServicePayload(contextImpl, calleeType + calleeName + "." + seiMethod.getName());
        			} else {
        				requestState.payload = new WebServicePayload(contextImpl, calleeType + qualifiedMethodName(seiMethod));
        			}
        		}
        		
        		if(isRemoteTrackingUpdatePossible) {
        			// The call-site async test is narrower than the prefix test above: it covers
        			// exactly Future or a javax or jakarta Response return type.
        			boolean isAsync = returnType == Future.class || returnType.getName().equals("javax.xml.ws.Response") || returnType.getName().equals("jakarta.xml.ws.Response");
        			
        			requestState.setCallSite(state.threadManager.enterCallSite(seiInterface.getName(), INVOKE, isAsync));
        		}
    		}
    	}
    	
    	stack.push(requestState);
    }
    
    public void completeSyncCall() {
    	recordAndExit();
    }
    
    public void enterSyncCall(String methodName, Class _class, Object callee) {
    	enterCall(methodName, _class, callee, false);
    }
    
    public void completeWithResult() {
    	recordAndExit();
    }
    
    public void enterAsyncCall(Class _class, Object callee) {
    	enterCall(INVOKE_ASYNC, _class, callee, true);
    }
    
    public void completeAsyncCall() {
    	recordAndExit();
    }

    /**
     * Shared by the sync and async dispatch hooks. If a RequestState is already on top, the new
     * entry reuses its call site and sets hasRemoteSite, so recordAndExit will not exit that site
     * a second time; no payload is built, leaving recording to the outer entry.
     */
    public void enterCall(String methodName, Class _class, Object callee, boolean async) {
    	HttpRequestProbe.RequestState requestState = new HttpRequestProbe.RequestState();
    	
    	boolean isRecording = contextImpl.isRecording();
    	boolean isRemoteTrackingUpdatePossible = isRemoteTrackingUpdatePossible();
    	ProbeState state = currentState();
    	BoundedList<Object> stack = state.stack;

    	if(isRecording || isRemoteTrackingUpdatePossible) {
    		if(!stack.isEmpty() && stack.peek() instanceof HttpRequestProbe.RequestState) {
    			if(isRemoteTrackingUpdatePossible) {
    				requestState.callSite = ((HttpRequestProbe.RequestState)stack.peek()).callSite;
    				requestState.hasRemoteSite = true;
    			}
    		} else {
    			if(isRecording) {
	    			String calleeName = calleeNames.get(callee);
	    			
	    			// Unlike enterInvocation, there is no fallback name: without a stored callee
	    			// name this dispatch call produces no payload.
	    			if(calleeName != null) {
	    				String calleeType = async ? metaData.getEventMetaData().getTypeName(ASYNC_INDEX) : "";
	    				
	    				requestState.payload = new WebServicePayload(contextImpl, calleeType + calleeName);
	    			}
	    		}

    			if(isRemoteTrackingUpdatePossible) {
    				requestState.setCallSite(state.threadManager.enterCallSite(_class.getName(), methodName, async));
    			}
    		}
    	}
    	
    	stack.push(requestState);
    }
    
    /**
     * Entry for Axis2 OperationClient.execute. The payload name is built from the message
     * context's operation QName and endpoint address. When the flag is false, the async type
     * prefix is used and the call site is entered as asynchronous.
     */
    public void enterAxisCall(AxisCallAccessor container, Object operationClient, boolean async) {
    	HttpRequestProbe.RequestState requestState = new HttpRequestProbe.RequestState();
    	
    	boolean isRecording = contextImpl.isRecording();
    	boolean isRemoteTrackingUpdatePossible = isRemoteTrackingUpdatePossible();
    	ProbeState state = currentState();
    	BoundedList<Object> stack = state.stack;
    	
    	if(isRecording || isRemoteTrackingUpdatePossible) {
    		if(!stack.isEmpty() && stack.peek() instanceof HttpRequestProbe.RequestState) {
    			if(isRemoteTrackingUpdatePossible) {
    				requestState.callSite = ((HttpRequestProbe.RequestState)stack.peek()).callSite;
    				requestState.hasRemoteSite = true;
    			}
    		} else {
    			if(isRecording && operationClient != null) {
    				String endpointAddress = null;
    				QName operation = null;
    				Object response = container.getMessageContext(operationClient);
    				
    				if(response != null) {
    					Object operationObject = container.getOperationQName(response);
    					
						if(operationObject instanceof QName) {
							operation = (QName)operationObject;
							
    						Object address = container.getEndpointAddress(response);
    						
    						if(address instanceof String) {
    							// Trailing digits and underscores are trimmed from the address. If
    							// nothing is left, endpointAddress stays null and the name falls
    							// back to the QName alone.
    							endpointAddress = stripTrailingDigits((String)address);
    						}
    					}
    				}

					if(operation != null) {
						String calleeType = async ? "" : metaData.getEventMetaData().getTypeName(ASYNC_INDEX);
						String calleeName;
						
						if(endpointAddress == null) {
							calleeName = calleeType + operation;
						} else {
							if(operation.getNamespaceURI() == null || operation.getNamespaceURI().length() == 0) {
								calleeName = calleeType + endpointAddress + "." + operation.getLocalPart();
							} else {
								calleeName = calleeType + "{" + operation.getNamespaceURI() + "}" + endpointAddress + "." + operation.getLocalPart();
							}
						}
						
						requestState.payload = new WebServicePayload(contextImpl, calleeName);
					}
    			}

    			if(isRemoteTrackingUpdatePossible) {
    				requestState.setCallSite(state.threadManager.enterCallSite("org.apache.axis2.client.OperationClient", "execute", !async));
    			}
    		}

    		// For a non-blocking OutInAxisOperationClient, the call site is parked under the
    		// client. The worker thread's exitAxisCall can then find it through
    		// getAxisOperationClient.
    		if(!async && isRemoteTrackingUpdatePossible && requestState.callSite != null && operationClient != null && operationClient.getClass().getName().equals("org.apache.axis2.description.OutInAxisOperationClient")) {
    			callSites.put(operationClient, requestState.callSite);
    		}
    	}
    	
    	stack.push(requestState);
    }
    
    public void exitAxisCall(AxisCallAccessor container, Object operationClient) {
    	/**
    	 * always insert a request state, even though we will not use it in some cases, as it is necessary for balanced push /
    	 * pop calls to the state stack.
    	 */
    	HttpRequestProbe.RequestState requestState = new HttpRequestProbe.RequestState();
    	boolean isRemoteTracking = isRemoteTracking();
    	BoundedList<Object> stack = currentState().stack;
    	
    	if(isRemoteTracking && operationClient != null) {
    		/**
    		 * retrieve the axis operation client and match it with the call site stored in enterAxisCall().
    		 */
    		Object axisOperationClient = container.getAxisOperationClient(operationClient);
    		
			if(axisOperationClient != null) {
    			// hasRemoteSite is set even when remove finds nothing, so recordAndExit on this
    			// thread never exits a call site it did not enter.
    			requestState.callSite = callSites.remove(axisOperationClient);
        		requestState.hasRemoteSite = true;
			}
    	}
    	
    	stack.push(requestState);
    }
    
    public void completeAxisCall() {
    	recordAndExit();
    }
    
    /**
     * Scans from the end for the last character that is neither a digit nor '_'. For example,
     * "Port_01" becomes "Port", "Port" is returned unchanged, and "_123" or an empty string
     * returns null.
     */
    private String stripTrailingDigits(String endpointAddress) {
		for(int i = endpointAddress.length()-1; i >= 0; --i) {
			char c = endpointAddress.charAt(i);
			
			if(c != '_' && (c < '0' || c > '9')) {
				if(i+1 == endpointAddress.length()) {
					return endpointAddress;
				} else {
					return endpointAddress.substring(0, i+1);
				}
			}
		}
		
		return null;
    }
    
    public void completeProcessAsync() {
    	recordAndExit();
    }

    /**
     * Pops one entry and records its payload. The call site is exited only when this entry entered
     * it itself (hasRemoteSite false). Non-RequestState entries are popped and otherwise ignored.
     */
    private void recordAndExit() {
    	ProbeState state = currentState();
		BoundedList<Object> stack = state.stack;
		
		if(!stack.isEmpty()) {
			Object state2 = stack.pop();
			
			if(state2 instanceof HttpRequestProbe.RequestState) {
				HttpRequestProbe.RequestState reqState = (HttpRequestProbe.RequestState)state2;
				
				recordPayload(state.threadManager, reqState.payload, 0);
				
				if(reqState.callSite != null && !reqState.hasRemoteSite) {
					state.threadManager.exitCallSite();
				}
			}
		}
    }

    /**
     * The header goes into the Apache request only while a tracked call with a call site is on top
     * of the stack.
     */
    public void setRemoteTraceValue(ApacheHttpHooks httpHooks, Object headers) {
		if(headers != null) {
    		boolean isRemoteTracking = isRemoteTracking();
	    	BoundedList<Object> stack = currentState().stack;

	    	if(isRemoteTracking && !stack.isEmpty()) {
	    		Object state = stack.peek();
	    		
	    		if(state instanceof HttpRequestProbe.RequestState) {
	    			if(((HttpRequestProbe.RequestState)state).callSite != null) {
	    				httpHooks.setHeader(headers, remoteKey, ((HttpRequestProbe.RequestState)state).callSite.getRemoteStringInAgent());
	    			}
	    		}
	    	}
		}
    }
    
    /**
     * Parks the current call site under the call object for a later finishCall on another thread;
     * a null call site is stored as is.
     */
    public void storeRemoteResponse(Object call) {
    	boolean isRemoteTracking = isRemoteTracking();
    	BoundedList<Object> stack = currentState().stack;

    	if(isRemoteTracking && !stack.isEmpty()) {
    		Object state = stack.peek();
    		
    		if(state instanceof HttpRequestProbe.RequestState) {
    			callSites.put(call, ((HttpRequestProbe.RequestState)state).callSite);
    		}
    	}
    }
    
    public void finishCallNoExtractor(Object call) {
		finishCall(call, null);
    }
    
    public void completeFiberRun() {
    	recordAndExit();
    }
    
    public void exitCallWithExtractor(ValueExtractor extractor, Object call) {
		finishCall(call, extractor);
    }
    
    public void completeInterception() {
    	recordAndExit();
    }

	/**
	 * Looks up a parked call site only when this thread's stack is empty, meaning the call
	 * finishes outside any tracked call. With no extractor, the key is the Fiber's packet read by
	 * PacketAccessor. An entry is always pushed so the matching complete hook can pop it.
	 */
	private void finishCall(Object call, ValueExtractor extractor) {
		HttpRequestProbe.RequestState requestState = new HttpRequestProbe.RequestState();
    	
    	boolean isRemoteTracking = isRemoteTracking();
    	BoundedList<Object> stack = currentState().stack;
    	
    	if(call != null && isRemoteTracking && stack.isEmpty()) {
    		Object object;
    		
    		if(extractor == null) {
    			object = PacketAccessor.INSTANCE.extractPacket(call);
    		} else {
    			object = extractor.extractValue(call);
    		}
    		
    		if(object != null) {
    			requestState.callSite = callSites.remove(object);
    			requestState.hasRemoteSite = true;
    		}
    	}
    	
    	stack.push(requestState);
	}
	
	private ProbeState currentState() {
		return threadState.get();
	}
	
	private String qualifiedMethodName(Method method) {
		return method.getDeclaringClass().getName() + "." + method.getName();
	}

	/**
	 * interceptionId stays 0 when beginInterception entered nothing.
	 */
	private static class CallRecord {
		public long interceptionId;
	}
	
	private static class WebServicePayload extends BasePayloadInfo {
		public WebServicePayload(ProbeContext2 context, String seiMethodName) {
			super(context, seiMethodName);
			
			// Timing and id are filled after the base constructor, so they refer to the moment the
			// call is entered.
			ProbeHandler.fillTimingAndId(context, this);
		}

        @Override
        public int getType() {
            return -33;
        }
	}

	/**
	 * The stack is the attribute list of HttpRequestProbe's thread state, so entries from both
	 * probes interleave on one stack; this is why every reader checks the entry type before using
	 * it.
	 */
	static class ProbeState extends InterceptorProbeBase.ManagerHolder {
		private final BoundedList<Object> stack = HttpRequestProbe.getThreadState().getAttributes();
		public Object target;
		public Class targetClass;

		public ProbeState(InterceptorProbeBase probe) {
			super(probe);
		}
	}
	
	/**
	 * Reads server request headers reflectively. INSTANCE is never null: if the concrete accessor
	 * cannot be loaded or created, a stub returning null is used instead.
	 */
	public static abstract class HeaderAccessor {
		public static final HeaderAccessor INSTANCE;
		
		static {
			Class headerAccessorClass;
			HeaderAccessor instance;
			
			// on newer runtimes the accessor is loaded from the agent jar through the platform loader
			if(JavaVersion.isJava9OrLater()) {
				headerAccessorClass = ClassLoading.loadClassFromJar(HttpExchangeHeaderAccessor.class.getName(), Agent.getAgentPath(), ClassLoading.getPlatformLoader());
			} else {
				headerAccessorClass = HttpExchangeHeaderAccessor.class;
			}
			
			if(headerAccessorClass == null) {
				instance = null;
			} else {
				try {
					// A creation failure is reported and then replaced by the stub below, instead
					// of failing class initialization.
					instance = (HeaderAccessor)headerAccessorClass.newInstance();
				} catch(Throwable t) {
					ProbeHandler.handleThrowable(t);
					instance = null;
				}
			}
			
			if(instance == null) {
				instance = new HeaderAccessor() {
					@Override
					public Object extractPacket(Object headers) {
						return null;
					}
				};
			}
			
			INSTANCE = instance;
		}
		
		public abstract Object extractPacket(Object message);

		/**
		 * Looks up HttpExchange.getRequestHeaders once. If the lookup or a call fails,
		 * extractPacket returns null, which beginInterception treats as no headers.
		 */
		public static class HttpExchangeHeaderAccessor extends HeaderAccessor {
			private static final Method getRequestHeadersMethod;
			
			static {
				Method method;
				
				try {
					Class httpExchangeClass = Class.forName("com.sun.net.httpserver.HttpExchange");
					method = ReflectionUtil.findMethod(httpExchangeClass, "getRequestHeaders", new Class[0]).value;
				} catch(Throwable t) {
					method = null;
				}
				
				getRequestHeadersMethod = method;
			}
			
			@Override
			public Object extractPacket(Object message) {
				 if(getRequestHeadersMethod != null) {
					 try {
						 return getRequestHeadersMethod.invoke(message, ReflectionUtil.NO_ARGS);
					 } catch(Throwable t) {
					 }
				 }
				 
				 return null;
			}
		}
	}
	
	/**
	 * Same loading and fallback scheme as HeaderAccessor, used by finishCall to turn a Fiber into
	 * its packet.
	 */
	public static abstract class PacketAccessor {
		public static final PacketAccessor INSTANCE;
		
		static {
			Class packetAccessorClass;
			PacketAccessor instance;
			
			// on newer runtimes the accessor is loaded from the agent jar through the platform loader
			if(JavaVersion.isJava9OrLater()) {
				packetAccessorClass = ClassLoading.loadClassFromJar(FiberPacketAccessor.class.getName(), Agent.getAgentPath(), ClassLoading.getPlatformLoader());
			} else {
				packetAccessorClass = FiberPacketAccessor.class;
			}
			
			if(packetAccessorClass == null) {
				instance = null;
			} else {
				try {
					instance = (PacketAccessor)packetAccessorClass.newInstance();
				} catch(Throwable t) {
					ProbeHandler.handleThrowable(t);
					instance = null;
				}
			}
			
			if(instance == null) {
				instance = new PacketAccessor() {
					@Override
					public Object extractPacket(Object dispatch) {
						return null;
					}
				};
			}
			
			INSTANCE = instance;
		}
		
		public abstract Object extractPacket(Object dispatch);

		/**
		 * Looks up the non-public Fiber.getPacket of the JDK-bundled runtime once; any lookup or
		 * call failure yields null.
		 */
		public static class FiberPacketAccessor extends PacketAccessor {
			private static final Method getPacketMethod;
			
			static {
				Method method;
				
				try {
					Class fiberClass = Class.forName("com.sun.xml.internal.ws.api.pipe.Fiber");
					method = ReflectionUtil.findDeclaredMethod(fiberClass, "getPacket", new Class[0]).value;
				} catch(Throwable t) {
					method = null;
				}
				
				getPacketMethod = method;
			}
			
			@Override
			public Object extractPacket(Object dispatch) {
				if(getPacketMethod != null) {
					try {
						return getPacketMethod.invoke(dispatch, ReflectionUtil.NO_ARGS);
					} catch(Throwable t) {
					}
				}
				
				return null;
			}
		}
	}
	
	/**
	 * Implemented elsewhere. enterAxisCall passes the result of getMessageContext into
	 * getOperationQName and getEndpointAddress; exitAxisCall maps a non-blocking worker to its
	 * operation client.
	 */
	public static interface AxisCallAccessor {
		public Object getMessageContext(Object operationClient);
		public Object getOperationQName(Object messageContext);
		public Object getEndpointAddress(Object messageContext);
		public Object getAxisOperationClient(Object nonBlockingWorker);
	}
	
	/**
	 * Applied to the invocation target to get the callee name stored for a dispatch or port.
	 */
	public static interface Extractor {
		public Object extract(Object dispatch);
	}
	
	/**
	 * Gives finishCall the key under which storeRemoteResponse parked a call site.
	 */
	public static interface ValueExtractor {
		public Object extractValue(Object call);
	}
	
	/**
	 * setRemoteTraceHeader passes the dispatch object as the headers argument.
	 */
	public static interface HeaderSetter {
		public void setHeader(Object headers, String tracking_key, String encodedSite);
	}
}
