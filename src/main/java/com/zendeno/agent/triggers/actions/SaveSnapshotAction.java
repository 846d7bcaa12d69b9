/*
 * Saves a snapshot to a file named from the file attribute, either in trigger order or
 * immediately. An empty name becomes dump.jps, and with number set the name takes the first
 * counter with no existing file, such as dump.0.jps.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;

public class SaveSnapshotAction extends TriggerAction implements ImmediateAction {
    public static final String DEFAULT_FILE = "";
    public static final boolean DEFAULT_NUMBER = false;
    
    private String fileName;
    private boolean number;
    
    private static final String SUFFIX = ".jps";
    
    public SaveSnapshotAction(XMLElement element) {
        fileName = element.getStringAttribute("file", SaveSnapshotAction.DEFAULT_FILE);
        number = element.getBooleanAttribute("number", SaveSnapshotAction.DEFAULT_NUMBER);
    }
    
    public void execute(boolean methodTrigger) {
        doExecute(false);
    }

    public void executeImmediate() {
        doExecute(true);
    }

    /**
     * The file name is resolved on every run, so with numbering each save picks the next free
     * counter; immediate passes to the controller unchanged.
     */
    private void doExecute(boolean immediate)
    {
        ControllerImpl.saveSnapshot(
                new File(TriggerUtil.getSnapshotFilename(fileName, SUFFIX, number)), immediate);
    }
}
