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
  public static int nextProbeId = 1000;
  private static int scriptCounter = 1;
  private static int payloadCounter = 1;

  public static DescriptorCollector<InterceptorBase> probeTable = new HashKeyValueMap();

  public static void initialize(boolean paramBoolean)
  {
    ArrayList<ProbeContext2> localArrayList = new ArrayList();
    List localList = buildProbeList(localArrayList, paramBoolean);

    ProbeHandler.getJavaCollector().initProbes(localArrayList);

    registerInterceptions(localList);
  }

  public static List<InterceptorBase> buildProbeList(List<ProbeContext2> paramList, boolean paramBoolean) {
    JpaProbe localJpaProbe = new JpaProbe(true);
    RmiProbe localRmiProbe = new RmiProbe();
    GrpcProbe localGrpcProbe = new GrpcProbe();
    HttpClientProbe localHttpClientProbe = new HttpClientProbe();
    WebServiceProbe localWebServiceProbe = new WebServiceProbe(true, localHttpClientProbe);
    ServletProbe localServletProbe = new ServletProbe();
    RemoteProbe localRemoteProbe = new RemoteProbe();
    ThreadProbe localCallTrackingProbe = new ThreadProbe();
    NewThreadProbe localNewThreadProbe = new NewThreadProbe();

    ProbeContext2 localProbeContext1 = new ProbeContext2("builtin.PersistenceProbe", EventKey.class, localJpaProbe, -14);

    ProbeContext2 localProbeContext2 = new ProbeContext2("builtin.HttpServerProbe", EventKey.class, localServletProbe, -4);

    ProbeContext2 localProbeContext3 = new ProbeContext2("builtin.HttpClientProbe", EventKey.class, localHttpClientProbe, -21);

    paramList.add(localProbeContext1);
    paramList.add(new ProbeContext2("builtin.JdbcProbe", EventKey.class, new JdbcConnectionProbe(localJpaProbe, paramBoolean), -1));

    paramList.add(new ProbeContext2("builtin.JmsProbe", EventKey.class, new JmsProbe(), -2));

    paramList.add(new ProbeContext2("builtin.JndiProbe", EventKey.class, new JndiProbe(), -3));

    paramList.add(localProbeContext3);
    paramList.add(localProbeContext2);
    paramList.add(new ProbeContext2("builtin.RmiProbe", EventKey.class, localRmiProbe, -32));

    paramList.add(new ProbeContext2("builtin.GrpcProbe", EventKey.class, localGrpcProbe, -47));

    paramList.add(new ProbeContext2("builtin.WsProbe", EventKey.class, localWebServiceProbe, -33));

    paramList.add(new ProbeContext2("builtin.FileProbe", EventKey.class, new FileOpenProbe(), -10));

    paramList.add(new ProbeContext2("builtin.SocketProbe", EventKey.class, new SocketInterceptor(), -11));

    paramList.add(new ProbeContext2("builtin.ProcessProbe", EventKey.class, new ProcessProbe(), -12));

    paramList.add(new ProbeContext2("builtin.ClassLoaderProbe", EventKey.class, ClassLoadProbe.getInstance(), -5));

    paramList.add(new ProbeContext2("builtin.ExceptionProbe", EventKey.class, new ExceptionInterceptor(), -19));

    paramList.add(new ProbeContext2("builtin.MongoDbProbe", EventKey.class, new MongoAsyncProbe(), -35));

    paramList.add(new ProbeContext2("builtin.CassandraProbe", EventKey.class, new FileThroughputProbe(), -36));

    paramList.add(new ProbeContext2("builtin.HbaseProbe", EventKey.class, new HBaseProbe(), -37));

    ThreadTrackingProbe localThreadTrackingProbe = ThreadTrackingProbe.install(localRmiProbe, localGrpcProbe, localWebServiceProbe, localHttpClientProbe, localServletProbe, localRemoteProbe, localCallTrackingProbe, localNewThreadProbe);

    paramList.add(new ProbeContext2("builtin.TrackingInterceptor", EventKey.class, localThreadTrackingProbe, -9, true));

    paramList.add(new ProbeContext2("builtin.EmbeddedProbe", EventKey.class, new PayloadProbe(), -40, true));

    ArrayList localArrayList = new ArrayList(paramList);

    localArrayList.add(new InterceptionRelay(localThreadTrackingProbe.getTracker(), -44));

    localArrayList.add(new InterceptionRelay(localRemoteProbe, -34));
    localArrayList.add(new InterceptionRelay(new JndiInterceptor(), -38));
    localArrayList.add(new InterceptionRelay(localCallTrackingProbe, -6));
    localArrayList.add(new InterceptionRelay(localNewThreadProbe, -45));
    localArrayList.add(new InterceptionRelay(TriggerManager.INTERCEPTOR, -7));

    localArrayList.add(new InterceptionRelay(new MBeanProbe(), -39));
    localArrayList.add(new InterceptionRelay(new ControllerProbe(), -42));

    localArrayList.add(new InterceptionRelay(XmlProbeLoader.dispatcher, -43));

    localArrayList.add(new InterceptionRelay(localServletProbe.getDelegate(), localProbeContext2, -20));

    localArrayList.add(new InterceptionRelay(localHttpClientProbe.getUrlProbe(), localProbeContext3, -22));

    localArrayList.add(new InterceptionRelay(localHttpClientProbe.getClientProbe(), localProbeContext3, -23));

    localArrayList.add(new InterceptionRelay(localHttpClientProbe.getDelegateProbe(), localProbeContext3, -24));

    boolean bool = Boolean.getBoolean("zendeno.persistenceQueryMode");
    localArrayList.add(new InterceptionRelay(new HibernateActionProbe(localJpaProbe, bool), localProbeContext1, -14));

    localArrayList.add(new InterceptionRelay(new HibernateProbe(localJpaProbe, bool), localProbeContext1, -15));

    localArrayList.add(new InterceptionRelay(new EclipseLinkProbe(localJpaProbe, bool), localProbeContext1, -16));

    localArrayList.add(new InterceptionRelay(new OpenJpaProbe(localJpaProbe, bool), localProbeContext1, -17));

    localArrayList.add(new InterceptionRelay(new MockEntityManagerProbe(localJpaProbe, bool), localProbeContext1, -18));

    InterceptorBase.registerProbes(localArrayList, "com.zendeno.agent.callee.");

    registerCustomProbes(paramList, localArrayList);

    for (ProbeContext2 localProbeContext4 : ExtensionProbes.createContexts()) {
      paramList.add(localProbeContext4);

      localArrayList.add(localProbeContext4);
    }

    return localArrayList;
  }

  private static void registerCustomProbes(List<ProbeContext2> paramList, List<InterceptorBase> paramList1) {
    String str = System.getProperty("zendeno.probeProvider");
    try {
      if (str != null) {
        Probe[] arrayOfProbe = (Probe[])AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Probe[] loadProbes() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            Class localClass = Class.forName(str, true, ClassLoader.getSystemClassLoader());

            ProbeProvider localProbeProvider = (ProbeProvider)localClass.newInstance();
            return localProbeProvider.getProbes();
          }

          public Object run() throws Exception {
            return loadProbes();
          }
        });
        Probe[] arrayOfProbe1 = arrayOfProbe;

        int j = arrayOfProbe1.length; for (int i = 0; i < j; i++) { Probe localProbe = arrayOfProbe1[i];
          System.err.println("ZendeNo> Registering probe " + localProbe.getClass().getName());

          int k = nextPayloadId();
          ProbeContext2 localProbeContext = new ProbeContext2(localProbe.getClass().getName(), EventKey.class, localProbe, k);

          localProbeContext.getEventWriter().setCustom(true);
          paramList.add(localProbeContext);
          paramList1.add(localProbeContext);
          localProbeContext.getEventWriter().setProbeName(localProbeContext.getTargetName());
        }
      }
    }
    catch (Throwable localThrowable) {
      System.err.println("ZendeNo> Error: could not register custom interceptors");
      System.err.println("ZendeNo> " + localThrowable);
      localThrowable.printStackTrace();
    }
  }

  public static void reset()
  {
    XmlProbeLoader.dispatcher.reset();
    ProbeHandler.getJavaCollector().removeScriptProbes();

    for (int i = 1000; i < nextProbeId; i++) {
      ProbeIdRegistry.releaseFlag(i);
    }
    nextProbeId = 1000;
    scriptCounter = 1;
  }

  public static void registerScriptProbe(Probe paramProbe, String paramString) {
    MetaDataImpl localMetaDataImpl = (MetaDataImpl)paramProbe.getMetaData();
    if (localMetaDataImpl != null)
    {
      int i = localMetaDataImpl.isPayload() ? nextPayloadId() : Integer.MAX_VALUE;

      ProbeContext2 localProbeContext = new ProbeContext2(paramString, EventKey.class, paramProbe, i);

      localProbeContext.getEventWriter().setCustom(true);

      ProbeHandler.getJavaCollector().addProbeContext(localProbeContext);
      localProbeContext.getEventWriter().setProbeName(localProbeContext.getTargetName());

      ProbeHandler.updateControlObjectSampler();
    }
  }

  public static int nextPayloadId() {
    return payloadCounter++;
  }

  public static int allocateProbeId() {
    return nextProbeId++;
  }

  public static String nextScriptName() {
    return "script." + scriptCounter++;
  }

  public static Interceptor getProbeById(int paramInt)
  {
    return probeTable.get(paramInt);
  }

  public static void registerInterceptions(Collection<InterceptorBase> paramCollection) {
    DescriptorCollector localDescriptorCollector = new HashKeyValueMap(probeTable);
    ArrayList localArrayList = new ArrayList();

    for (InterceptorBase localInterceptorBase : paramCollection) {
      localDescriptorCollector.put(localInterceptorBase.getMetaDataId(), localInterceptorBase);

      InterceptionDefinition[] arrayOfInterceptionDefinition = localInterceptorBase.getInterceptionMethods2();

      if (arrayOfInterceptionDefinition != null) {
        for (InterceptionDefinition localInterceptionDefinition : arrayOfInterceptionDefinition) {
          if (!localInterceptionDefinition.isInverted()) {
            if (localInterceptionDefinition.getTargetClassName() == null) {
              localInterceptionDefinition.setTargetClassName(localInterceptorBase.getCalleeClassName("com.zendeno.agent.callee.").replace('.', '/'));
            }

            localInterceptionDefinition.setInterceptorId(localInterceptorBase.getMetaDataId());

            if (localInterceptionDefinition.getMethodSignature() == null) {
              localInterceptionDefinition.setMethodSignature("*");
            }

            localArrayList.add(localInterceptionDefinition);
          }
        }
      }
    }
    probeTable = localDescriptorCollector;

    InterceptionRegistry.registerInterceptions((InterceptionDefinition[])localArrayList.toArray(new InterceptionDefinition[0]));
  }
}
