/*
 * Starts monitor recording with the blocking and waiting thresholds read from the element's
 * attributes; a missing attribute gives 0.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartMonitorRecordingAction extends TriggerAction {
    private int blockingThreshold;
    private int waitingThreshold;

    public StartMonitorRecordingAction(XMLElement element) {
        blockingThreshold = element.getIntAttribute("blockingThreshold", 0);
        waitingThreshold = element.getIntAttribute("waitingThreshold", 0);
    }
    
    public void execute(boolean methodTrigger) {
        ControllerImpl.startMonitorRecording(blockingThreshold, waitingThreshold);
    }
}
