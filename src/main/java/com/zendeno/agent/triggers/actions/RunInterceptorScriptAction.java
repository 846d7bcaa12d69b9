/*
 * Runs compiled enter, exit and exception scripts when an intercepted method is entered, returns
 * or throws. The constructor resolves the three class names from the XML element and passes them
 * to the superclass inside a Target, a TriggerActionChain.ActionChainTarget. Each callback looks
 * up the Scripts for the class loader of the intercepted class, loading all three and caching them
 * through weak references, then invokes the matching script if it loaded. Any throwable from
 * loading or running a script is printed to the trigger log instead of propagating out of the
 * callback.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.scripts.InterceptorActionEnterScript;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.agent.triggers.TriggerActionChain;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.BoundedMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class RunInterceptorScriptAction extends InvokeInterceptorAction {
    public RunInterceptorScriptAction(XMLElement element) {
        super(new Target(
                ConfigKeys.getCompiledClassName(element, "enterScript"),
                ConfigKeys.getCompiledClassName(element, "exitScript"),
                ConfigKeys.getCompiledClassName(element, "exceptionScript")));
    }
    
    /**
     * Holds the three script class names and a cache of scripts built from them for each class
     * loader; a null or empty name means that phase has no script.
     */
    private static class Target implements TriggerActionChain.ActionChainTarget{
        /**
         * One loaded set of scripts for a single class loader; a field is null when its name was
         * empty or its class failed to load.
         */
        private static class Scripts {
            InterceptorActionEnterScript enterScript;
            InterceptorActionExitScript exitScript;
            InterceptorActionExceptionScript exceptionScript;
            
            private Scripts(InterceptorActionEnterScript enterScript,
                            InterceptorActionExitScript exitScript,
                            InterceptorActionExceptionScript exceptionScript) {
                this.enterScript = enterScript;
                this.exitScript = exitScript;
                this.exceptionScript = exceptionScript;
            }
        }
        
        private String classNameEnter;
        private String classNameExit;
        private String classNameException;
        
        // scripts are loaded once per class loader
        private Map<ClassLoader, WeakReference<Scripts>> classLoaderToScripts =
            Collections.synchronizedMap(new BoundedMap<ClassLoader, WeakReference<Scripts>>());
        
        public Target(String classNameEnter, String classNameExit, String classNameException) {
            this.classNameEnter = classNameEnter;
            this.classNameExit = classNameExit;
            this.classNameException = classNameException;
        }

        /**
         * Scripts are looked up on every call, so the first call for a new class loader pays for
         * loading; self and params go straight to the enter script.
         */
        public void methodEnter(Class runtimeClass, MethodIdentifier mid, Object self, Object[] params) {
            try{
                Scripts scripts = getScripts(runtimeClass);
                if (scripts.enterScript != null) {
                    scripts.enterScript.handleEnter(GlobalScriptContext.getInstance(), self, params);
                }
            } catch(Throwable t){
                t.printStackTrace(TriggerLog.out);
            }
        }
                        
        public void methodExit(Class runtimeClass, MethodIdentifier mid, Object result) {
            try{
                Scripts scripts = getScripts(runtimeClass);
                if (scripts.exitScript != null) {
                    scripts.exitScript.handleExit(GlobalScriptContext.getInstance(), result);
                }
            } catch(Throwable t){
                t.printStackTrace(TriggerLog.out);
            }
        }
            
        public void methodException(Class runtimeClass, MethodIdentifier mid, Throwable t ) {
            try{
                Scripts scripts = getScripts(runtimeClass);
                if (scripts.exceptionScript != null) {
                    scripts.exceptionScript.handleException(GlobalScriptContext.getInstance(), t);
                }
            } catch(Throwable tt){
                tt.printStackTrace(TriggerLog.out);
            }
        }
        
        private Scripts getScripts(Class runtimeClass) {
            ClassLoader classLoader = null;
            if (runtimeClass != null) {
                classLoader = runtimeClass.getClassLoader();
            }
            
            // A null class, or a class whose getClassLoader returns null, falls back to the system
            // class loader, so the map key is never null.
            if (classLoader == null) {
                classLoader = ClassLoader.getSystemClassLoader();
            }
            
            Scripts scripts = null;
            // The entry may be missing or its referent already collected; in either case all three
            // scripts are loaded again.
            Reference ref = classLoaderToScripts.get(classLoader);
            if (ref != null) {
                scripts = (Scripts)ref.get();
            }
            
            if (scripts == null) {
                scripts = new Scripts((InterceptorActionEnterScript)loadScript(classNameEnter, classLoader),
                                      (InterceptorActionExitScript)loadScript(classNameExit, classLoader),
                                      (InterceptorActionExceptionScript)loadScript(classNameException, classLoader));
                // Two threads missing at the same time can both load and put; the later put
                // replaces the earlier entry, and each caller still returns the set it built.
                classLoaderToScripts.put(classLoader, new WeakReference<>(scripts));
            }
            return scripts;
        }
        
        /**
         * Returns null for a null or empty name, or when loading fails after logging the class
         * name and stack trace.
         */
        private Script loadScript(String className, ClassLoader classLoader) {
            if (className == null || className.length() == 0) {
                return null;
            }
            
            try {
                return SessionLoader.loadScript(className, classLoader);
            } catch (Throwable e) {
                TriggerLog.out.println("Could not load script " + className);
                e.printStackTrace(TriggerLog.out);
            }
            
            return null;
        }
    }
}
