/*
 * Creates the built-in probes, wraps them in ProbeContext2 contexts and InterceptionRelay relays,
 * and registers their interception definitions. initialize builds both lists, hands the contexts
 * to the Java collector and then registers every interceptor. Static counters hand out ids: probe
 * ids start at 1000, and payload ids and script names start at 1. reset releases the probe ids and
 * restarts the probe and script counters, but not the payload counter. probeTable maps metadata
 * ids to interceptors for getProbeById and is replaced as a whole by registerInterceptions.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionRegistry;
import com.zendeno.agent.probe.jdbc.ClassLoadProbe;
import com.zendeno.agent.probe.jdbc.ExceptionInterceptor;
import com.zendeno.agent.probe.jdbc.FileOpenProbe;
import com.zendeno.agent.probe.jdbc.FileThroughputProbe;
import com.zendeno.agent.probe.jdbc.HBaseProbe;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.agent.probe.jdbc.JndiProbe;
import com.zendeno.agent.probe.jdbc.ProcessProbe;
import com.zendeno.agent.probe.jdbc.SocketInterceptor;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.grpc.RmiProbe;
import com.zendeno.agent.probe.hibernate.EclipseLinkProbe;
import com.zendeno.agent.probe.hibernate.HibernateActionProbe;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.hibernate.MockEntityManagerProbe;
import com.zendeno.agent.probe.hibernate.OpenJpaProbe;
import com.zendeno.agent.probe.apache.http.HttpClientProbe;
import com.zendeno.agent.probe.mongo.async.MongoAsyncProbe;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.servlet.WebServiceProbe;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.InterceptionRelay;
import com.zendeno.agent.probe.context.Interceptor;
import com.zendeno.agent.probe.context.InterceptorBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.controller.ThreadProbe;
import com.zendeno.agent.probe.controller.ControllerProbe;
import com.zendeno.agent.probe.controller.JndiInterceptor;
import com.zendeno.agent.probe.controller.MBeanProbe;
import com.zendeno.agent.probe.controller.NewThreadProbe;
import com.zendeno.agent.probe.controller.RemoteProbe;
import com.zendeno.agent.probe.controller.ThreadTrackingProbe;
import com.zendeno.agent.probe.embedded.PayloadProbe;
import com.zendeno.agent.probe.extension.ExtensionProbes;
import com.zendeno.agent.probe.scripting.XmlProbeLoader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProbeManager
{
  private static final String PROBE_PROVIDER_PROPERTY = "zendeno.probeProvider";
  private static final int BUILTIN_ID_BASE = 1000;
  private static final int SCRIPT_ID_START = 1;
  /**
   * allocateProbeId hands out this value and increments it; reset releases the flag of every id
   * from 1000 up to this value, then sets it back to 1000.
   */
  public static int nextProbeId = 1000;
  private static int scriptCounter = 1;
  /**
   * Never reset, so payload ids stay distinct across resets; it serves custom probes and script
   * probes that carry payloads.
   */
  private static int payloadCounter = 1;

  public static DescriptorCollector<InterceptorBase> probeTable = new HashKeyValueMap();

  public static void initialize(boolean checkMode)
  {
    ArrayList<ProbeContext2> contexts = new ArrayList();
    // Fills contexts as a side effect and returns the larger interceptor list, which also contains
    // every context.
    List interceptors = buildProbeList(contexts, checkMode);

    // The contexts reach the collector before registerInterceptions registers the interception
    // definitions.
    ProbeHandler.getJavaCollector().initProbes(contexts);

    registerInterceptions(interceptors);
  }

  /**
   * Probes with several users are created first. jpaProbe feeds the JDBC probe and all five
   * persistence relays, and httpClientProbe feeds the web-service probe and three relays.
   * rmiProbe, grpcProbe, webServiceProbe, servletProbe, remoteProbe, callTrackingProbe and
   * newThreadProbe are each passed to ThreadTrackingProbe.install and also placed in their own
   * context or relay.
   */
  public static List<InterceptorBase> buildProbeList(List<ProbeContext2> contexts, boolean checkMode) {
    JpaProbe jpaProbe = new JpaProbe(true);
    RmiProbe rmiProbe = new RmiProbe();
    GrpcProbe grpcProbe = new GrpcProbe();
    HttpClientProbe httpClientProbe = new HttpClientProbe();
    WebServiceProbe webServiceProbe = new WebServiceProbe(true, httpClientProbe);
    ServletProbe servletProbe = new ServletProbe();
    RemoteProbe remoteProbe = new RemoteProbe();
    ThreadProbe callTrackingProbe = new ThreadProbe();
    NewThreadProbe newThreadProbe = new NewThreadProbe();

    // These three contexts are kept in variables because relays added later attach to them.
    ProbeContext2 persistenceContext = new ProbeContext2("builtin.PersistenceProbe", EventKey.class, jpaProbe, -14);

    ProbeContext2 httpServerContext = new ProbeContext2("builtin.HttpServerProbe", EventKey.class, servletProbe, -4);

    ProbeContext2 httpClientContext = new ProbeContext2("builtin.HttpClientProbe", EventKey.class, httpClientProbe, -21);

    contexts.add(persistenceContext);
    contexts.add(new ProbeContext2("builtin.JdbcProbe", EventKey.class, new JdbcConnectionProbe(jpaProbe, checkMode), -1));

    contexts.add(new ProbeContext2("builtin.JmsProbe", EventKey.class, new JmsProbe(), -2));

    contexts.add(new ProbeContext2("builtin.JndiProbe", EventKey.class, new JndiProbe(), -3));

    contexts.add(httpClientContext);
    contexts.add(httpServerContext);
    contexts.add(new ProbeContext2("builtin.RmiProbe", EventKey.class, rmiProbe, -32));

    contexts.add(new ProbeContext2("builtin.GrpcProbe", EventKey.class, grpcProbe, -47));

    contexts.add(new ProbeContext2("builtin.WsProbe", EventKey.class, webServiceProbe, -33));

    contexts.add(new ProbeContext2("builtin.FileProbe", EventKey.class, new FileOpenProbe(), -10));

    contexts.add(new ProbeContext2("builtin.SocketProbe", EventKey.class, new SocketInterceptor(), -11));

    contexts.add(new ProbeContext2("builtin.ProcessProbe", EventKey.class, new ProcessProbe(), -12));

    contexts.add(new ProbeContext2("builtin.ClassLoaderProbe", EventKey.class, ClassLoadProbe.getInstance(), -5));

    contexts.add(new ProbeContext2("builtin.ExceptionProbe", EventKey.class, new ExceptionInterceptor(), -19));

    contexts.add(new ProbeContext2("builtin.MongoDbProbe", EventKey.class, new MongoAsyncProbe(), -35));

    contexts.add(new ProbeContext2("builtin.CassandraProbe", EventKey.class, new FileThroughputProbe(), -36));

    contexts.add(new ProbeContext2("builtin.HbaseProbe", EventKey.class, new HBaseProbe(), -37));

    // Built from the probes created above, so it must come after them; its tracker gets a separate
    // relay further down.
    ThreadTrackingProbe threadTrackingProbe = ThreadTrackingProbe.install(rmiProbe, grpcProbe, webServiceProbe, httpClientProbe, servletProbe, remoteProbe, callTrackingProbe, newThreadProbe);

    // Only this context and the embedded one pass the extra true argument.
    contexts.add(new ProbeContext2("builtin.TrackingInterceptor", EventKey.class, threadTrackingProbe, -9, true));

    contexts.add(new ProbeContext2("builtin.EmbeddedProbe", EventKey.class, new PayloadProbe(), -40, true));

    // The interceptor list starts as a copy of all contexts so far, then gains relays that are not
    // contexts themselves.
    ArrayList interceptors = new ArrayList(contexts);

    interceptors.add(new InterceptionRelay(threadTrackingProbe.getTracker(), -44));

    interceptors.add(new InterceptionRelay(remoteProbe, -34));
    interceptors.add(new InterceptionRelay(new JndiInterceptor(), -38));
    interceptors.add(new InterceptionRelay(callTrackingProbe, -6));
    interceptors.add(new InterceptionRelay(newThreadProbe, -45));
    interceptors.add(new InterceptionRelay(TriggerManager.INTERCEPTOR, -7));

    interceptors.add(new InterceptionRelay(new MBeanProbe(), -39));
    interceptors.add(new InterceptionRelay(new ControllerProbe(), -42));

    interceptors.add(new InterceptionRelay(XmlProbeLoader.dispatcher, -43));

    // A relay given a context shares it with that context's probe; for example, the three HTTP
    // client relays below all use httpClientContext.
    interceptors.add(new InterceptionRelay(servletProbe.getDelegate(), httpServerContext, -20));

    interceptors.add(new InterceptionRelay(httpClientProbe.getUrlProbe(), httpClientContext, -22));

    interceptors.add(new InterceptionRelay(httpClientProbe.getClientProbe(), httpClientContext, -23));

    interceptors.add(new InterceptionRelay(httpClientProbe.getDelegateProbe(), httpClientContext, -24));

    // Boolean.getBoolean is true only when the system property equals "true", ignoring case; the
    // flag goes to all five persistence relays.
    boolean queryMode = Boolean.getBoolean("zendeno.persistenceQueryMode");
    interceptors.add(new InterceptionRelay(new HibernateActionProbe(jpaProbe, queryMode), persistenceContext, -14));

    interceptors.add(new InterceptionRelay(new HibernateProbe(jpaProbe, queryMode), persistenceContext, -15));

    interceptors.add(new InterceptionRelay(new EclipseLinkProbe(jpaProbe, queryMode), persistenceContext, -16));

    interceptors.add(new InterceptionRelay(new OpenJpaProbe(jpaProbe, queryMode), persistenceContext, -17));

    interceptors.add(new InterceptionRelay(new MockEntityManagerProbe(jpaProbe, queryMode), persistenceContext, -18));

    // Runs before the custom and extension probes are appended, so those are not part of this
    // call.
    InterceptorBase.registerProbes(interceptors, "com.zendeno.agent.callee.");

    registerCustomProbes(contexts, interceptors);

    // Like custom probes, each extension context goes into both lists.
    for (ProbeContext2 extensionContext : ExtensionProbes.createContexts()) {
      contexts.add(extensionContext);

      interceptors.add(extensionContext);
    }

    return interceptors;
  }

  private static void registerCustomProbes(List<ProbeContext2> contexts, List<InterceptorBase> interceptors) {
    // Without this property no custom probes load. With it, the named class is loaded through the
    // system class loader inside doPrivileged, instantiated with its no-arg constructor and asked
    // for its probes.
    String providerClassName = System.getProperty("zendeno.probeProvider");
    try {
      if (providerClassName != null) {
        Probe[] probes = (Probe[])AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Probe[] loadProbes() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            Class providerClass = Class.forName(providerClassName, true, ClassLoader.getSystemClassLoader());

            ProbeProvider provider = (ProbeProvider)providerClass.newInstance();
            return provider.getProbes();
          }

          public Object run() throws Exception {
            return loadProbes();
          }
        });
        Probe[] probeArray = probes;

        int j = probeArray.length; for (int i = 0; i < j; i++) { Probe probe = probeArray[i];
          System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());

          // Each custom probe gets its own payload id and a context named after its class; the
          // probe name is copied from the context's target name after the context is added.
          int k = nextPayloadId();
          ProbeContext2 probeContext = new ProbeContext2(probe.getClass().getName(), EventKey.class, probe, k);

          probeContext.getEventWriter().setCustom(true);
          contexts.add(probeContext);
          interceptors.add(probeContext);
          probeContext.getEventWriter().setProbeName(probeContext.getTargetName());
        }
      }
    }
    catch (Throwable t) {
      // Any failure is printed and swallowed, including a missing class or one that is not a
      // ProbeProvider; probes added before the failure stay in both lists.
      System.err.println("ZendeNo> Error: could not register custom interceptors");
      System.err.println("ZendeNo> " + t);
      t.printStackTrace();
    }
  }

  public static void reset()
  {
    // Script probes are removed before their ids are released, and scriptCounter restarts, so the
    // next nextScriptName call again yields "script.1".
    XmlProbeLoader.dispatcher.reset();
    ProbeHandler.getJavaCollector().removeScriptProbes();

    for (int i = 1000; i < nextProbeId; i++) {
      ProbeIdRegistry.releaseFlag(i);
    }
    nextProbeId = 1000;
    scriptCounter = 1;
  }

  /**
   * Does nothing when the probe has no metadata; the cast requires the metadata to be a
   * MetaDataImpl.
   */
  public static void registerScriptProbe(Probe probe, String name) {
    MetaDataImpl metaData = (MetaDataImpl)probe.getMetaData();
    if (metaData != null)
    {
      // A payload probe draws a fresh payload id; every other script probe gets Integer.MAX_VALUE
      // as its id.
      int i = metaData.isPayload() ? nextPayloadId() : Integer.MAX_VALUE;

      ProbeContext2 probeContext = new ProbeContext2(name, EventKey.class, probe, i);

      probeContext.getEventWriter().setCustom(true);

      ProbeHandler.getJavaCollector().addProbeContext(probeContext);
      probeContext.getEventWriter().setProbeName(probeContext.getTargetName());

      ProbeHandler.updateControlObjectSampler();
    }
  }

  public static int nextPayloadId() {
    return payloadCounter++;
  }

  public static int allocateProbeId() {
    return nextProbeId++;
  }

  /**
   * Yields "script.1", "script.2" and so on; resolveProbeName in FrontendProbeMetaData maps names
   * that start with a digit to the same "script." form.
   */
  public static String nextScriptName() {
    return "script." + scriptCounter++;
  }

  public static Interceptor getProbeById(int id)
  {
    // Finds only interceptors that registerInterceptions has stored.
    return probeTable.get(id);
  }

  public static void registerInterceptions(Collection<InterceptorBase> interceptors) {
    // The new table starts from the current probeTable and is assigned back only after every
    // interceptor has been added.
    DescriptorCollector table = new HashKeyValueMap(probeTable);
    ArrayList allDefinitions = new ArrayList();

    for (InterceptorBase interceptor : interceptors) {
      table.put(interceptor.getMetaDataId(), interceptor);

      InterceptionDefinition[] definitions = interceptor.getInterceptionMethods2();

      if (definitions != null) {
        for (InterceptionDefinition definition : definitions) {
          // Inverted definitions are skipped, so they are neither completed nor registered.
          if (!definition.isInverted()) {
            // A missing target defaults to the interceptor's callee class under the
            // "com.zendeno.agent.callee." prefix, converted from dotted to slash form; a missing
            // signature becomes "*".
            if (definition.getTargetClassName() == null) {
              definition.setTargetClassName(interceptor.getCalleeClassName("com.zendeno.agent.callee.").replace('.', '/'));
            }

            definition.setInterceptorId(interceptor.getMetaDataId());

            if (definition.getMethodSignature() == null) {
              definition.setMethodSignature("*");
            }

            allDefinitions.add(definition);
          }
        }
      }
    }
    probeTable = table;

    // All definitions collected from every interceptor are registered in one call, after
    // probeTable has been replaced.
    InterceptionRegistry.registerInterceptions((InterceptionDefinition[])allDefinitions.toArray(new InterceptionDefinition[0]));
  }
}
