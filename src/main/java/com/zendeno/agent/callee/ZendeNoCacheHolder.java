/*
 * Declares two overloads, one taking an Object and one returning an Object.
 */
package com.zendeno.agent.callee;

public interface ZendeNoCacheHolder {
    void __ejt_transient_cache(Object object);

    Object __ejt_transient_cache();
}
