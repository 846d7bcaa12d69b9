/*
 * Process-wide singleton that implements ScriptContext over one ConcurrentHashMap shared by every
 * caller of getInstance. The long accessors box their values and read anything that is not a Long
 * as zero.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.ScriptContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalScriptContext implements ScriptContext {

    public static final String SCRIPT_CONTEXT_KEY = "scriptContext";

    private static final GlobalScriptContext INSTANCE = new GlobalScriptContext();

    private Map<Object, Object> values = new ConcurrentHashMap<>();

    public static GlobalScriptContext getInstance() {
        return INSTANCE;
    }

    @Override
    public Object getObject(Object key) {
        // ConcurrentHashMap rejects null, so a null key here, or a null key or value in putObject,
        // throws NullPointerException.
        return values.get(key);
    }

    @Override
    public Object putObject(Object key, Object value) {
        return values.put(key, value);
    }

    @Override
    public long getLong(Object key) {
        Object value = getObject(key);
        // Missing keys and values of any other type both read as 0. For example, a stored Integer
        // 5 gives 0L.
        return (value instanceof Long) ? ((Long) value) : 0L;
    }

    @Override
    public long putLong(Object key, long value) {
        Object old = putObject(key, value);
        // Returns the previous value only if it was a Long. Otherwise, including when there was no
        // previous value, it returns 0.
        return (old instanceof Long) ? ((Long) old) : 0L;
    }
}
