package com.zendeno.agent;

import com.zendeno.agent.util.InterceptionCategory;
import com.zendeno.agent.util.InterceptionDefinition;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The registration hands each definition to the engine through the fields that the registry looks up by name.
 */
class InterceptionRegistryTest {

    static {
        NativeLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path")); // the stand-in in target/bin/<platform>
    }

    @Test
    void definitionsRegisterWithoutErrors() throws Exception {
        InterceptionDefinition definition = new InterceptionDefinition("org/example/Client", "execute",
                "(Ljava/lang/Object;Ljava/lang/Object;)V", InterceptionDefinition.FLAG_16)
                .setTargetMethodName("clientExecute").setEnterParameterIndices(new int[] {0, 1}).setFilterIndex(1)
                .setFilter(InterceptionCategory.JMS);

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
    }
}
