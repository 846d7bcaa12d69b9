/*
 * Changes module exports, opens and reads at run time (Java 9 and later), as the command-line
 * options --add-exports, --add-opens and --add-reads would. The agent has no Instrumentation, so
 * the work is done by the JDK's own implementation methods on java.lang.Module (implAddExports,
 * implAddOpens, implAddReads), called through the JDK's trusted lookup
 * MethodHandles.Lookup.IMPL_LOOKUP. That lookup is read once with sun.misc.Unsafe (module
 * jdk.unsupported, which exports it to everyone); the tree's ReflectionUtil cannot be used here
 * because its own initialization calls addOpens. Packages are exported and opened to the module
 * of the agent's classes, that is the module of this class.
 */
package com.zendeno.agent.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

public class ModuleHelper {

    /**
     * True in a process whose main class is one of this product's own programs (the command-line
     * tools and the helper service), false in a profiled VM, where the main class is the
     * application's. sun.java.command holds the main class and its arguments.
     */
    private static final boolean FRONTEND;

    static {
        String command = System.getProperty("sun.java.command", "");
        FRONTEND = command.startsWith("com.zendeno.") && !command.startsWith("com.zendeno.agent.");
    }

    public static boolean isFrontend() {
        return FRONTEND;
    }

    /**
     * Exports the package of the module of cls to the agent's module.
     */
    public static void addExports(Class<?> cls, String packageName) {
        Module module = cls.getModule();
        Module agentModule = ModuleHelper.class.getModule();
        if (!module.isExported(packageName, agentModule)) {
            invoke(Handles.ADD_EXPORTS, module, packageName, agentModule);
        }
    }

    /**
     * Opens the package of the module of cls to the agent's module, so that setAccessible
     * succeeds on its members.
     */
    public static void addOpens(Class<?> cls, String packageName) {
        Module module = cls.getModule();
        Module agentModule = ModuleHelper.class.getModule();
        if (!module.isOpen(packageName, agentModule)) {
            invoke(Handles.ADD_OPENS, module, packageName, agentModule);
        }
    }

    /**
     * Lets the source module read the target module.
     */
    public static void addReads(Module source, Module target) {
        if (!source.canRead(target)) {
            try {
                Handles.ADD_READS.invokeExact(source, target);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }

    private static void invoke(MethodHandle handle, Module module, String packageName, Module other) {
        try {
            handle.invokeExact(module, packageName, other);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * Looked up on first use; if the lookup fails, every later use fails with
     * NoClassDefFoundError, which the callers catch as a Throwable.
     */
    private static class Handles {
        static final MethodHandle ADD_EXPORTS;
        static final MethodHandle ADD_OPENS;
        static final MethodHandle ADD_READS;

        static {
            try {
                MethodHandles.Lookup lookup = trustedLookup();
                MethodType packageToModule = MethodType.methodType(void.class, String.class, Module.class);
                ADD_EXPORTS = lookup.findVirtual(Module.class, "implAddExports", packageToModule);
                ADD_OPENS = lookup.findVirtual(Module.class, "implAddOpens", packageToModule);
                ADD_READS = lookup.findVirtual(Module.class, "implAddReads", MethodType.methodType(void.class, Module.class));
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private static MethodHandles.Lookup trustedLookup() throws Exception {
            Field theUnsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafeField.get(null);
            Field implLookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            return (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(implLookupField),
                    unsafe.staticFieldOffset(implLookupField));
        }
    }
}
