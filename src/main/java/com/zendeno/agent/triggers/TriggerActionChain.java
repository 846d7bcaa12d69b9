/*
 * Runs the configured trigger actions around an intercepted method. The constructor splits the
 * action list into three parts: actions for method entry, actions for method exit, and
 * ActionChainTarget callbacks taken from InvokeInterceptorAction instances. On entry the enter
 * actions run first and then each target's methodEnter. On normal or exceptional exit each target
 * is called first and then the exit actions run. Nothing runs until setEnabled(true) is called,
 * and TriggerManager.globalEnabled must also be true; when recursive calls are ignored, a
 * per-thread counter lets only the outermost call on each thread through.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.ThreadLocalFactory;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.ResetThreadStatusAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.util.IntHolder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.List;

public class TriggerActionChain {
    /**
     * Filled once in the constructor and not reassigned afterwards; an empty array just makes the
     * matching loop do nothing.
     */
    private TriggerAction[] enterActions, exitActions;
    private ActionChainTarget[] chainTargets;
    private boolean ignoreRecursiveCalls;
    /**
     * Starts false, so the chain stays silent until setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * Depth counter for each thread, created through the runtime support's thread-local factory;
     * each thread starts at zero, and the count belongs to this chain only.
     */
    private ThreadLocal<IntHolder> enterCount = RuntimeSupportHolder.getInstance().createThreadLocal
            (new ThreadLocalFactory.ThreadLocalInitializer<IntHolder>() {
                public IntHolder initialValue() {
                    return new IntHolder();
                }
            });

    public TriggerActionChain(List<TriggerAction> triggerActions, boolean ignoreRecursiveCalls) {
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;

        List<TriggerAction> enterList = new ArrayList<TriggerAction>(), exitList = new ArrayList<TriggerAction>();
        List<ActionChainTarget> actionChainList = new ArrayList<ActionChainTarget>();
        // actions after a WaitForFinishAction are executed on method exit
        boolean inEnter = true;
        // Example: [message A, override status O, wait-for-finish, message B, method-invocation
        // printer P] gives enter [A, O], exit [reset status, B] and one chain target taken from P.
        for (TriggerAction triggerAction : triggerActions) {
            // Interceptor actions go into neither action list, since their execute does nothing;
            // only their target is kept, and a null target is dropped.
            if (triggerAction instanceof InvokeInterceptorAction) {
                ActionChainTarget actionChainTarget = ((InvokeInterceptorAction)triggerAction).getActionChainTarget();
                if (actionChainTarget != null) {
                    actionChainList.add(actionChainTarget);
                }
            } else if (triggerAction instanceof WaitForFinishAction) {
                inEnter = false;
            } else if (triggerAction instanceof OverrideThreadStatusAction) {
                enterList.add(triggerAction);
                exitList.add(new ResetThreadStatusAction());
            } else {
                if (inEnter) {
                    enterList.add(triggerAction);
                } else {
                    exitList.add(triggerAction);
                }
            }
        }

        enterActions = enterList.toArray(new TriggerAction[0]);
        exitActions = exitList.toArray(new TriggerAction[0]);
        chainTargets = actionChainList.toArray(new ActionChainTarget[0]);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void methodEnter(Class clazz, MethodIdentifier methodIdentifier, Object object, Object[] parameters) {
        try {
            // The depth check comes before the enabled checks, so the counter moves on every call
            // and stays balanced with checkExit even while the chain is disabled.
            if (!checkEnter()) {
                return;
            }
            if (!enabled || !TriggerManager.globalEnabled) {
                return;
            }

            // Enter actions run before the targets; on exit the order is reversed, with targets
            // first.
            for (TriggerAction enterAction : enterActions) {
                enterAction.execute(true);
            }

            for (ActionChainTarget actionChainTarget : chainTargets) {
                actionChainTarget.methodEnter(clazz, methodIdentifier, object, parameters);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    public void methodExit(Class clazz, MethodIdentifier methodIdentifier, Object returnValue) {
        try {
            if (!checkExit()) {
                return;
            }
            if (!enabled || !TriggerManager.globalEnabled) {
                return;
            }
            for (ActionChainTarget actionChainTarget : chainTargets) {
                actionChainTarget.methodExit(clazz, methodIdentifier, returnValue);
            }

            for (TriggerAction exitAction : exitActions) {
                exitAction.execute(true);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Follows the same path as methodExit, so the exit actions also run when the method ends with
     * an exception.
     */
    public void methodException(Class clazz, MethodIdentifier methodIdentifier, Throwable throwable) {
        try {
            if (!checkExit()) {
                return;
            }
            if (!enabled || !TriggerManager.globalEnabled) {
                return;
            }
            for (ActionChainTarget actionChainTarget : chainTargets) {
                actionChainTarget.methodException(clazz, methodIdentifier, throwable);
            }

            for (TriggerAction exitAction : exitActions) {
                exitAction.execute(true);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    // with ignoreRecursiveCalls, only the outermost call of a thread passes
    private boolean checkExit() {
        if (ignoreRecursiveCalls) {
            IntHolder counter = enterCount.get();
            // Trace for a call nested once: the counter goes 1, 2 on entry and 1, 0 on exit, so
            // only the outer exit reaches zero and passes.
            counter.value--;
            return counter.value == 0;
        } else {
            return true;
        }
    }

    private boolean checkEnter() {
        if (ignoreRecursiveCalls) {
            IntHolder counter = enterCount.get();
            counter.value++;
            // Only the step from zero to one passes, so nested calls on the same thread are
            // skipped.
            return counter.value == 1;
        } else {
            return true;
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public ProbeMetaData getMetaData() {
        return null;
    }


    /**
     * Receives the method's class and identifier plus either the receiver and arguments, the
     * return value or the throwable; implementations come from
     * InvokeInterceptorAction.getActionChainTarget.
     */
    public interface ActionChainTarget {
        void methodEnter(Class clazz, MethodIdentifier methodIdentifier, Object object, Object[] parameters);
        void methodExit(Class clazz, MethodIdentifier methodIdentifier, Object returnValue);
        void methodException(Class clazz, MethodIdentifier methodIdentifier, Throwable throwable);
    }

}
