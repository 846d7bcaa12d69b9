/*
 * Base for recording actions; reads the name attribute into name, using an empty string when it is
 * absent.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

public abstract class ProbeRecordingAction extends TriggerAction {
    protected String name;

    public ProbeRecordingAction(XMLElement config) {
        name = config.getStringAttribute("name", "");
    }
}
