/*
 * Turns the child elements of a trigger's XML element into one flag per recording kind, which the
 * start and stop recording actions read. Only children marked enabled set a flag, and the
 * allocation and cpu children also carry a reset choice.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.Vector;

public abstract class RecordingAction extends TriggerAction {
    public static final boolean DEFAULT_SELECTED = false;
    public static final boolean DEFAULT_RESET = false;
    
    protected boolean telemetry = false;
    protected boolean thread = false;
    protected boolean allocation = false;
    protected boolean cpu = false;
    protected boolean complexity = false;

    /**
     * Set only from the resetData attribute of the allocation and cpu children; each stays false
     * when its child is absent or disabled.
     */
    protected boolean allocationReset = false;
    protected boolean cpuReset = false;

    protected RecordingAction(XMLElement element) {
        Vector children = element.getChildren();
        
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement)children.get(i);
            // A child without the enabled attribute counts as disabled, and a child whose name
            // matches none below is ignored.
            if (!child.getBooleanAttribute("enabled", false)) {
                continue;
            }
            
            String name = child.getName();
            if (name.equals("telemetry")) {
                telemetry = true;
            } else if (name.equals("thread")) {
                thread = true;
            } else if (name.equals("complexity")) {
                complexity = true;
            } else if (name.equals("allocation")) {
                allocation = true;
                allocationReset = child.getBooleanAttribute("resetData", false);
            } else if (name.equals("cpu")) {
                cpu = true;
                cpuReset = child.getBooleanAttribute("resetData", false);
            }
        }
    }
}
