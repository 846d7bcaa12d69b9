/*
 * Base for tracking actions: reads a name, an object type, a value type and a list of descriptions
 * from the action element into a TrackingInfo.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class ProbeTrackingAction extends TriggerAction {
    protected String name;
    protected TrackingInfo trackingInfo = new TrackingInfo();

    public ProbeTrackingAction(XMLElement config) {
        name = config.getStringAttribute("name", "");
        // Each attribute defaults to the int form of the type the fresh TrackingInfo already
        // holds, so a missing attribute leaves that type unchanged.
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(config.getIntAttribute("objectType",
                TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(config.getIntAttribute("valueType",
                TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));

        List<String> descriptions = new ArrayList<String>();
        Vector children = config.getChildren();
        // Only children named description count, taken in document order with value defaulting to
        // empty; with none, an empty array is set.
        for (Object aChildren : children) {
            XMLElement descriptionElement = (XMLElement) aChildren;
            if (descriptionElement.getName().equals("description")) {
                descriptions.add(descriptionElement.getStringAttribute("value", ""));
            }
        }
        trackingInfo.setDescriptions(descriptions.toArray(new String[0]));
    }
}
