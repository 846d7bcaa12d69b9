/*
 * Registry of namers keyed by enum class. nameOf uses the namer registered for the constant's enum
 * when there is one, and otherwise falls back to the constant's name().
 */
package com.zendeno.agent;

import java.util.HashMap;
import java.util.Map;

public class EnumNames {

    private static Map<Class, EnumNamer> namers = new HashMap<>();

    public static <E extends Enum<E>> void register(Class<E> cls, EnumNamer<E> namer) {
        // Registering again for the same class replaces the earlier namer.
        namers.put(cls, namer);
    }

    public static <E extends Enum<E>> String nameOf(E e) {
        EnumNamer<E> namer = findNamer(e);
        if (namer != null) {
            return namer.nameOf(e);
        } else {
            return e.name();
        }
    }

    private static <E extends Enum<E>> EnumNamer<E> findNamer(E e) {
        // Uses getDeclaringClass rather than getClass, so constants with their own bodies still
        // find the namer registered for their enum.
        Class<?> cls = e.getDeclaringClass();
        EnumNamer<E> namer = namers.get(cls);
        return namer;
    }
}
