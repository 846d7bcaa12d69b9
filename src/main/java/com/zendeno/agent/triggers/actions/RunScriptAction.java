/*
 * Loads one compiled run script on the system class loader at the first execution and runs it with
 * the global script context each time the trigger fires. Load and run failures are written to the
 * trigger log and do not propagate.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.scripts.RunScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class RunScriptAction extends TriggerAction {
    private String className;
    private RunScript script;
    /**
     * Set after the first load attempt whether it succeeded or not, so a failed load is not
     * retried and script stays null.
     */
    private boolean loaded = false;

    public RunScriptAction(XMLElement element) {
        this.className = ConfigKeys.getCompiledClassName(element, "script");
    }

    public void execute(boolean methodTrigger) {
        // An empty class name skips loading entirely, leaving script null so execute does nothing.
        if (className.length() != 0 && !loaded) {
            loadScript();
        }
        
        if (script != null) {
            try {
                script.run(GlobalScriptContext.getInstance());
            } catch (Throwable e) {
                TriggerLog.out.println("Script " + className + " threw an exception.");
                e.printStackTrace(TriggerLog.out);
            }
        }
    }
    
    private void loadScript() {
        try {
            script = (RunScript)SessionLoader.loadScript(className, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            TriggerLog.out.println("Could not load script " + className);
            e.printStackTrace(TriggerLog.out);
        }
        
        loaded = true;
    }
}
