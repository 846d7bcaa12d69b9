package com.zendeno.agent.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The lookups the context and JDBC probes use on library classes, and the Unsafe access of
 * ThreadUtil, LockCallee8, CoroutineProbe and ClassLoading.
 */
class ReflectionUtilTest {

    interface Named {
        default String kind() {
            return "named";
        }
    }

    static class Base implements Named {
        private String name = "base";

        private String secret() {
            return "from base";
        }
    }

    static class Derived extends Base {
        private String name = "derived";
    }

    public static class Defined {
    }

    @Test
    void lookupsWalkSuperclassesAndInterfaces() throws Exception {
        Derived derived = new Derived();
        assertEquals("from base", ReflectionUtil.findMethod(Derived.class, "secret").invoke(derived));
        assertEquals("named", ReflectionUtil.findMethod(Derived.class, "kind", ReflectionUtil.EMPTY_CLASSES).value
            .invoke(derived, ReflectionUtil.NO_ARGS));
        assertEquals("derived", ReflectionUtil.findField(Derived.class, "name").get(derived));

        // the declared lookups look at the class itself only
        assertNull(ReflectionUtil.findDeclaredMethod(Derived.class, "secret").value);
        assertEquals(Base.class, ReflectionUtil.findDeclaredField(Base.class, "name").value.getDeclaringClass());
    }

    @Test
    void missingMembersGiveNullOrNoSuchFieldException() {
        assertNull(ReflectionUtil.findField(Derived.class, "missing").value);
        assertNull(ReflectionUtil.findField(Derived.class, "missing").get(null));
        assertNull(ReflectionUtil.findMethod(Derived.class, "missing", String.class).invoke(null, "key"));
        assertNull(ReflectionUtil.findConstructor(Derived.class, String.class).invoke("key"));

        Derived derived = new Derived();
        assertThrows(NoSuchFieldException.class, () -> ReflectionUtil.readField(derived, Derived.class, null, "missing"));
        assertThrows(NoSuchFieldException.class,
            () -> ReflectionUtil.readField(derived, Derived.class, "com.example.Other", "name"));
        assertEquals("default", ReflectionUtil.getFieldValue(derived, Derived.class, null, "missing", "default"));
    }

    @Test
    void readFieldPicksTheNamedDeclaringClass() throws Exception {
        Derived derived = new Derived();
        assertEquals("derived", ReflectionUtil.readField(derived, Derived.class, null, "name"));
        assertEquals("base", ReflectionUtil.readField(derived, Derived.class, Base.class.getName(), "name"));
        assertEquals("base", ReflectionUtil.getFieldValue(derived, Derived.class, Base.class.getName(), "name", null));
    }

    @Test
    void unsafeOfRunningJdkReadsFieldsAndDefinesClasses() throws IOException {
        Derived derived = new Derived();
        Field field = ReflectionUtil.findField(Base.class, "name").value;
        long offset = ReflectionUtil.objectFieldOffset2(field);
        assertNotEquals(0L, offset);
        assertEquals("base", ReflectionUtil.getObject2(derived, offset));

        String resource = "/" + Defined.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ReflectionUtilTest.class.getResourceAsStream(resource)) {
            in.transferTo(bytes);
        }
        ClassLoader loader = new ClassLoader(null) {
        };
        byte[] classFile = bytes.toByteArray();
        Class<?> defined = ReflectionUtil.defineClass(Defined.class.getName(), classFile, 0, classFile.length, loader, null);
        assertEquals(Defined.class.getName(), defined.getName());
        assertSame(loader, defined.getClassLoader());
    }
}
