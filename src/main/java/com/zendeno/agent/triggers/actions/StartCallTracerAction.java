/*
 * Starts the call tracer with a cap, a choice to record filtered calls, and a choice to reset
 * earlier data, read from the cap, recordFiltered and resetData attributes. Missing attributes
 * give 100000, false and true.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartCallTracerAction extends TriggerAction {
    public static final int DEFAULT_CAP = 100000;
    public static final boolean DEFAULT_RECORD_FILTERED = false;
    public static final boolean DEFAULT_RESET = true;
    
    private int cap;
    private boolean recordFiltered;
    private boolean reset;

    public StartCallTracerAction(XMLElement element) {
        cap = element.getIntAttribute("cap", DEFAULT_CAP);
        recordFiltered = element.getBooleanAttribute("recordFiltered", DEFAULT_RECORD_FILTERED);
        reset = element.getBooleanAttribute("resetData", DEFAULT_RESET);
    }
    
    public void execute(boolean methodTrigger) {
        ControllerImpl.startCallTracer(cap, recordFiltered, reset);
    }
}
