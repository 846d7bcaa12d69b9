/*
 * Stops recording for the probe named by the inherited name field; unlike the start action it
 * reads no extra attributes.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopProbeRecordingAction extends ProbeRecordingAction {

    public StopProbeRecordingAction(XMLElement element) {
        super(element);
    }

    public void execute(boolean methodTrigger) {
        ControllerImpl.stopProbeRecording(name);
    }
}
