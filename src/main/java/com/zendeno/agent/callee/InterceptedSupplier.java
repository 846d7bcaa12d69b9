/*
 * Wraps a Supplier so each get is bracketed by a ProbeCallback: invoke runs first, and its return
 * value goes to invokeVoid afterwards, in finally, along with the supplier and both fixed
 * arguments.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.ProbeCallback;
import com.zendeno.agent.probe.context.ProbeErrorLogger;

import java.util.function.Supplier;

public class InterceptedSupplier implements Supplier {
    private final Supplier supplier;
    private final ProbeCallback interceptor;
    private final Object firstArg;
    private final Object secondArg;

    public InterceptedSupplier(Supplier supplier, ProbeCallback interceptor,
                               Object firstArg, Object secondArg) {
        this.supplier = supplier;
        this.interceptor = interceptor;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public Object get() {
        Object before = null;
        // A failing before-callback is only logged and leaves before null, so get still runs and
        // the after-callback receives null.
        try {
            before = interceptor.invoke(supplier, firstArg, secondArg);
        } catch (Throwable e) {
            ProbeErrorLogger.log(e);
        }
        try {
            return supplier.get();
        } finally {
            try {
                interceptor.invokeVoid(before, supplier, firstArg, secondArg);
            } catch (Throwable e) {
                ProbeErrorLogger.log(e);
            }
        }
    }
}
