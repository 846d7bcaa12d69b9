/*
 * Accessors that wrappers generated by WrapperGenerator implement, so callers can read or replace
 * a wrapper's delegate, payload, two data slots and int type without knowing the concrete class.
 */
package com.zendeno.agent.probe.wrapper;

/**
 * Interface for accessing payload data of wrapper objects.
 */
public interface PayloadAccess {
    /**
     * In generated wrappers, getters for fields built with FieldMode NONE return null, and setters
     * for fields that are not mutable do nothing.
     */
    Object __ejt_getPayload();
    Object __ejt_getDelegate();
    Object __ejt_getData();
    Object __ejt_getData2();
    int __ejt_getType();
    void __ejt_setData(Object data);
    void __ejt_setData2(Object data2);
    void __ejt_setPayload(Object payload);
    void __ejt_setDelegate(Object delegate);
}
