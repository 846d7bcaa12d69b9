package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.callee.PM40Callee;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.probe.embedded.Payload;
import com.zendeno.api.probe.embedded.Split;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A program's embedded probe classes (a payload probe and a split probe), used through the embedded API
 * (com.zendeno.api.probe.embedded), whose methods reach the hooks of PM40Callee when the engine instruments them: each
 * probe is registered and records the payloads of its calls.
 */
class EmbeddedProbeTest {

    /** A payload probe as ReflectiveControlProbe reads it. */
    public static class QueryProbe {
        public String getName() {
            return "Queries";
        }

        public String getDescription() {
            return "queries of the shop";
        }

        public boolean isEvents() {
            return true;
        }

        public boolean isDefaultTelemetries() {
            return true;
        }

        public boolean isControlObjects() {
            return false;
        }

        public Class<?> getCustomTypes() {
            return null;
        }

        public String getControlObjectName(Object controlObject) {
            return "database";
        }
    }

    /** A payload probe of its own for the recursive case, so that its counts stand apart. */
    public static class TreeQueryProbe extends QueryProbe {
    }

    /** A split probe as ReflectiveFlagsProbe reads it. */
    public static class CheckoutProbe {
        public String getName() {
            return "Checkouts";
        }

        public String getDescription() {
            return null;
        }

        public boolean isEvents() {
            return true;
        }

        public boolean isDefaultTelemetries() {
            return false;
        }

        public boolean isPayloads() {
            return true;
        }

        public boolean isReentrant() {
            return false;
        }
    }

    @Test
    void aProgramsPayloadsAndSplitsThroughTheEmbeddedApiAreRecorded() throws Throwable {
        RecordedProbes.initialize();
        // each API call is preceded by the hook that the engine puts at the start of the API method
        PM40Callee.__ejt_i_enter_registerPayload(Payload.class, QueryProbe.class);
        Payload.register(QueryProbe.class);
        PM40Callee.__ejt_i_enter_registerSplit(Split.class, CheckoutProbe.class);
        Split.register(CheckoutProbe.class);
        Agent.setProbeRecording(QueryProbe.class.getName(), true, true, null, false);
        Agent.setProbeRecording(CheckoutProbe.class.getName(), true, true, null, false);

        for (String query : new String[] {"SELECT 1", "SELECT 2", "SELECT 1"}) {
            PM40Callee.__ejt_i_enter_enterPayload(Payload.class, QueryProbe.class);
            Payload.enter(QueryProbe.class);
            PM40Callee.__ejt_i_enter_exitPayload(query);
            Payload.exit(query);
        }
        for (String split : new String[] {"/cart/checkout", "/cart/view"}) {
            PM40Callee.__ejt_i_enter_enterSplit(Split.class, CheckoutProbe.class, split);
            Split.enter(CheckoutProbe.class, split);
            PM40Callee.__ejt_i_enter_exitSplit();
            Split.exit();
        }
        assertEquals(Map.of("SELECT 1", 2, "SELECT 2", 1), RecordedProbes.payloadCounts(QueryProbe.class.getName()));
        assertEquals(Map.of("/cart/checkout", 1, "/cart/view", 1), RecordedProbes.payloadCounts(CheckoutProbe.class.getName()));

        // every method that PayloadProbe intercepts is an API method with the descriptor that it names
        for (InterceptionDefinition definition : PM40Callee.probe.getInterceptionMethods()) {
            boolean found = false;
            for (Method method : Class.forName(definition.getClassName().replace('/', '.')).getDeclaredMethods()) {
                found |= method.getName().equals(definition.getMethodName()) && Type.getMethodDescriptor(method).equals(definition.getMethodSignature());
            }
            assertTrue(found, definition.getClassName() + "." + definition.getMethodName() + definition.getMethodSignature());
        }
    }

    @Test
    void aPayloadAroundRecursiveCallsOfItsOwnProbeIsRecordedAndTheProbeRecordsAfterIt() throws Throwable {
        RecordedProbes.initialize();
        PM40Callee.__ejt_i_enter_registerPayload(Payload.class, TreeQueryProbe.class);
        Payload.register(TreeQueryProbe.class);
        Agent.setProbeRecording(TreeQueryProbe.class.getName(), true, true, null, false);

        // a method that opens a payload and calls itself three times: the nested payloads of the same probe record nothing
        for (int depth = 0; depth < 4; depth++) {
            PM40Callee.__ejt_i_enter_enterPayload(Payload.class, TreeQueryProbe.class);
        }
        for (String query : new String[] {"SELECT inner", "SELECT inner", "SELECT inner", "SELECT outer"}) {
            PM40Callee.__ejt_i_enter_exitPayload(query);
        }
        // a later payload of the same probe on the same thread
        PM40Callee.__ejt_i_enter_enterPayload(Payload.class, TreeQueryProbe.class);
        PM40Callee.__ejt_i_enter_exitPayload("SELECT after");
        Map<String, Integer> counts = RecordedProbes.payloadCounts(TreeQueryProbe.class.getName());
        assertEquals(1, counts.get("SELECT outer"));
        assertEquals(1, counts.get("SELECT after"));
        assertNull(counts.get("SELECT inner"));
    }
}
