/*
 * Hooks MBean server creation and the platform MBean server lookup so MBeans can be installed on
 * those servers. A per-thread nesting counter tracks how deep the hooked calls are; installMBeans
 * decrements it and registers the server only when the count returns to zero, so nested calls
 * register once at the outermost level. Each enterNesting must therefore be matched by exitNesting
 * or installMBeans on the same thread. onNewMBeanServer forwards new servers to the registrar only
 * when the probe was built with the zendeno flag.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.mbean.MBeanInstaller;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ServerRegistrar;

import javax.management.MBeanServer;

public class MBeanProbe extends RecordingProbe {
    private ThreadLocal<NestingCounter> nestingCounters;

    public MBeanProbe() {
        this(true);
    }

    /**
     * Each thread gets its own counter from the initializer, which creates a fresh one for both
     * create and initialValue.
     */
    public MBeanProbe(boolean zendeno) {
        super(zendeno);
        nestingCounters = RuntimeSupportHolder.getInstance().newCarrierThreadLocal(
                new ThreadLocalFactory.ThreadLocalInitializer<NestingCounter>() {
                    public NestingCounter create() {
                        return new NestingCounter();
                    }
                    public NestingCounter initialValue() {
                        return create();
                    }
                }
        );
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[]{
            new InterceptionDefinition("javax/management/MBeanServerBuilder", "newMBeanServer", "(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;", 32L).setTargetMethodName("newMBeanServer").setInverted(true),
            new InterceptionDefinition("java/lang/management/ManagementFactory", "getPlatformMBeanServer", "()Ljavax/management/MBeanServer;", 5120L).setTargetMethodName("getPlatformMBeanServer").setInverted(true)
        };
    }


    /**
     * Decrements without acting on the result; used where no registration is wanted.
     */
    public void exitNesting() {
        nestingCounters.get().leave();
    }

    public void enterNesting() {
        nestingCounters.get().enter();
    }

    /**
     * For example enter, enter, then installMBeans twice: the first sees 1 and does nothing, the
     * second sees 0 and registers.
     */
    public void installMBeans(MBeanServer server) {
        if (nestingCounters.get().leave()) {
            MBeanInstaller.registerServer(server);
        }
    }

    public void onNewMBeanServer(MBeanServer server) {
        if (zendeno) {
            ServerRegistrar.onServerAvailable(server);
        }
    }

    private static class NestingCounter {
        private int depth = 0;

        public void enter() {
            ++depth;
        }

        /**
         * Decrements and reports whether the count is now exactly zero; an unbalanced extra call
         * goes negative and returns false.
         */
        public boolean leave() {
            return --depth == 0;
        }
    }
}
