/*
 * Logs intercepted method calls to TriggerLog.out through an ActionChainTarget rather than through
 * execute. On entry it prints the method, the receiver, the parameters and, optionally, a stack
 * trace. On exit it prints the return value, and on an exception the throwable.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerActionChain;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class PrintMethodInvocationAction extends InvokeInterceptorAction {
    public static final boolean DEFAULT_PRINT_STACK_TRACE = false;

    public PrintMethodInvocationAction(XMLElement config) {
        // The printStackTrace attribute is read once here and stays fixed in the target.
        super(new Target(config.getBooleanAttribute("printStackTrace", DEFAULT_PRINT_STACK_TRACE)));
    }

    private static class Target implements TriggerActionChain.ActionChainTarget {
        private boolean printStackTrace;

        public Target(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
        }

        public void methodEnter(Class clazz, MethodIdentifier methodIdentifier, Object object, Object[] parameters) {
            TriggerLog.out.println("trigger method enter:");
            printMethod(methodIdentifier);
            TriggerLog.out.println("  object " + object);
            // Null parameters print as []; otherwise Arrays.asList gives a bracketed list such as
            // [1, abc].
            TriggerLog.out.println("  parameters " + (parameters != null ? Arrays.asList(parameters) : "[]"));
            if (printStackTrace) {
                TriggerLog.out.println("  stack trace: ");
                StringWriter sw = new StringWriter();
                // The exception is never thrown; its captured trace starts in this method, so the
                // printed frames begin with this listener and the calls that led to it.
                Exception exception = new Exception("Stack trace");
                exception.printStackTrace(new PrintWriter(sw, true));
                TriggerLog.out.print(sw.toString());
            }
            // Only the entry output ends with a blank line.
            TriggerLog.out.println();
        }

        public void methodExit(Class clazz, MethodIdentifier methodIdentifier, Object returnValue) {
            TriggerLog.out.println("trigger method exit:");
            printMethod(methodIdentifier);
            TriggerLog.out.println("  return value " + returnValue);
        }

        public void methodException(Class clazz, MethodIdentifier methodIdentifier, Throwable throwable) {
            TriggerLog.out.println("trigger method exception exit:");
            printMethod(methodIdentifier);
            TriggerLog.out.println("  throwable " + throwable);
        }

        private void printMethod(MethodIdentifier methodIdentifier) {
            // Slashes become dots, so java/lang/String prints as java.lang.String.
            TriggerLog.out.println("  declaringClass " + methodIdentifier.getClassName().replace('/', '.'));
            TriggerLog.out.println("  methodName " + methodIdentifier.getMethodName());
            TriggerLog.out.println("  methodSignature " + methodIdentifier.getSignature());
        }
    }
}
