/*
 * Stops tracking for the named probe, passing the same descriptions, object type and value type
 * from the inherited trackingInfo that the start action passes.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopProbeTrackingAction extends ProbeTrackingAction {

    public StopProbeTrackingAction(XMLElement element) {
        super(element);
    }

    public void execute(boolean methodTrigger) {
        ControllerImpl.stopProbeTracking(name, trackingInfo.getDescriptions(),
                                         trackingInfo.getObjectType(), trackingInfo.getValueType());
    }

}
