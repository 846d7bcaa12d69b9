/*
 * Builds and owns the runtime triggers described by the events element and offers global controls
 * over them. readTriggers first sets the log target and then creates one trigger per child
 * element. Method-invocation triggers also register a TriggerTarget listener on the shared
 * MethodProbe for each configured method, and the whole listener set is swapped in at once. reset
 * clears the probe and threshold triggers and stops every trigger in the current list. Other calls
 * look up triggers in that list to run JVM-stop actions at shutdown or to enable a trigger group.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.MethodInvocationCounts;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.scripting.MethodProbe;
import com.zendeno.agent.probe.scripting.ProbeListener;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.primitive.DescriptorCollector;
import com.zendeno.agent.util.collections.primitive.HashKeyValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TriggerManager {
    public static final MethodProbe INTERCEPTOR = new MethodProbe();

    private static volatile List<RuntimeTrigger> triggers;

    /**
     * Checked by every TriggerActionChain in addition to its own flag; false turns off all chain
     * actions.
     */
    public static boolean globalEnabled = true;

    public static void reset() {
        INTERCEPTOR.reset();
        ThresholdManager.clearTriggers();
        if (triggers != null) {
            for (RuntimeTrigger trigger : triggers) {
                trigger.stop();
            }
        }
    }

    public static void readTriggers(XMLElement eventsNode, boolean reloadingSession) throws IOException {
        TriggerLog.init(eventsNode);
        readEvents(eventsNode, reloadingSession);
    }

    private static void readEvents(XMLElement eventsNode, boolean reloadingSession) throws IOException {
        // The list is replaced without stopping the triggers it held before; only reset stops
        // them.
        List<RuntimeTrigger> newTriggers = new ArrayList<RuntimeTrigger>();
        try {
            // Listeners are gathered here first and installed only after the loop.
            DescriptorCollector<ProbeListener[]> collector = new HashKeyValueMap<ProbeListener[]>();
            if (eventsNode != null) {
                Vector children = eventsNode.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    XMLElement monitorNode = (XMLElement) children.get(i);
                    String type = monitorNode.getName();
                    RuntimeTrigger trigger;
                    if (type.equals("methodInvocation")) {
                        trigger = createMethodTrigger(monitorNode, collector);
                    } else if (type.equals("timer")) {
                        trigger = new TimerTrigger(monitorNode);
                    } else if (type.equals("oom")) {
                        trigger = new OOMTrigger(monitorNode);
                    } else if (type.equals("jvmStart")) {
                        trigger = new JvmStartTrigger(monitorNode, reloadingSession);
                    } else if (type.equals("jvmStop")) {
                        trigger = new JvmStopTrigger(monitorNode);
                    } else {
                        // Any other element name is handed to ThresholdManager; a null result is
                        // reported as unknown and skipped.
                        trigger = ThresholdManager.createTrigger(monitorNode);
                    }
                    if (trigger == null) {
                        System.err.println("ZendeNo> unknown trigger event " + type);
                    } else {
                        newTriggers.add(trigger);
                    }
                }
                // Skipped when eventsNode is null, so in that case the probe keeps the listeners it
                // already had.
                INTERCEPTOR.replaceListeners(collector);
            }
        } finally {
            triggers = newTriggers;
        }
    }

    private static RuntimeTrigger createMethodTrigger(XMLElement monitorNode, DescriptorCollector<ProbeListener[]> collector) throws IOException {
        MethodTrigger trigger = new MethodTrigger(monitorNode);
        XMLElement methodNode = ConfigKeys.getChildElement(monitorNode, "methods");
        if (methodNode != null) {
            Vector children = methodNode.getChildren();
            for (int j = 0; j < children.size(); j++) {
                XMLElement interceptedNode = (XMLElement) children.get(j);
                MethodIdentifier identifier = new MethodIdentifier(interceptedNode);
                // The count is passed as the listener id; methods for which it is 0 get no
                // listener.
                int id = MethodInvocationCounts.getCount(identifier);
                if (id != 0) {
                    // All methods of this trigger share the trigger's single action chain, so on
                    // one thread a call into any of them counts toward the same depth.
                    MethodProbe.addListener(collector, id, new TriggerTarget(identifier, trigger.getActionChain()));
                }
            }
        }
        return trigger;
    }

    /**
     * Runs only while a session is active and triggers have been read; immediate mode makes
     * ImmediateAction instances run through executeImmediate.
     */
    public static synchronized void handleShutdownActions() {
        if (SessionLoader.sessionActive && triggers != null) {
            for (RuntimeTrigger trigger : triggers) {
                if (trigger instanceof JvmStopTrigger && trigger.isEnabled()) {
                    List<TriggerAction> actions = trigger.getActions();
                    executeNoMethodActions(actions, true);
                }
            }
        }
    }

    public static synchronized void setGroupEnabled(boolean enabled, String groupId) {
        if (SessionLoader.sessionActive && triggers != null) {
            boolean notFound = true;
            for (RuntimeTrigger trigger : triggers) {
                // Every trigger with a matching group ID is switched; an ID that matches none
                // throws IllegalArgumentException, but only while a session is active, otherwise
                // the call does nothing.
                if (trigger.getUsedGroupId().equals(groupId)) {
                    trigger.setEnabled(enabled);
                    notFound = false;
                }
            }

            if (notFound) {
                throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
            }
        }
    }

    /**
     * Converts to milliseconds: "h" means hours, "m" minutes, and any other unit is taken as
     * seconds. Casting to long before multiplying keeps large values intact: 1000 h gives
     * 3,600,000,000, beyond Integer.MAX_VALUE, and 2 m gives 120,000.
     */
    public static long getTimeMillis(int value, String unit) {
        if (unit.equals("h")) {
            return (long)value * 60 * 60 * 1000;
        } else if (unit.equals("m")) {
            return (long)value * 60 * 1000;
        } else {
            return (long)value * 1000;
        }
    }

    /**
     * A throwable from any action is reported, and the actions after it in the list still run.
     */
    private static void executeNoMethodActions(List<TriggerAction> actions, boolean immediate) {
        for (int i = 0; i < actions.size(); i++) {
            TriggerAction action = actions.get(i);
            try {
                if (immediate && action instanceof ImmediateAction) {
                    ((ImmediateAction)action).executeImmediate();
                } else {
                    action.execute(false);
                }
            } catch (Throwable t) {
                System.err.println("ZendeNo> trigger action failed: " + t);
            }
        }
    }

    /**
     * Non-immediate variant: every action gets execute(false).
     */
    public static void executeNoMethodActions(List<TriggerAction> actions) {
        executeNoMethodActions(actions, false);
    }
}
