/*
 * Holds one script, given as class bytes, and evaluates it against context objects. registerClass
 * is called first with isFirst true for the main class, which resets all state, and then once for
 * each further class. For each context, the script class is defined through DefinedClassCache with
 * the context's class loader as parent, so the script can see the context's classes. One instance
 * per loader is cached through a WeakReference.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.scripts.EvalBooleanScript;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.agent.util.collections.BoundedMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ScriptEngine
{
    private static ScriptEngine INSTANCE = new ScriptEngine();

    private Map<ClassLoader, WeakReference<Script>> loaderScripts = new BoundedMap<ClassLoader, WeakReference<Script>>();
    private Map<String, byte[]> classBytes = new HashMap<String, byte[]>();
    private String mainClassName;
    private DefinedClassCache loaderCache = new DefinedClassCache();

    public static final String CONTEXT_PACKAGE = "com.zendeno.agent";

    private ScriptEngine()
    {
    }

    public static ScriptEngine getInstance()
    {
        return INSTANCE;
    }

    public void registerClass(boolean isFirst, String className, byte[] bytecode)
    {
        if (isFirst)
        {
            // Starting a new script drops the cached instances and replaces the DefinedClassCache,
            // so classes from the previous script are not reused.
            loaderScripts.clear();
            classBytes.clear();
            mainClassName = className;
            loaderCache = new DefinedClassCache();
        }
        classBytes.put(className, bytecode);
    }

    public boolean evaluateBoolean(Object context) throws Throwable
    {
        if (context == null)
        {
            return false;
        }
        // The cast expects the main class to implement EvalBooleanScript; otherwise a
        // ClassCastException reaches the caller.
        EvalBooleanScript script = (EvalBooleanScript)scriptFor(context);
        if (script != null)
        {
            return script.evaluate(GlobalScriptContext.getInstance(), context);
        }
        else
        {
            return false;
        }
    }

    private Script scriptFor(Object context) throws Throwable
    {
        Script script = null;
        ClassLoader targetLoader = context.getClass().getClassLoader();
        if (targetLoader == null)
        {
            // getClassLoader reports the bootstrap loader as null, so such contexts are mapped to
            // the system class loader and a non-null parent is always passed on.
            targetLoader = ClassLoader.getSystemClassLoader();
        }
        WeakReference<Script> reference = loaderScripts.get(targetLoader);
        if (reference != null)
        {
            script = reference.get();
        }
        if (script == null)
        {
            script = createScript(targetLoader);
            loaderScripts.put(targetLoader, new WeakReference<Script>(script));
        }
        return script;
    }

    private Script createScript(ClassLoader targetLoader) throws Throwable {
        Class<Script> contextClass = loaderCache.loadClass(mainClassName, classBytes, targetLoader);
        // Uses the public no-argument constructor. Failures in loading or construction propagate
        // through the throws clause.
        return contextClass.newInstance();
    }

    public String evaluateString(Object context) throws Throwable
    {
        if (context == null)
        {
            return null;
        }
        EvalStringScript script = (EvalStringScript)scriptFor(context);
        if (script != null)
        {
            return script.evaluate(GlobalScriptContext.getInstance(), context);
        } else
        {
            return null;
        }
    }
}
