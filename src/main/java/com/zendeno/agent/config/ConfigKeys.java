/*
 * Holds the element and attribute names of the XML session configuration, together with static
 * helpers that read it. getChildElement finds a direct child by name and backs
 * getCompiledClassName, which returns a child's compiledClassName only when that child is enabled.
 * probeIdToClassName turns a numeric builtin probe id into a builtin.* class name, and createProbe
 * turns such a name into the matching ProbeConfiguration object, so the two are used in sequence
 * to go from an id to a configuration. The class is abstract and has only static members, so it is
 * not instantiated.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.probe.apache.http.HttpClientConfig;
import com.zendeno.agent.probe.hibernate.JpaConfiguration;
import com.zendeno.agent.probe.grpc.GrpcProbeConfig;
import com.zendeno.agent.probe.grpc.RmiProbeSettings;
import com.zendeno.agent.probe.servlet.RequestResolverConfig;
import com.zendeno.agent.probe.mongo.async.PrimitiveDataOptions;
import com.zendeno.agent.probe.jdbc.FileFilterProbe;
import com.zendeno.agent.probe.jdbc.FilteredRecordProbe;
import com.zendeno.agent.probe.jdbc.JmsProbeConfig;
import com.zendeno.agent.probe.jdbc.SqlProbeConfig;
import com.zendeno.agent.probe.embedded.SplittingConfig;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.controller.FilterConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class ConfigKeys 
{
	/**
	 * Element names in the session file: the root holds a sessions element whose children carry an
	 * id attribute, and a session may hold compiledScripts and triggers children, as SessionLoader
	 * reads them.
	 */
	public static final String sessions = "sessions";
	public static final String session = "session";
	public static final String compiledScripts = "compiledScripts";
	public static final String triggers = "triggers";

	// trigger 
	public static final String file = "file"; 
	public static final String stderr = "stderr";
	public static final String stdout = "stdout";
	public static final String logTarget = "logTarget";
	public static final String logFile = "logFile";
	/**
	 * compiledClassName and enabled are the two attributes getCompiledClassName reads from a child
	 * element.
	 */
	public static final String compiledClassName = "compiledClassName";
	public static final String enabled = "enabled";
	public static final String actions = "actions";
	public static final String useGroupId = "useGroupId";
	public static final String groupId = "groupId";
	public static final String cpuThreshold = "cpuThreshold";
	public static final String heapThreshold = "heapThreshold";
	public static final String methodInvocation = "methodInvocation";
	public static final String ignoreRecursiveCalls = "ignoreRecursiveCalls";
	public static final String methods = "methods";
	public static final String method = "method";
	public static final String oom = "oom";
	public static final String jvmStart = "jvmStart";
	public static final String jvmStop = "jvmStop";
	public static final String threshold = "threshold";
	public static final String minimumTime = "minimumTime";
	public static final String minimumTimeUnit = "minimumTimeUnit";
	public static final String useBelowTime = "useBelowTime";
	public static final String minimumBelowTime = "minimumBelowTime";
	public static final String minimumBelowTimeUnit = "minimumBelowTimeUnit";
	public static final String inhibitDuplicateTime = "inhibitDuplicateTime";
	public static final String inhibitDuplicateTimeUnit = "inhibitDuplicateTimeUnit";
	public static final String timer = "timer";
	public static final String offsetTime = "offsetTime";
	public static final String offsetTimeUnit = "offsetTimeUnit";
	public static final String intervalTime = "intervalTime";
	public static final String intervalTimeUnit = "intervalTimeUnit";
	public static final String type = "type";
	public static final String name = "name";
	public static final String count = "count";
	public static final String limited = "limited";
	public static final String unlimited = "unlimited";
	/**
	 * The time unit constants hold single letters, so a unit written as h, m or s compares equal
	 * to hours, minutes or seconds.
	 */
	public static final String hours = "h";
	public static final String minutes = "m";
	public static final String seconds = "s";
	/**
	 * Read by MethodIdentifier, which takes these three attributes from a method element and uses
	 * an empty string for any that is missing.
	 */
	public static final String className = "className";
	public static final String methodName = "methodName";
	public static final String signature = "signature";

	// trigger actions
	public static final String addBookmark = "addBookmark";
	public static final String description = "description";
	public static final String useCustomColor = "useCustomColor";
	public static final String customColor = "customColor";
	public static final String dashed = "dashed";
	/**
	 * dashedStyle holds the same value as dashed, so comparing attribute values cannot tell these
	 * two keys apart.
	 */
	public static final String dashedStyle = "dashed";
	public static final String solid = "solid";
	public static final String none = "none";
	public static final String hprofHeapdump = "hprofHeapdump";
	public static final String overrideThreadStatus = "overrideThreadStatus";
	public static final String threadStatus = "threadStatus";
	public static final String printMessage = "printMessage";
	public static final String message = "message";
	public static final String runScript = "runScript";
	public static final String script = "script";
	public static final String printMethodInvocation = "printMethodInvocation";
	public static final String printStackTrace = "printStackTrace";
	public static final String runInterceptorScript = "runInterceptorScript";
	public static final String enterScript = "enterScript";
	public static final String exitScript = "exitScript";
	public static final String exceptionScript = "exceptionScript";
	public static final String startRecording = "startRecording";
	public static final String resetData = "resetData";
	public static final String stopRecording = "stopRecording";
	public static final String telemetryKey = "telemetry";
	public static final String thread = "thread";
	public static final String allocation = "allocation";
	public static final String cpu = "cpu";
	public static final String complexity = "complexity";
	public static final String monitors = "monitors";
	public static final String saveSnapshot = "saveSnapshot";
	/**
	 * Same value as file above; both name the same attribute.
	 */
	public static final String fileOption = "file";
	public static final String number = "number";
	public static final String runGc = "runGc";
	public static final String monitorDump = "monitorDump";
	public static final String sleep = "sleep";
	public static final String time = "time";
	public static final String timeUnit = "timeUnit";
	public static final String triggerHeapdump = "triggerHeapdump";

	public static final String fullGc = "fullGc";
	public static final String retainSoftReferences = "retainSoftReferences";
	public static final String retainWeakReferences = "retainWeakReferences";
	public static final String retainPhantomReferences = "retainPhantomReferences";
	public static final String retainFinalizerReferences = "retainFinalizerReferences";
	public static final String onlyRecordedObjects = "onlyRecordedObjects";
	public static final String recordPrimitiveData = "recordPrimitiveData";
	public static final String primitiveData = "primitiveData";
	public static final String calculateRetainedSizes = "calculateRetainedSizes";
	public static final String triggerThreadDump = "triggerThreadDump";
	public static final String markHeap = "markHeap";
	public static final String waitForFinish = "waitForFinish";
	public static final String descriptionType = "descriptionType";
	public static final String manualDescription = "manualDescription";
	public static final String startCallTracer = "startCallTracer";
	public static final String cap = "cap";
	public static final String recordFiltered = "recordFiltered";
	public static final String stopCallTracer = "stopCallTracer";
	public static final String startMonitorRecording = "startMonitorRecording";
	public static final String blockingThreshold = "blockingThreshold";
	public static final String waitingThreshold = "waitingThreshold";
	public static final String stopMonitorRecording = "stopMonitorRecording";
	public static final String startProbeRecording = "startProbeRecording";
	public static final String events = "events";
	public static final String annotatePayloads = "annotatePayloads";
	public static final String recordSpecial = "recordSpecial";
	public static final String stopProbeRecording = "stopProbeRecording";
	public static final String probes = "probes";
	public static final String probe = "probe";
	/**
	 * A child of the session element; SessionLoader passes its children to XmlProbeLoader only
	 * when the element is present.
	 */
	public static final String scriptProbes = "scriptProbes";
	public static final String scriptProbe = "scriptProbe";
	public static final String action = "action";

	public static final String payloadCap = "payloadCap";
	public static final String perThreadEventCap = "perThreadEventCap";
	public static final String descriptorCap = "descriptorCap";
	public static final String hotspotPayloadCap = "hotspotPayloadCap";
	
	public static final String retainStackForHotspotConsolidation = "retainStackForHotspotConsolidation";
	public static final String java = "java";

	public static final String startProbeTracking = "startProbeTracking";
	public static final String stopProbeTracking = "stopProbeTracking";
	
	/**
	 * telemetryDescription equals description and telemetryElement equals telemetryKey, so
	 * telemetry elements reuse the names of the trigger action keys.
	 */
	public static final String telemetryDescription = "description";
	public static final String value = "value";
	public static final String objectType = "objectType";
	public static final String valueType = "valueType";
	/**
	 * SettingKeys refers to this constant and to complexityMethods instead of repeating the
	 * strings.
	 */
	public static final String customTelemetries = "customTelemetries";
	public static final String telemetryElement = "telemetry";
	public static final String mbeanLine = "mbeanLine";
	public static final String scriptLine = "scriptLine";
	public static final String unit = "unit";
	public static final String scale = "scale";
	public static final String groupAveraged = "groupAveraged";
	public static final String stacked = "stacked";
	public static final String beanName = "beanName";
	public static final String attributePath = "attributePath";

	public static final String entry = "entry";
	/**
	 * Session children handed to SplitDispatcher and ComplexityTracker; when absent, those
	 * configure calls receive null.
	 */
	public static final String splitMethods = "splitMethods";
	public static final String complexityMethods = "complexityMethods";
	public static final String annotateCustomPayloads = "annotateCustomPayloads";
	public static final String enableTriggersOnStartup = "enableTriggersOnStartup";
	
	/**
	 * Passed as the default of the enabled attribute, so a child without that attribute counts as
	 * enabled.
	 */
	public static final boolean alwaysTrue = true;
	
	/**
	 * Scans only the direct children of parent in document order and returns the first whose name
	 * equals key, or null when none does; deeper descendants are not searched. With children
	 * trigger, session, session, the lookup for session returns the first session element.
	 */
	public static XMLElement getChildElement(XMLElement parent, String key) throws IOException
	{
		XMLElement result = null;
		Vector children = parent.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			XMLElement child = (XMLElement) children.get(i);
			if (child.getName().equals(key))
			{
				result = child;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the negative builtin ids listed in the switch to their builtin.* class names; any other
	 * id, including zero and every positive value, reaches the throw. For example, -21 returns
	 * builtin.HttpClientProbe, which createProbe then turns into an HttpClientConfig.
	 */
	public static String probeIdToClassName(int id)
	{
		switch (id)
		{
			case -1:
				return "builtin.JdbcProbe";
			case -2:
				return "builtin.JmsProbe";
			case -3:
				return "builtin.JndiProbe";
			case -5:
				return "builtin.ClassLoaderProbe";
			case -4:
				return "builtin.HttpServerProbe";
			case -13:
				return "builtin.PojoProbe";
			case -9:
				return "builtin.TrackingInterceptor";
			case -12:
				return "builtin.ProcessProbe";
			case -11:
				return "builtin.SocketProbe";
			case -14:
				return "builtin.PersistenceProbe";
			case -19:
				return "builtin.ExceptionProbe";
			case -21:
				return "builtin.HttpClientProbe";
			case -10:
				return "builtin.FileProbe";
			case -32:
				return "builtin.RmiProbe";
			case -40:
				return "builtin.EmbeddedProbe";
			case -36:
				return "builtin.CassandraProbe";
			case -41:
				return "builtin.AllCustom";
			case -37:
				return "builtin.HbaseProbe";
			case -35:
				return "builtin.MongoDbProbe";
			case -33:
				return "builtin.WsProbe";
			case -46:
				return "builtin.GCProbe";
			case -47:
				return "builtin.GrpcProbe";
		}
		// builtin.ServletProbe has no id, createProbe handles it like builtin.HttpServerProbe
		
		throw new RuntimeException("probe id " + id +  " is unknown.");
	}
	
	/**
	 * Compares the name against a fixed list and returns a new configuration object on a match.
	 * Names without a configuration class, such as builtin.JndiProbe or builtin.SocketProbe, and
	 * unknown names give null. builtin.HttpServerProbe and builtin.ServletProbe both yield a
	 * RequestResolverConfig. A null className throws NullPointerException at the first equals
	 * call.
	 */
	public static ProbeConfiguration createProbe(String className)
	{
		ProbeConfiguration probe = null;
		if (className.equals("builtin.HttpServerProbe") || className.equals("builtin.ServletProbe"))
			probe = new RequestResolverConfig();
		else if (className.equals("builtin.HttpClientProbe"))
			probe = new HttpClientConfig();
		else if (className.equals("builtin.JdbcProbe"))
			probe = new SqlProbeConfig();
		else if (className.equals("builtin.PersistenceProbe"))
			probe = new JpaConfiguration();
		else if (className.equals("builtin.MongoDbProbe"))
			probe = new PrimitiveDataOptions();
		else if (className.equals("builtin.JmsProbe"))
			probe = new JmsProbeConfig();
		else if (className.equals("builtin.FileProbe"))
			probe = new FileFilterProbe();
		else if (className.equals("builtin.RmiProbe"))
			probe = new RmiProbeSettings();
		else if (className.equals("builtin.GrpcProbe"))
			probe = new GrpcProbeConfig();
		else if (className.equals("builtin.TrackingInterceptor"))
			probe = new FilterConfig();
		else if (className.equals("builtin.EmbeddedProbe"))
			probe = new SplittingConfig();
		else if (className.equals("builtin.ExceptionProbe"))
			probe = new FilteredRecordProbe();
		
		return probe;
	}
	
	/**
	 * Returns the empty string unless the named child exists and its enabled attribute is true or
	 * absent; an enabled child without a compiledClassName attribute also gives the empty string.
	 * An IOException from the lookup is printed and the empty string is returned, so these cases
	 * never give null.
	 */
	public static String getCompiledClassName(XMLElement parent, String key)
	{
		String className = "";
		try 
		{
			XMLElement child = ConfigKeys.getChildElement(parent, key);
			if (child != null && child.getBooleanAttribute(ConfigKeys.enabled, ConfigKeys.alwaysTrue))
				className = child.getStringAttribute(ConfigKeys.compiledClassName, "");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return className;
	}
	
	/**
	 * Registers f for deletion when the JVM exits and swallows any Throwable, such as the
	 * SecurityException deleteOnExit may throw, so a failure leaves the file in place without
	 * reaching the caller.
	 */
	public static void deleteOnExitSafely(File f)
	{
		try
		{
			f.deleteOnExit();
		}
		catch(Throwable excp)
		{			
		}
	}
}
