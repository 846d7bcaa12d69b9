/*
 * Configuration for a user-supplied file filter script: it loads the script stored under the class
 * property fileFilter and describes the script's call shape to the script machinery. That shape is
 * two arguments named scriptContext and path, typed ScriptContext and String, returning boolean.
 * The class holds no settings of its own, so readFrom and writeTo do nothing and any two instances
 * of this class compare equal with hash 0.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.scripts.FileFilterScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class FileFilterProbe extends ProbeConfiguration {

    public static final String SCRIPT_NAME = "fileFilter";

    /**
     * Casts whatever loadScript returns for the fileFilter property;
     * FileOpenProbe.setConfiguration takes its filter from here.
     */
    public FileFilterScript getFileFilterScript() {
        return (FileFilterScript) loadScript(SCRIPT_NAME);
    }

    @Override
    public void loadFrom(XMLElement element) throws IOException {
        super.loadFrom(element);
    }

    @Override
    public void readFrom(Object agentConfiguration) {
    }

    @Override
    public void writeTo(Object agentConfiguration) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String[] getClassProperties() {
        return new String[] {
            SCRIPT_NAME
        };
    }

    @Override
    public String[] getCallSiteNames(String name) {
        return new String[] {
                ScriptContext.class.getName(),
                String.class.getName()
        };
    }

    @Override
    public String[] getTargetNames(String name) {
        return new String[] { "scriptContext", "path" };
    }

    @Override
    public Class getTargetClass(String name) {
        return boolean.class;
    }

    @Override
    public Class getSourceClass(String name) {
        return FileFilterScript.class;
    }
}
