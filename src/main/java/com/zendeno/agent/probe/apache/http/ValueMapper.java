package com.zendeno.agent.probe.apache.http;

/**
 * Single-method contract turning a named field's string value on a target into an object.
 */
public interface ValueMapper
{
    public Object mapValue(Object target, String fieldName, String fieldValue);
}
