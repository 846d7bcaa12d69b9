package com.zendeno.agent;

import jdk.internal.misc.CarrierThreadLocal;

import java.util.function.Supplier;

/**
 * A thread local of the carrier thread (JDK 21+): a virtual thread sees the value of the platform thread that
 * currently carries it. The first value per carrier thread comes from the supplier. Needs java.base to export
 * jdk.internal.misc to the agent (g does that before it creates one).
 */
class ZendeNoCarrierThreadLocal<T> extends CarrierThreadLocal<T> {
    private final Supplier<T> supplier;

    ZendeNoCarrierThreadLocal(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected T initialValue() {
        return supplier.get();
    }
}
