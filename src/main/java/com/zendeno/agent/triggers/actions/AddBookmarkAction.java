/*
 * Adds a bookmark with the configured description, color and dashed style each time the action
 * runs, whether or not it runs in immediate mode.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class AddBookmarkAction extends TriggerAction {
    public static final String DEFAULT_DESCRIPTION = "";
    public static final int DEFAULT_CUSTOM_COLOR = 0;
    public static final boolean DEFAULT_USE_CUSTOM_COLOR = false;
    public static final boolean DEFAULT_DASHED = false;
    
    private String description;
    private int colorRgb;
    private boolean dashed;

    public AddBookmarkAction(XMLElement config) {
        description = config.getStringAttribute("description", DEFAULT_DESCRIPTION);
        // customColor is read only when useCustomColor is set; otherwise colorRgb keeps its field
        // default of 0, which equals DEFAULT_CUSTOM_COLOR.
        boolean useCustomColor = config.getBooleanAttribute("useCustomColor", DEFAULT_USE_CUSTOM_COLOR);
        if (useCustomColor) {
            colorRgb = config.getIntAttribute("customColor", DEFAULT_CUSTOM_COLOR);
        }
        dashed = config.getBooleanAttribute("dashed", DEFAULT_DASHED);
    }

    @Override
    public void execute(boolean immediate) {
        ControllerImpl.addBookmark(description, colorRgb, dashed);
    }
}
