/*
 * Applies the same origin and event recording as the EclipseLink probe to a mock JPA entity
 * manager. Its typed query result list becomes a query event, and its addObject and removeObject
 * map to operation kinds 6 and 5, the insert and delete kinds classifyQuery produces. Its persist
 * and remove calls record the current origin for the entity, so later events can be linked to
 * where they came from.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.structures.PayloadKey;
import com.zendeno.agent.util.InterceptionDefinition;

public class MockEntityManagerProbe extends JpaInterceptor {
    public static final String MOCK_ENTITY_MANAGER_CLASS = "com/ejt/mock/jpa/MockEntityManager";

    public MockEntityManagerProbe(JpaProbe owner, boolean queryMode) {
        super(owner, queryMode);
    }

    /**
     * Maps the entity to the owner's current origin, replacing any earlier entry.
     */
    public void recordObjectEntry(Object target) {
        if (this.contextImpl.isRecording()) {
            JpaProbe.ProbeState state = this.getOwnerState();
            PayloadKey activeOrigin = this.owner.currentOrigin(state);

            state.entityOrigins.put(target, activeOrigin);
        }
    }

    public void recordOperation(int operationKind, Object payload) {
        if (this.contextImpl.isRecording()) {
            // No marker is passed, and the payload itself is the event target.
            this.owner.startEvent(this.getOwnerState(), null, payload, operationKind, true, true);
        }
    }

    public void flushCalls() {
        this.owner.completeOperation(this.getOwnerState());
    }

    public void recordQueryText(Object queryText) {
        if (this.contextImpl.isRecording()) {
            // Replaces any existing timing event unconditionally, unlike the EclipseLink probe,
            // which keeps the first one; kind 0 is used.
            this.getOwnerState().timing.event = new JpaProbe.DescribedPayload(this.contextImpl, queryText.toString(), 0, null);
        }
    }

    public void finishOperation() {
        this.owner.endRequest();
    }

    @Override
    public InterceptionDefinition[] getBaseInterceptionMethods() {
        return new InterceptionDefinition[]{
                new InterceptionDefinition("com/ejt/mock/jpa/MockTypedQuery", "getResultList", "()Ljava/util/List;", 34359755008L).setTargetMethodName("query")
        };
    }

    @Override
    public InterceptionDefinition[] getExtraInterceptionMethods() {
        // Each entry's integer array lists the argument position given for it; both mutators and
        // both lifecycle calls take the entity as argument zero.
        return new InterceptionDefinition[]{
                new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "addObject", "(Ljava/lang/Object;)V", 16384L).setTargetMethodName("operation_6")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "removeObject", "(Ljava/lang/Object;)V", 16384L).setTargetMethodName("operation_5")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "persist", "(Ljava/lang/Object;)V", 6144L).setTargetMethodName("origin")
                        .setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(MOCK_ENTITY_MANAGER_CLASS, "remove", "(Ljava/lang/Object;)V", 6144L).setTargetMethodName("origin")
                        .setEnterParameterIndices(new int[]{0})
        };
    }
}
