/*
 * Starts each recording kind whose flag the superclass set from the enabled child elements, in the
 * order telemetry, thread, allocation, cpu, complexity. Allocation and CPU get their reset choice,
 * and CPU also receives methodTrigger.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartRecordingAction extends RecordingAction {
    public StartRecordingAction(XMLElement element) {
        super(element);
    }
    
    public void execute(boolean methodTrigger) {
        if (telemetry) {
            ControllerImpl.startVMTelemetryRecording();
        }
        
        if (thread) {
            ControllerImpl.startThreadProfiling();
        }
        
        if (allocation) {
            ControllerImpl.startAllocRecording(allocationReset);
        }
        
        if (cpu) {
            ControllerImpl.startCPURecording(cpuReset, methodTrigger);
        }
        
        if (complexity) {
            ControllerImpl.setComplexityRecording(true);
        }
    }
}
