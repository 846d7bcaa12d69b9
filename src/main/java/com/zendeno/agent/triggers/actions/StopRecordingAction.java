/*
 * Stops each recording kind whose flag the superclass set from the enabled child elements, in the
 * same order as the start action. Reset choices play no part in stopping, and complexity recording
 * is turned off through the same setter that turns it on.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopRecordingAction extends RecordingAction {
    public StopRecordingAction(XMLElement element) {
        super(element);
    }

    public void execute(boolean methodTrigger) {
        if (telemetry) {
            ControllerImpl.stopVMTelemetryRecording();
        }
        
        if (thread) {
            ControllerImpl.stopThreadProfiling();
        }
        
        if (allocation) {
            ControllerImpl.stopAllocRecording();
        }
        
        if (cpu) {
            ControllerImpl.stopCPURecording();
        }
        
        if (complexity) {
            ControllerImpl.setComplexityRecording(false);
        }
    }
}
