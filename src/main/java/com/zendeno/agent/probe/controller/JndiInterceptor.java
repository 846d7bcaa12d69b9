/*
 * Marks the classes of objects returned by JBoss/WildFly and WebLogic naming lookups and EJB proxy
 * creation with the agent's type registrar, so each class is reported once under a business
 * interface name. getInterceptionMethods lists the hooked library methods. The record methods take
 * the returned object, skip classes that already carry a tag, and either tag the class 0 when no
 * name can be found or tag it 13 and report it with the chosen interface name. setCurrentClassName
 * and recordCurrentName share a per-thread class name, so the first call has to run before the
 * second on the same thread.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.probe.AgentProbeRegistrar;
import com.zendeno.agent.probe.ServletDetector;
import com.zendeno.agent.util.InterceptionDefinition;

public class JndiInterceptor extends RecordingProbe {
  /**
   * Holds one class name per thread, starting as null. It is written by setCurrentClassName and
   * read by recordCurrentName, so concurrent lookups on different threads do not see each other's
   * names.
   */
  private ThreadLocal<String> currentName =
      RuntimeSupportHolder.getInstance().createThreadLocal(new ThreadLocalFactory.ThreadLocalInitializer() {
        public String createValue() {
          return null;
        }

        public Object initialValue() {
          return createValue();
        }
      });

  public JndiInterceptor() {
    super(true);
  }

  /**
   * Each definition gives the owning class, the method, its JVM descriptor, a flag value and the
   * probe method to call. Only the EJB proxy hook also passes argument 0, the Class parameter, on
   * entry.
   */
  public InterceptionDefinition[] getInterceptionMethods() {
    return new InterceptionDefinition[]{
        new InterceptionDefinition("org.jboss.ejb.client.naming.ejb.EjbNamingContext",
            "doCreateProxy", "(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;",
            4096L).setTargetMethodName("jbEjbProxy")
            .setEnterParameterIndices(new int[]{0}),

        new InterceptionDefinition("org.jboss.naming.remote.protocol.v1.RemoteNamingStoreV1", "lookup",
            "(Ljavax/naming/Name;)Ljava/lang/Object;",
            5120L).setTargetMethodName("jbNaming"),

        new InterceptionDefinition("weblogic.jndi.internal.WLContextImpl", "lookup",
            "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
            5120L).setTargetMethodName("wlNaming"),

        new InterceptionDefinition("org.jboss.ejb.client.EJBRootContext", "lookupNative",
            "(Ljavax/naming/Name;)Ljava/lang/Object;",
            5120L).setTargetMethodName("jbNaming"),

        new InterceptionDefinition("org.jboss.ejb.client.EJBRootContext", "lookupLinkNative",
            "(Ljavax/naming/Name;)Ljava/lang/Object;",
            5120L).setTargetMethodName("jbNaming")};
  }

  /**
   * The getTypeTag check limits the work to classes with no tag yet. Tagging a class 0 when no
   * interface is found keeps later calls from searching its interfaces again. onTypeUnmatched runs
   * only when tagType returns true.
   */
  public void recordInterfaceName(Object object) {
    if (object != null) {
      ServletDetector registrar = AgentProbeRegistrar.getInstance();
      if (registrar.getTypeTag(object.getClass()) == null) {
        String interfaceName = findInterfaceName(object);
        if (interfaceName == null) {
          registrar.tagType(object.getClass(), 0);
        }
        else if (registrar.tagType(object.getClass(), 13)) {
          registrar.onTypeUnmatched(object.getClass(), interfaceName, 13);
        }
      }
    }
  }

  /**
   * With exactly one interface, that interface is used. Otherwise the first interface outside
   * org.jboss and org.wildfly wins, and the first interface is the fallback. Example: interfaces
   * [org.jboss.ejb.client.EJBProxy, example.OrderService] give example.OrderService. A class with
   * no interfaces makes interfaces[0] throw, which is caught, so the result is null.
   */
  private String findInterfaceName(Object object) {
    String name = null;
    try {
      Class clazz = object.getClass();
      Class[] interfaces = clazz.getInterfaces();
      if (interfaces.length == 1) {
        name = interfaces[0].getName();
      }
      else {
        for (Class cls : interfaces) {
          if (!cls.getName().startsWith("org.jboss") && !cls.getName().startsWith("org.wildfly")) {
            name = cls.getName();
            break;
          }
        }
        if (name == null) name = interfaces[0].getName();
      }
    }
    catch (Throwable t) {
      // No interface
    }
    return name;
  }

  public void setCurrentClassName(Class clazz) {
    // Passing null clears the name, which makes recordCurrentName do nothing on this thread.
    currentName.set(clazz != null ? clazz.getName() : null);
  }

  /**
   * Unlike the other record methods, this one does not check for an existing tag first. It relies
   * on tagType's return value alone to decide whether to report. The thread's name is not cleared
   * afterwards.
   */
  public void recordCurrentName(Object object) {
    if (object != null) {
      String interfaceName = currentName.get();
      if (interfaceName != null) {
        ServletDetector registrar = AgentProbeRegistrar.getInstance();
        if (registrar.tagType(object.getClass(), 13)) {
          registrar.onTypeUnmatched(object.getClass(), interfaceName, 13);
        }
      }
    }
  }

  /**
   * A name is picked only when the object implements weblogic.ejb.spi.BusinessObject. The chosen
   * name is another interface of the same class. Without one, the class is tagged 0.
   */
  public void recordWeblogicInterface(Object object) {
    if (object != null) {
      ServletDetector registrar = AgentProbeRegistrar.getInstance();
      if (registrar.getTypeTag(object.getClass()) == null) {
        String interfaceName = null;
        Class[] intfs = object.getClass().getInterfaces();
        int index = indexOfBusinessObject(intfs);
        if (index > -1) {
          interfaceName = pickPeerInterface(intfs, index);
        }
        if (interfaceName == null) {
          registrar.tagType(object.getClass(), 0);
        }
        else if (registrar.tagType(object.getClass(), 13)) {
          registrar.onTypeUnmatched(object.getClass(), interfaceName, 13);
        }
      }
    }
  }

  /**
   * With two interfaces, the one that is not at index is returned. Otherwise the first other
   * interface outside the weblogic packages is preferred, and the first other interface of any
   * package is the fallback. Example: [weblogic.ejb.spi.BusinessObject, weblogic.X, example.Cart]
   * with index 0 gives example.Cart. If BusinessObject is the only interface, the result is null.
   */
  private String pickPeerInterface(Class<?>[] intfs, int index) {
    String pitchedInterfaceName = null;
    if (intfs.length == 2) {
      pitchedInterfaceName = intfs[index == 0 ? 1 : 0].getName();
    }
    else {
      for (int i = 0; i < intfs.length; i++) {
        if (i != index) {
          Class intf = intfs[i];
          if (!intf.getName().startsWith("weblogic")) {
            pitchedInterfaceName = intf.getName();
            break;
          }
        }
      }
      if (pitchedInterfaceName == null) {
        for (int i = 0; i < intfs.length; i++) {
          if (i != index) {
            pitchedInterfaceName = intfs[i].getName();
            break;
          }
        }
      }
    }
    return pitchedInterfaceName;
  }

  /**
   * Returns -1 when the interface is absent, and callers then skip the peer search.
   */
  private int indexOfBusinessObject(Class<?>[] intfs) {
    for (int i = 0; i < intfs.length; i++) {
      if (intfs[i].getName().equals("weblogic.ejb.spi.BusinessObject")) {
        return i;
      }
    }
    return -1;
  }
}
