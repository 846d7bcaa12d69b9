/*
 * Keeps one ByteMapClassLoader per parent class loader and gives it the class bytes before each
 * Class.forName call. Classes are thus defined from a byte map with the caller's loader as parent.
 * The per-parent loaders are held through WeakReferences in a BoundedMap, and all public access is
 * synchronized.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.util.collections.BoundedMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches loaded classes for subsequent re-use.
 */
public class DefinedClassCache
{
    private ByteMapClassLoader defaultLoader = new ByteMapClassLoader(null);
    /**
     * A cleared WeakReference counts as a missing entry, and loaderFor then creates and stores a
     * fresh loader.
     */
    private BoundedMap<ClassLoader, WeakReference<ByteMapClassLoader>> loaderCache = new BoundedMap<ClassLoader, WeakReference<ByteMapClassLoader>>();
    private Map<String, byte[]> definedBytes = new HashMap<String, byte[]>();

    /**
     * Clears the internal class cache. This means after the next
     * class file is provided, potentially a new ClassLoader will be
     * created to make sure no previously loaded classes are 
     * reused.
     */
    public synchronized void clearCache()
    {
        // defaultLoader is in neither map and is replaced on clearing.
        definedBytes.clear();
        loaderCache.clear();
        defaultLoader = new ByteMapClassLoader(null);
    }

    /**
     * Loads a class, reusing previously loaded versions if possible.
     */
    @SuppressWarnings("unchecked")
    public synchronized Class loadClass(String className, Map<String, byte[]> classBytes, ClassLoader possibleParentLoader) throws ClassNotFoundException {
        // Passing true to Class.forName runs the class's static initialization before it is
        // returned.
        ByteMapClassLoader loader = loaderFor(possibleParentLoader);
        loader.setClassBytes(classBytes);
        return Class.forName(className, true, loader);
    }

    /**
     * Looks up the class loader for a certain parent.
     */
    private ByteMapClassLoader loaderFor(ClassLoader parent)
    {
        // A null parent always maps to the current defaultLoader, which was itself created with a
        // null parent.
        if (parent == null) {
            return defaultLoader;
        }
        ByteMapClassLoader loader = null;
        WeakReference<ByteMapClassLoader> loaderRef = loaderCache.get(parent);
        if (loaderRef != null)
        {
            loader = loaderRef.get();
        }
        if (loader == null) {
            loader = new ByteMapClassLoader(parent);
            loaderCache.put(parent, new WeakReference<ByteMapClassLoader>(loader));
        }
        return loader;
    }

    Map<String, byte[]> getDefinedBytes()
    {
        return definedBytes;
    }

}
