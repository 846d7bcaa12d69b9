/*
 * Classifies a class by walking its superclass chain and, at each level, its directly declared
 * interfaces and their superinterfaces. It matches type names for servlet, JSP page and filter
 * types in the javax or jakarta namespace, plus the Jetty Handler interface. Separately, it caches
 * one integer tag per class name and notifies subclasses of new non-zero tags through
 * onTypeTagged.
 */
package com.zendeno.agent.probe;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ServletDetector
{
    private static final String JAVAX_HTTP_SERVLET = "javax.servlet.http.HttpServlet";

    private static final String JAKARTA_HTTP_SERVLET = "jakarta.servlet.http.HttpServlet";

    private static final String JAVAX_HTTP_JSP_PAGE = "javax.servlet.jsp.HttpJspPage";

    private static final String JAKARTA_HTTP_JSP_PAGE = "jakarta.servlet.jsp.HttpJspPage";

    private static final String JAVAX_FILTER = "javax.servlet.Filter";

    private static final String JAKARTA_FILTER = "jakarta.servlet.Filter";

    private static final String JETTY_HANDLER = "org.eclipse.jetty.server.Handler";

    public abstract void onTypeMatched(Class clazz, String target, int flags);

    public abstract void onTypeUnmatched(Class clazz, String target, int flags);

    public abstract void onTypeTagged(Class clazz, int typeTag);

    private ConcurrentHashMap<String, Integer> typeCache;

    protected ServletDetector()
    {
        try
        {
            typeCache = new ConcurrentHashMap<String, Integer>();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Returns null for a null class or a name that has not been tagged.
     */
    public Integer getTypeTag(Class clazz)
    {
        return clazz != null ? typeCache.get(clazz.getName()) : null;
    }

    /**
     * The first tag per class name wins; later calls return false without a callback. Tag 0 is
     * stored but triggers no callback, and it still blocks later non-zero tags. Because the cache
     * is keyed by name, same-named classes from different loaders share one entry.
     */
    public boolean tagType(Class clazz, int typeTag)
    {
        if(clazz == null)
        {
            return false;
        }

        String className = clazz.getName();
        Integer originTypeTag = typeCache.get(className);
        if(originTypeTag == null)
        {
            typeCache.put(className, typeTag);

            if(typeTag != 0)
            {
                onTypeTagged(clazz, typeTag);
                return true;
            }
        }

        return false;
    }

    public int detectServletType(boolean jakarta, Class clazz)
    {
        return detectServletTypeRecursive(jakarta, clazz, false);
    }

    /**
     * Returns 2 if a declared interface is or extends HttpJspPage. Returns 1 for a Jetty Handler
     * or when the direct superclass is named HttpServlet. Returns 5 when a Filter interface was
     * seen but the chain ends with no other match, and 0 otherwise. Interfaces are checked before
     * the superclass at each level. Example: a class extending Object and implementing Filter sets
     * hasFilter, recurses on Object, finds a null superclass and returns 5.
     */
    private static int detectServletTypeRecursive(boolean jakarta, Class clazz, boolean hasFilter)
    {
        if(clazz == null)
        {
            return 0;
        }
        if(clazz.isInterface())
        {
            // interfaces are never detected
            return 0;
        }

        Class[] interfaces = clazz.getInterfaces();
        for(Class ifClazz : interfaces)
        {
            if(isOrImplements(ifClazz, jakarta ? JAKARTA_HTTP_JSP_PAGE : JAVAX_HTTP_JSP_PAGE))
            {
                return 2;
            }
            if(isOrImplements(ifClazz, JETTY_HANDLER))
            {
                return 1;
            }
            if(isOrImplements(ifClazz, jakarta ? JAKARTA_FILTER : JAVAX_FILTER))
            {
                hasFilter = true;
            }
        }

        Class superClass = clazz.getSuperclass();
        if (superClass == null)
        {
            return hasFilter ? 5 : 0;
        }
        if (superClass.getName().equals(jakarta ? JAKARTA_HTTP_SERVLET : JAVAX_HTTP_SERVLET))
        {
            return 1;
        }

        return detectServletTypeRecursive(jakarta, superClass, hasFilter);
    }

    /**
     * Searches depth-first through superinterfaces by name only, so a type from any class loader
     * with the expected name matches.
     */
    private static boolean isOrImplements(Class secondClass, String expectedInterface)
    {
        if(secondClass.getName().equals(expectedInterface))
        {
            return true;
        }

        return implementsInterface(secondClass, expectedInterface);
    }

    private static boolean implementsInterface(Class clazz, String name)
    {
        Class[] interfaces = clazz.getInterfaces();
        for(Class ifClazz : interfaces)
        {
            if(isOrImplements(ifClazz, name))
            {
                return true;
            }
        }

        return false;
    }
}
