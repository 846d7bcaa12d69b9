/*
 * Holds the JMS probe's settings: the synchronous and asynchronous recording switches, both true
 * by default, and the "jmsResolver" script property. loadFrom, readFrom and writeTo move the
 * switches through the same attribute keys. The class-property methods describe the script: it is
 * called with a ScriptContext and the message Object, named scriptContext and message, returns a
 * String and is used as a JmsScript. JmsProbe.setConfiguration reads all three values through the
 * getters.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.JmsScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class JmsProbeConfig extends ProbeConfiguration {
    public static final String JMS_RESOLVER_KEY = "jmsResolver";
    public static final String RECORD_SYNC_KEY = "recordSynchronous";
    public static final String RECORD_ASYNC_KEY = "recordAsynchronous";

    private static final boolean DEFAULT_RECORD_SYNC = true;
    private static final boolean DEFAULT_RECORD_ASYNC = true;

    private boolean recordSynchronous = DEFAULT_RECORD_SYNC;
    private boolean recordAsynchronous = DEFAULT_RECORD_ASYNC;

    /**
     * Loads the script stored under jmsResolver on every call and casts it to JmsScript.
     */
    public JmsScript getResolver() {
        return (JmsScript) loadScript(JMS_RESOLVER_KEY);
    }

    @Override
    public void loadFrom(XMLElement xmlElement) throws IOException {
        super.loadFrom(xmlElement);
        // The current field values serve as fallbacks, so a missing attribute keeps its earlier
        // value, which is true on a new object.
        recordSynchronous = xmlElement.getBooleanAttribute(RECORD_SYNC_KEY, recordSynchronous);
        recordAsynchronous = xmlElement.getBooleanAttribute(RECORD_ASYNC_KEY, recordAsynchronous);
    }

    @Override
    public void readFrom(Object context) {
        // Unlike loadFrom, this does not call the superclass, so only the two switches are read
        // from the context here.
        recordSynchronous = getBooleanAttribute(context, RECORD_SYNC_KEY, recordSynchronous);
        recordAsynchronous = getBooleanAttribute(context, RECORD_ASYNC_KEY, recordAsynchronous);
    }

    @Override
    public void writeTo(Object context) {
        // Each value is passed together with its default constant.
        setBooleanAttribute(context, RECORD_SYNC_KEY, recordSynchronous, DEFAULT_RECORD_SYNC);
        setBooleanAttribute(context, RECORD_ASYNC_KEY, recordAsynchronous, DEFAULT_RECORD_ASYNC);
    }

    public boolean isRecordSynchronous() {
        return recordSynchronous;
    }

    public void setRecordSynchronous(boolean recordSynchronous) {
        this.recordSynchronous = recordSynchronous;
    }

    public boolean isRecordAsynchronous() {
        return recordAsynchronous;
    }

    public void setRecordAsynchronous(boolean recordAsynchronous) {
        this.recordAsynchronous = recordAsynchronous;
    }

    /**
     * Only the two switches are compared; the resolver script and any superclass state play no
     * part. getClass keeps subclasses from ever being equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JmsProbeConfig that = (JmsProbeConfig) o;

        if (recordAsynchronous != that.recordAsynchronous) return false;
        if (recordSynchronous != that.recordSynchronous) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both switches true gives 1, then 31 * 1 + 1 = 32.
        int result = recordSynchronous ? 1 : 0;
        result = 31 * result + (recordAsynchronous ? 1 : 0);
        return result;
    }

    @Override
    public String[] getClassProperties() {
        return new String[]{JMS_RESOLVER_KEY};
    }

    @Override
    public String[] getCallSiteNames(String propertyName) {
        // The property name is ignored. This array and getTargetNames are read by position:
        // ScriptContext pairs with "scriptContext" and Object with "message", which matches the
        // getDescription call in JmsProbe.
        return new String[] {
            ScriptContext.class.getName(),
            Object.class.getName()
        };
    }

    @Override
    public String[] getTargetNames(String propertyName) {
        return new String[] {
            "scriptContext",
            "message"
        };
    }

    @Override
    public Class getTargetClass(String propertyName) {
        return String.class;
    }

    @Override
    public Class getSourceClass(String propertyName) {
        return JmsScript.class;
    }
}
