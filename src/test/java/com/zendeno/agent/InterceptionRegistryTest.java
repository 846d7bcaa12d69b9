package com.zendeno.agent;

import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The registration hands each definition to the engine through the fields the registry looks up; each of the
 * engine's slots must read what the builder that the probes use has set.
 */
class InterceptionRegistryTest {

    static {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
    }

    @Test
    void definitionFieldsReachTheEngine() throws Exception {
        InterceptionMethod related = new InterceptionMethod("org/example/Driver", "connect", "()V");
        InterceptionDefinition definition = new InterceptionDefinition("org/example/Client", "execute",
                "(Ljava/lang/Object;Ljava/lang/Object;)V", InterceptionDefinition.FLAG_16)
                .setTargetMethodName("clientExecute").setEnterParameterIndices(new int[] {0, 1}).setFilterIndex(1)
                .setFilter(InterceptionCategory.JMS).setPriority(300).setEnterMethods(new InterceptionMethod[] {related});
        definition.setTargetClassName("com/zendeno/agent/callee/PM2Callee");
        definition.setInterceptorId(-2);

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            InterceptionRegistry.registerInterceptions(new InterceptionDefinition[] {definition});
        } finally {
            System.setErr(err);
        }
        // a field the registry looks up under a name the class does not have is printed, and nothing is registered
        assertEquals("", captured.toString());

        // the engine's slots, in the order of registerInterceptions0, and what each must read
        assertEquals("org/example/Client", read(InterceptionMethod.class, "className", definition));
        assertEquals("execute", read(InterceptionMethod.class, "methodName", definition));
        assertEquals("(Ljava/lang/Object;Ljava/lang/Object;)V", read(InterceptionMethod.class, "methodSignature", definition));
        assertArrayEquals(new int[] {0, 1}, (int[]) read(InterceptionDefinition.class, "enterParameterIndices", definition));
        assertEquals(1, read(InterceptionDefinition.class, "filterIndex", definition));
        assertEquals("clientExecute", read(InterceptionDefinition.class, "targetMethodName", definition));
        assertEquals("com/zendeno/agent/callee/PM2Callee", read(InterceptionDefinition.class, "targetClassName", definition));
        assertEquals(InterceptionDefinition.FLAG_16, read(InterceptionDefinition.class, "flags", definition));
        assertEquals(InterceptionCategory.JMS, read(InterceptionDefinition.class, "filter", definition));
        assertEquals(-2, read(InterceptionDefinition.class, "interceptorId", definition));
        assertEquals(300, read(InterceptionDefinition.class, "priority", definition));
        assertArrayEquals(new InterceptionMethod[] {related}, (Object[]) read(InterceptionDefinition.class, "enterMethods", definition));
        assertEquals(InterceptionCategory.JMS.getIndex(), InterceptionRegistry.getClassLoaderContextId(definition));
    }

    private static Object read(Class<?> declaringClass, String name, Object definition) throws Exception {
        Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(definition);
    }
}
