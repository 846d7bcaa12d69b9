package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.callee.PM40Callee;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A user's embedded probe classes (a payload probe and a split probe), reached through the hooks of PM40Callee as the
 * embedded API calls reach them: each is registered on first use and records the payloads of its calls.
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
    void embeddedProbesAreRegisteredOnFirstUseAndRecordTheirPayloads() throws Throwable {
        RecordedProbes.initialize();
        Class<?> api = EmbeddedProbeTest.class; // stands for the embedded API class that makes the call

        PM40Callee.__ejt_i_enter_registerPayload(api, QueryProbe.class);
        Agent.setProbeRecording(QueryProbe.class.getName(), true, true, null, false);
        for (int i = 0; i < 2; i++) {
            PM40Callee.__ejt_i_enter_enterPayload(api, QueryProbe.class);
            PM40Callee.__ejt_i_enter_exitPayload("SELECT 1");
        }
        assertEquals(Map.of("SELECT 1", 2), RecordedProbes.payloadCounts(QueryProbe.class.getName()));

        PM40Callee.__ejt_i_enter_registerSplit(api, CheckoutProbe.class);
        Agent.setProbeRecording(CheckoutProbe.class.getName(), true, true, null, false);
        PM40Callee.__ejt_i_enter_enterSplit(api, CheckoutProbe.class, "/cart/checkout");
        PM40Callee.__ejt_i_enter_exitSplit();
        assertEquals(Map.of("/cart/checkout", 1), RecordedProbes.payloadCounts(CheckoutProbe.class.getName()));
    }
}
