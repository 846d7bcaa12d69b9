package com.zendeno.api.agent;

/**
 * Storage shared by the scripts of a profiling session: every script interface gets it as its first parameter, and
 * values put by one script invocation can be read by later ones.
 */
public interface ScriptContext {

    Object getObject(Object key);

    /**
     * @return the value previously stored under the key, or null
     */
    Object putObject(Object key, Object value);

    long getLong(Object key);

    /**
     * @return the value previously stored under the key
     */
    long putLong(Object key, long value);
}
