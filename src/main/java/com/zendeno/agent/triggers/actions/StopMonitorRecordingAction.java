/*
 * Stops monitor recording; the thresholds given at start play no part here.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class StopMonitorRecordingAction extends TriggerAction {
    public void execute(boolean methodTrigger) {
        ControllerImpl.stopMonitorRecording();
    }
}
