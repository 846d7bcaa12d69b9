package com.zendeno.agent.triggers.nanoxml;

/**
 * The session config element: NanoXML Lite (be.cyberelf.nanoxml:lite) under the project's package,
 * with the boolean attribute getter in the form the callers use.
 */
public class XMLElement extends nanoxml.XMLElement {

    @Override
    protected nanoxml.XMLElement createAnotherElement() {
        return new XMLElement();
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        return getBooleanAttribute(name, "true", "false", defaultValue);
    }
}
