/*
 * Reads class bytes from a jar entry and defines them in a chosen class loader through one of two
 * definers: a native one or a reflective one. loadClass asks a pluggable LoadCache first and reads
 * the jar only when the loader is non-null and the cache misses; each class it defines
 * successfully is recorded in that cache. defineClass can also dump each class's bytes to a
 * directory named by a system property before defining it. The definer is created lazily on first
 * use, falling back from native to reflective, and setLoadCache forces the reflective one.
 */
package com.zendeno.agent.probe.classloading;

import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.ReflectionUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClassLoading {
    /**
     * Resolved on first call and then reused; the field is not synchronized.
     */
    private static ClassLoader platformLoader;

    public static ClassLoader getPlatformLoader() {
        if (platformLoader == null) {
            // Looked up reflectively so the code also runs where getPlatformClassLoader does not
            // exist; any failure is logged, and the system loader is cached and returned instead.
            try {
                platformLoader = (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
            } catch (Throwable e) {
                ProbeErrorLogger.log(e);
                platformLoader = ClassLoader.getSystemClassLoader();
            }
        }

        return platformLoader;
    }

    public static ClassLoader getDefaultLoader() {
        // Java 9 and later use the platform loader, and earlier runtimes use the system loader.
        if (JavaVersion.isJava9OrLater()) {
            return getPlatformLoader();
        } else {
            return ClassLoader.getSystemClassLoader();
        }
    }

    public static Class loadClass(String name, String jarPath, ClassLoader targetLoader) {
        // A null loader means Class.forName uses the bootstrap loader. Cached names are resolved
        // the same way with initialize=false, so static initializers do not run here. A missing
        // class is logged and yields null.
        if (targetLoader == null || loadCache.isCached(targetLoader, name)) {
            try {
                return Class.forName(name, false, targetLoader);
            } catch (ClassNotFoundException e) {
                ProbeErrorLogger.log(e);
                return null;
            }
        }
        // A failed jar load is not cached, so the next call for the same name reads the jar again.
        Class cls = loadClassFromJar(name, jarPath, targetLoader);
        if (cls != null) {
            loadCache.cache(targetLoader, name, cls);
            return cls;
        } else {
            return null;
        }
    }

    public static Class loadClassFromJar(String name, String jarPath, ClassLoader targetLoader) {
        // Any Throwable from reading or defining, such as a missing jar or entry or a define
        // error, is logged and turned into null.
        try {
            byte[] bytecode = readClassBytes(name, jarPath);
            return defineClass(name, bytecode, targetLoader);
        } catch (Throwable e) {
            ProbeErrorLogger.log(e);
            return null;
        }
    }

    public static byte[] readClassBytes(String name, String jarPath) throws IOException {
        JarFile jarFile = new JarFile(jarPath);
        try {
            // The binary name becomes an entry path, e.g. "a.b.C" becomes "a/b/C.class"; the
            // entry's recorded size sets the array length, and readFully fills exactly that many
            // bytes.
            ZipEntry entry = jarFile.getEntry(name.replace('.', '/') + ".class");
            DataInputStream in = new DataInputStream(jarFile.getInputStream(entry));
            byte[] bytes = new byte[(int) entry.getSize()];
            in.readFully(bytes);
            return bytes;
        } finally {
            // Closing the JarFile also closes the entry streams opened from it.
            jarFile.close();
        }
    }

    /**
     * Read once when the class initializes; when the property is unset, no bytes are dumped.
     */
    private static final String generatedDir = System.getProperty("zendeno.generatedClassesDir");

    /**
     * The dump file is flat and keeps the dotted name, e.g. "a.b.C.class" in the dump directory. A
     * failed write is only printed, and the class is defined either way.
     */
    public static Class defineClass(String name, byte[] bytecode, ClassLoader targetLoader) {
        if (generatedDir != null) {
            try {
                FileOutputStream out = new FileOutputStream(new File(generatedDir, name + ".class"));
                try {
                    out.write(bytecode);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return defineWithDefiner(name, bytecode, targetLoader);        
    }

    private static Class defineWithDefiner(String name, byte[] bytecode, ClassLoader targetLoader) {
        // Constructing NativeDefiner runs its static initializer, which registers the native
        // method. Any failure there lands in the catch and selects the reflective definer, which
        // is kept from then on.
        if (definer == null) {
            try {
                definer = new NativeDefiner();
            } catch (Throwable e) {
                e.printStackTrace();
                definer = new DefaultDefiner();
            }
        }

        return definer.define(name, bytecode, targetLoader);
    }

    private interface Definer {
        Class define(String name, byte[] bytecode, ClassLoader targetLoader);
    }

    private static class NativeDefiner implements Definer {
        static {
            try {
                // Registration failure is rethrown so the class fails to initialize and the caller
                // falls back.
                NativeAgentMethods.register(NativeDefiner.class, 9);
            } catch (Throwable t) {
                t.printStackTrace();
                throw new RuntimeException(t);
            }
        }

        private static native Class define0(String name, byte[] bytecode, ClassLoader targetLoader);

        public Class define(String name, byte[] bytecode, ClassLoader targetLoader) {
            return define0(name, bytecode, targetLoader);
        }
    }

    private static class DefaultDefiner implements Definer {
        public Class define(String name, byte[] bytecode, ClassLoader targetLoader) {
            return ReflectionUtil.defineClass(name, bytecode, 0, bytecode.length, targetLoader, null);
        }
    }

    /**
     * Volatile so a definer chosen lazily or by setLoadCache is seen by other threads.
     */
    private static volatile Definer definer;

    public interface ThrowableHandler {
        void handle(Throwable t);
    }

    public interface LoadCache {
        boolean isCached(ClassLoader loader, String name);
        void cache(ClassLoader loader, String name, Class cls);
    }

    /**
     * With this default cache, every loadClass call with a non-null loader goes to the jar.
     */
    private static class NoopLoadCache implements LoadCache {
        public boolean isCached(ClassLoader loader, String name) {
            return false;
        }

        public void cache(ClassLoader loader, String name, Class cls) {}
    }

    private static volatile LoadCache loadCache = new NoopLoadCache();

    public static void setLoadCache(LoadCache cache) {
        // Installing a cache also switches definition to the reflective definer, replacing a
        // native one that may already have been chosen.
        definer = new DefaultDefiner();
        loadCache = cache;
    }
}
