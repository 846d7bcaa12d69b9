/*
 * Starts recording for the probe named by the inherited name field, passing an events flag and an
 * optional array of booleans parsed from the recordSpecial attribute.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartProbeRecordingAction extends ProbeRecordingAction {
    public static final boolean DEFAULT_EVENTS = false;
    
    private boolean events;
    private boolean[] recordSpecial;
    
    public StartProbeRecordingAction(XMLElement element) {
        super(element);
        
        events = element.getBooleanAttribute("events", DEFAULT_EVENTS);
        
        // A list such as "true, false,yes" yields {true, false, false}: each part is trimmed and
        // anything but a case-insensitive true is false. A missing or blank attribute leaves
        // recordSpecial null.
        String recordSpecial = element.getStringAttribute("recordSpecial", null);
        if (recordSpecial != null && recordSpecial.trim().length() > 0) {
            String[] recordSpecialStrings = recordSpecial.split(",");
            this.recordSpecial = new boolean[recordSpecialStrings.length];
            for (int i = 0; i < recordSpecialStrings.length; i++) {
                String recordSpecialString = recordSpecialStrings[i];
                this.recordSpecial[i] = Boolean.parseBoolean(recordSpecialString.trim());
            }
        }
    }

    public void execute(boolean methodTrigger) {
        ControllerImpl.startProbeRecording(name, events, recordSpecial);
    }
}
