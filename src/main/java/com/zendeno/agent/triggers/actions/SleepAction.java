/*
 * Delays the trigger actions that follow it by the configured time. In a chain it starts a daemon
 * thread that sleeps and then executes the added subsequent actions in order, so the calling
 * thread does not block. Run immediately, it sleeps on the caller's thread and runs no subsequent
 * actions, printing an error if any were added.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SleepAction extends TriggerAction implements ImmediateAction {
    public static final int DEFAULT_TIME = 1;
    public static final String DEFAULT_TIME_UNIT = "m";
    
    private long sleepTime;
    private List<TriggerAction> subsequentActions = new ArrayList<TriggerAction>();
    
    public SleepAction(XMLElement element) {
        // Without attributes the time is 1 in unit m, converted to milliseconds by
        // TriggerManager.getTimeMillis.
        sleepTime = TriggerManager.getTimeMillis(element.getIntAttribute("time", DEFAULT_TIME), 
                                                 element.getStringAttribute("timeUnit", DEFAULT_TIME_UNIT));
    }
    
    public void addSubsequentAction(TriggerAction action) {
        subsequentActions.add(action);
    }
    
    public void execute(final boolean methodTrigger) {
        Thread thread = new Thread("_zendeno_trigger_sleep") {
            {
                setDaemon(true);
            }
            
            public void run() {
                sleepNow();
                
                for (Iterator iter = subsequentActions.iterator();iter.hasNext();) {
                    TriggerAction action = (TriggerAction)iter.next();
                    action.execute(methodTrigger);
                }
            }
        };
        
        thread.start();
    }

    private void sleepNow() {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public void executeImmediate() {
        sleepNow();
        if (!subsequentActions.isEmpty()) {
            System.err.println("ZendeNo> ERROR: Sleep trigger action contains subsequent actions, but was executed immediately.");
        }
    }
}
