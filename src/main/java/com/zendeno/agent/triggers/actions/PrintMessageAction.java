/*
 * Prints a fixed configured message as one line; TriggerLog.out is read on each run, so the line
 * goes to the latest target set by TriggerLog.init.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class PrintMessageAction extends TriggerAction {
    public static final String DEFAULT_MESSAGE = "";
    
    private String message;

    public PrintMessageAction(XMLElement config) {
        message = config.getStringAttribute("message", DEFAULT_MESSAGE);
    }

    @Override
    public void execute(boolean durationCheckPassed) {
        TriggerLog.out.println(message);
    }
}
