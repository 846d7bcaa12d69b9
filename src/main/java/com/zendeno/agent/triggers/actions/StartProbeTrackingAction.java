/*
 * Starts tracking for the probe named by the inherited name field, passing the descriptions,
 * object type and value type from the inherited trackingInfo.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartProbeTrackingAction extends ProbeTrackingAction {

    public StartProbeTrackingAction(XMLElement element) {
        super(element);
    }

    public void execute(boolean methodTrigger) {
        ControllerImpl.startProbeTracking(name, trackingInfo.getDescriptions(),
                                          trackingInfo.getObjectType(), trackingInfo.getValueType());
    }
}
