/*
 * Serves as the base for probe settings. Subclasses write themselves to and read themselves from
 * org.jdom2 elements through static helpers that reach those classes only by reflection, so jdom2
 * must be loadable only when a helper runs. loadFrom reads the agent's XMLElement configuration
 * into two maps: one script class name per class property, and a list of script class names per
 * script property. loadScript and getScriptClassNames read those maps afterwards, so both return
 * null before loadFrom runs. A per-thread quiet flag decides whether the attribute setters skip
 * default values.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.config.AgentFeature;
import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.ThreadLocalFactory.ThreadLocalInitializer;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class ProbeConfiguration implements Cloneable
{
    private Map<String, String> scriptByProperty;

    private Map<String, String[]> scriptClassNamesByProperty;

    /**
     * The reflective handles are looked up lazily on the class of the first element passed, then
     * reused for all later calls. The static synchronized helpers serialize both the lookup and
     * the use.
     */
    private static Method getAttributeMethod;

    private static Method setAttributeMethod;

    private static Method getChildrenMethod;

    private static Method getNameMethod;

    private static Constructor<?> elementConstructor;

    private static Method addContentMethod;

    // when set, attributes are written even if they equal their defaults
    private static final ThreadLocal<Boolean> quietFlag = RuntimeSupportHolder.getInstance()
            .createThreadLocal(new ThreadLocalInitializer() {
                // createValue and initialValue both yield false, so each thread starts out not
                // quiet until it calls setQuiet(true).
                public Boolean createValue() {
                    return false;
                }

                public Object initialValue() {
                    return createValue();
                }
            });

    /**
     * Affects only the calling thread, and the value stays on that thread until it is set again.
     */
    public static void setQuiet(boolean quiet) {
        quietFlag.set(quiet);
    }

    public static boolean isQuiet() {
        return quietFlag.get();
    }

    public abstract void writeTo(Object classifiersElement);

    public abstract void readFrom(Object element);

    /**
     * The default is passed as a string through getStringAttribute. parseBoolean maps anything
     * other than "true" (case-insensitive) to false, so an attribute value of "yes" reads as
     * false.
     */
    protected static synchronized boolean getBooleanAttribute(Object element, String name,
                                                              boolean def) {
        return Boolean.parseBoolean(getStringAttribute(element, name, Boolean.toString(def)));
    }

    /**
     * Reflection failures are wrapped in RuntimeException. An exception thrown by
     * getAttributeValue itself arrives as an InvocationTargetException inside that wrapper.
     */
    protected static synchronized String getStringAttribute(Object element, String name,
                                                            String def) {
        if (getAttributeMethod == null) {
            try {
                getAttributeMethod = element.getClass().getMethod("getAttributeValue", String.class,
                        String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            return (String) getAttributeMethod.invoke(element, name, def);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only when the value differs from the default or quiet is on. Example: value false,
     * default false and not quiet writes nothing, so readers must use the same default to get the
     * value back.
     */
    protected static synchronized void setBooleanAttribute(Object element, String name,
                                                           boolean value, boolean def) {
        if (value != def || isQuiet()) {
            setAttribute(element, name, Boolean.toString(value));
        }
    }

    protected static synchronized void setIntAttribute(Object element, String name,
                                                       int value, int def) {
        if (value != def || isQuiet()) {
            setAttribute(element, name, String.valueOf(value));
        }
    }

    /**
     * value must be non-null because value.equals is called on it. A null def means any value is
     * written.
     */
    protected static synchronized void setStringAttribute(Object element, String name,
                                                          String value, String def) {
        if (!value.equals(def) || isQuiet()) {
            setAttribute(element, name, value);
        }
    }

    protected static synchronized void setAttribute(Object element, String name, String value) {
        if (setAttributeMethod == null) {
            try {
                setAttributeMethod = element.getClass().getMethod("setAttribute", String.class,
                        String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            setAttributeMethod.invoke(element, name, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The parameter type org.jdom2.Content is resolved by name, and a missing class surfaces as a
     * RuntimeException.
     */
    protected static synchronized void addContent(Object element, Object child) {
        if (addContentMethod == null) {
            try {
                addContentMethod = element.getClass().getMethod("addContent",
                        Class.forName("org.jdom2.Content"));
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            addContentMethod.invoke(element, child);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Child names are compared ignoring case. The getName handle is taken from the parent
     * element's class and invoked on each child, so children must share that class. Returns a new
     * list, which is empty when nothing matches.
     */
    protected static synchronized List<Object> getChildrenByName(Object element, String childrenName) {
        if (getChildrenMethod == null) {
            try {
                getChildrenMethod = element.getClass().getMethod("getChildren");
                getNameMethod = element.getClass().getMethod("getName");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            List<Object> children = new ArrayList<Object>();
            for (Object child : (List<Object>) getChildrenMethod.invoke(element)) {
                if (((String) getNameMethod.invoke(child)).equalsIgnoreCase(childrenName)) {
                    children.add(child);
                }
            }
            return children;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an org.jdom2.Element with the given name; the constructor is cached on the first
     * call.
     */
    protected static synchronized Object newElement(String name) {
        if (elementConstructor == null) {
            try {
                elementConstructor = Class.forName("org.jdom2.Element").getConstructor(String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            return elementConstructor.newInstance(name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads single-script class properties first, then script-list properties. Each loader
     * replaces its map only when the matching property array is non-null; otherwise the previous
     * map is kept.
     */
    public void loadFrom(XMLElement element) throws IOException
    {
        loadEnabledScripts(element);
        loadScriptEntries(element);
    }

    /**
     * A property counts only if its element exists and has enabled="true" (the default is false).
     * Inside it, only children named "entry" with a script child that has compiledClassName and
     * enabled (default true) contribute. Example: two entries, one disabled, give a one-element
     * array. Properties with no enabled entries are absent from the map, not mapped to empty
     * arrays.
     */
    protected void loadScriptEntries(XMLElement element) throws IOException
    {
        String[] scriptProperties = getScriptProperties();
        if(scriptProperties != null)
        {
            scriptClassNamesByProperty = new HashMap<String, String[]>();
            for(String property : scriptProperties)
            {
                XMLElement propertyElement = ConfigKeys.getChildElement(element, property);
                if(propertyElement == null)
                    continue;
                if(!propertyElement.getBooleanAttribute("enabled", false))
                    continue;
                Vector propertyChildren = propertyElement.getChildren();
                List classNames = new ArrayList();
                for(int i = 0; i < propertyChildren.size(); i++)
                {
                    XMLElement entryElement = (XMLElement)propertyChildren.get(i);
                    if(!entryElement.getName().equals("entry"))
                        continue;
                    XMLElement scriptElement = ConfigKeys.getChildElement(entryElement, "script");
                    if(scriptElement == null)
                        continue;
                    String scriptClassName = scriptElement.getStringAttribute("compiledClassName");
                    if(scriptClassName == null)
                        continue;
                    boolean enabled = scriptElement.getBooleanAttribute("enabled", true);
                    if(enabled)
                    {
                        classNames.add(scriptClassName);
                    }
                }

                if(!classNames.isEmpty())
                    scriptClassNamesByProperty.put(property, (String[])classNames.toArray(new String[0]));
            }

        }
    }

    /**
     * Here the script element defaults to disabled, unlike entries in loadScriptEntries, which
     * default to enabled. Each property maps to at most one class name.
     */
    protected void loadEnabledScripts(XMLElement element) throws IOException
    {
        String[] scriptProperties = getClassProperties();
        if (scriptProperties != null)
        {
            scriptByProperty = new HashMap<String, String>();
            for (String scriptProperty : scriptProperties)
            {
                XMLElement propertyElement = ConfigKeys.getChildElement(element, scriptProperty);
                if (propertyElement == null)
                {
                    continue;
                }
                XMLElement scriptElement = ConfigKeys.getChildElement(propertyElement, "script");
                if (scriptElement == null)
                {
                    continue;
                }
                boolean enabled = scriptElement.getBooleanAttribute("enabled", false);
                if (!enabled)
                {
                    continue;
                }
                String scriptClassName = scriptElement.getStringAttribute("compiledClassName");
                if (scriptClassName == null)
                {
                    continue;
                }
                scriptByProperty.put(scriptProperty, scriptClassName);
            }
        }
    }

    /**
     * Returns null when the property has no enabled script or loadFrom has not run. Loading uses
     * the system class loader, and any Throwable is printed to stderr and turned into null, so
     * callers see a load failure the same way as a missing script.
     */
    protected final Script loadScript(String property)
    {
        String scriptClassName = lookupScriptName(property);
        if (scriptClassName == null)
        {
            return null;
        }
        try {
            return SessionLoader.loadScript(scriptClassName, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            System.err.println("Could not load script for probe property " + property);
            t.printStackTrace();
            return null;
        }
    }

    private String lookupScriptName(String property)
    {
        return scriptByProperty != null ? scriptByProperty.get(property) : null;
    }

    /**
     * Returns null both for unknown properties and for properties with no enabled entries.
     */
    protected final String[] getScriptClassNames(String property)
    {
        return scriptClassNamesByProperty != null ? scriptClassNamesByProperty.get(property) : null;
    }

    /**
     * The default null makes loadScriptEntries skip everything; getClassProperties does the same
     * for loadEnabledScripts.
     */
    public String[] getScriptProperties()
    {
        return null;
    }

    public String[] getClassProperties() {
        return null;
    }

    public String[] getCallSiteNames(String property)
    {
        return null;
    }

    public String[] getTargetNames(String property)
    {
        return null;
    }

    public Class getTargetClass(String property) { return null; }

    public Class getSourceClass(String property)
    {
        return null;
    }

    public boolean isEnabledFor(String property)
    {
        return true;
    }

    public void exportScript(String key, String wizardType, File file) throws IOException
    {
    }

    /**
     * Makes a shallow copy, so the clone shares the script maps with the original. The class
     * implements Cloneable, so Object.clone does not throw here.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *  Result is guaranteed to be sorted in ascending order.
     */
    public EnumSet<AgentFeature> getChangedFeatures(ProbeConfiguration oldConfig) {
        // Relies on equals. Without an override, equals is identity, so any other instance,
        // including a clone, reports CORE as changed.
        if (!equals(oldConfig)) {
            return  EnumSet.of(AgentFeature.CORE);
        }

        return EnumSet.noneOf(AgentFeature.class);
    }

    /**
     * Maps one legacy probe name to its replacement. Every other name, including null, passes
     * through unchanged because equals is called on the constant.
     */
    public static String mapLegacyProbe(String probe)
    {
        if ("builtin.ServletProbe".equals(probe))
        {
            return "builtin.HttpServerProbe";
        }
        return probe;
    }
}
