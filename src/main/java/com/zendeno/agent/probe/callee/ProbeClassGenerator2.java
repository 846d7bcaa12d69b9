/*
 * Generates with ASM a final probe class, plus a companion state class when needed, and defines
 * both through the given class loader. defineProbeClass walks the configured interceptions and
 * emits Enter, Exit and Exception methods for each one unless that hook is suppressed. Enter
 * records extra arguments into state fields, and Exit or Exception restores them before calling
 * the stage methods on the configured class. Entry data lives either in a pooled stack (pushed on
 * enter, popped on exit) or in one entry object guarded by a counter, so that only the outermost
 * call is recorded. Each stage call is wrapped so that throwables go to handleCustomThrowable.
 */
package com.zendeno.agent.probe.callee;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.injected.ContextHolder;
import com.zendeno.agent.probe.custom.ProbeBase;
import com.zendeno.agent.probe.intercept.InterceptParameter;
import com.zendeno.agent.probe.intercept.MethodInterception;
import com.zendeno.agent.probe.intercept.ProbeDefinition;
import com.zendeno.agent.probe.intercept.StageDescriptor;
import com.zendeno.agent.probe.injected.pool.ObjectPool;
import com.zendeno.agent.probe.injected.pool.PoolClassGenerator;
import com.zendeno.agent.probe.injected.pool.PoolClassGeneratorCache;
import com.zendeno.agent.probe.injected.pool.PoolItem;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.probe.injected.Payload;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;

public class ProbeClassGenerator2 {

    /**
     * Internal name of ContextHolder.State, on which the generated code invokes the split, payload
     * and timing callbacks.
     */
    private static final String hostType = Type.getInternalName(ContextHolder.State.class);
    private static final String probeTypeDesc = Type.getDescriptor(ProbeBase.class);
    public static final Type classType = Type.getType(Class.class);
    public static final Type throwableType = Type.getType(Throwable.class);
    public static final Type objectType = Type.getType(Object.class);
    public static final Type stringType = Type.getType(String.class);

    private static final String getStateName = "getState";
    /**
     * Descriptors for the inherited getState accessor, the probe's start methods, fillTiming and
     * the pool's pop, built from class references so they match those classes.
     */
    private static final String getStateDesc = "()L" + hostType + ";";
    private static final String startDesc = "(L" + hostType + ";)" + probeTypeDesc;
    private static final String fillTimingDesc = "(" + probeTypeDesc + ")V";
    private static final String popDesc = "()" + Type.getDescriptor(PoolItem.class);
    private static final String stackHelperName = Type.getInternalName(ObjectPool.class);

    private static final String stringDesc = Type.getDescriptor(String.class);
    private static final String payloadDesc = Type.getDescriptor(Payload.class);

    private static final String updatePayloadName = "updatePayload";
    private static final String exitSplitName = "exitSplit";

    /**
     * Shared by the generated getUnrecordedCreationText and the static control method it delegates
     * to: takes an Object, returns a String.
     */
    private static final String unrecordedDesc = "(Ljava/lang/Object;)Ljava/lang/String;";
    /**
     * Name of a boolean state field that is raised around Exit and Exception stage calls of
     * payload-returning interceptions.
     */
    private static final String countIncreasedName = "countIncreasedOther";

    private final ProbeDefinition config;
    private final ClassLoader loader;
    private final PoolClassGeneratorCache stackFactory;
    private final String internalName;
    /**
     * Internal name the generated code casts the state to: internalName plus "State" when some
     * interception needs state fields, otherwise ContextHolder.State itself, in which case no cast
     * is emitted.
     */
    private final String stateName;

    public ProbeClassGenerator2(ProbeDefinition config, ClassLoader loader, PoolClassGeneratorCache stackFactory, String internalName) {
        this.config = config;
        this.loader = loader;
        this.stackFactory = stackFactory;
        this.internalName = internalName;
        stateName = needsState() ? internalName + "State" : hostType;
    }

    public Class defineProbeClass(String interfaceName) {
        // COMPUTE_MAXS lets every method end with visitMaxs(0, 0). Stack map frames are not
        // computed, which the Java 5 class format declared below does not require.
        ClassWriter cb = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cb.visit(Opcodes.V1_5 /* java 5 */, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, internalName, null, ProbeClassGenerator.PROBE_TYPE_NAME, new String[]{ interfaceName });
        emitCreationText(cb);

        // Collects, in interception order, the state fields registered by Enter hooks; it drives
        // createState and the state class.
        List<FieldRefs> fieldRefsList = new ArrayList<FieldRefs>();

        for(int probeIndex = 0; probeIndex < config.getInterceptions().size(); probeIndex++) {
            MethodInterception interception = config.getInterceptions().get(probeIndex);
            InterceptionDefinition sig = interception.getSignature();
            // Stays null when Enter is suppressed or the interception needs no state fields; Exit
            // and Exception then only load the state.
            FieldRefs fieldRefs = null;

            if(interception.isEnterNotSuppressed()) {
                // Named as the target method name plus the ENTER display name, so a target foo
                // gives fooEnter. It takes the interception's own descriptor.
                final MethodVisitor emitter = cb.visitMethod(
                        Opcodes.ACC_PUBLIC,
                        sig.getTargetMethodName() + HookKind.ENTER,
                        interception.getDescriptor(),
                        null,
                        ProbeClassGenerator.EXCEPTION_TYPES
                );
                emitter.visitCode();

                // pl marks the single return at the end; counter checks jump there to skip the
                // rest of the hook for nested calls.
                Label pl = new Label();
                fieldRefs = emitEntryState(emitter, interception, probeIndex, pl);

                // Slot payloadSize already holds the state, so the start method's result goes into
                // payloadSize + 1 and is later handed to fillTiming.
                if(interception.returnsPayload() || interception.hasSplitPayloads()) {
                    emitter.visitVarInsn(Opcodes.ALOAD, 0);
                    emitter.visitVarInsn(Opcodes.ALOAD, interception.getPayloadSize());
                    String startName = interception.getReturnKind() == MethodInterception.ReturnKind.PAYLOAD ? "startEventPayload" : "startPayload";
                    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, internalName, startName, startDesc, false);
                    emitter.visitVarInsn(Opcodes.ASTORE, interception.getPayloadSize() + 1);
                }

                // Uses the state slot as the base for the boolean flag chosen by
                // payloadReturnName.
                if(interception.getEnterStage() != null) {
                    emitGuardedCall(emitter, interception, interception.getPayloadSize(), payloadReturnName(interception), new Runnable() {
                        public void run() {
                            emitEnterArguments(emitter, interception, interception.getPayloadSize());
                        }
                    });
                }

                if(interception.returnsPayload()) {
                    emitter.visitVarInsn(Opcodes.ALOAD, interception.getPayloadSize());
                    emitter.visitVarInsn(Opcodes.ALOAD, interception.getPayloadSize() + 1);
                    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, stateName, "fillTiming", fillTimingDesc, false);
                }


                finishMethod(emitter, pl);
            }

            // Final copy so the anonymous Runnables below can capture what Enter recorded.
            final FieldRefs fs = fieldRefs;

            if(interception.isExitNotSuppressed()) {
                final MethodVisitor emitter = cb.visitMethod(Opcodes.ACC_PUBLIC, sig.getTargetMethodName() + HookKind.EXIT, ProbeClassGenerator.exitDescriptor(interception), null, ProbeClassGenerator.EXCEPTION_TYPES);
                emitter.visitCode();
                Label pl = new Label();

                // Exit locals are laid out as follows: slot 0 is the probe, slot 1 the return
                // value when hasOwner holds, then the declaring class, then this when
                // isThisInConstructor holds, then the state at argBase and the entry at argBase +
                // 1. For example, with both flags argBase is 4: value 1, class 2, this 3, state 4,
                // entry 5.
                boolean hasOwner = ProbeClassGenerator.hasOwner(interception);
                final int argBase = 2 +
                        (hasOwner ? 1 : 0) +
                        (interception.isThisInConstructor() ? 1 : 0);

                // Restores what Enter recorded. For counter-guarded entries it jumps to pl unless
                // this exit closes the outermost call.
                emitStackPop(emitter, fs, argBase, pl);
                emitExitSplit(emitter, interception, argBase);
                if(interception.getExitStage() != null) {
                    emitGuardedCall(emitter, interception, argBase, countIncreasedName(interception), new Runnable() {
                        public void run() {
                            emitExitArguments(emitter, interception.getExitStage(), interception, fs, argBase, hasOwner ? 1 : -1, -1, hasOwner ? 2 : 1, interception.isThisInConstructor() ? argBase - 1 : -1);
                        }
                    });
                }
                emitExitPayload(emitter, interception, argBase);

                finishMethod(emitter, pl);
            }

            if(interception.isExceptionNotSuppressed()) {
                final MethodVisitor emitter = cb.visitMethod(Opcodes.ACC_PUBLIC,
                        sig.getTargetMethodName() + HookKind.EXCEPTION,
                        ProbeClassGenerator.exceptionDescriptor(interception),
                        null,
                        ProbeClassGenerator.EXCEPTION_TYPES
                );
                emitter.visitCode();
                Label pl = new Label();

                // Exception locals hold the exception in slot 1 and the declaring class in slot 2,
                // so the state starts at 3, or at 4 when this occupies slot 3.
                final int argBase = 3 +
                        (interception.isThisInConstructor() ? 1 : 0);

                emitStackPop(emitter, fs, argBase, pl);
                // Interceptions that also need the exit hook close the split as a normal exit
                // would; the others use exceptionPayloadSplit or exitSplit.
                if(interception.getNeedsExitHook()) {
                    emitExitSplit(emitter, interception, argBase);
                } else if(interception.isSplit()) {
                    String splitName = interception.hasSplitPayloads() ? "exceptionPayloadSplit" : "exitSplit";
                    emitter.visitVarInsn(Opcodes.ALOAD, argBase);
                    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, hostType, splitName, "()V", false);
                }

                if(interception.getExceptionStage() != null) {
                    emitGuardedCall(emitter, interception, argBase, countIncreasedName(interception), new Runnable() {
                        public void run() {
                            // This path has no return value, so RETURN parameters get null while
                            // EXCEPTION parameters read slot 1.
                            emitExitArguments(emitter, interception.getExceptionStage(), interception, fs, argBase, -1, 1, 2, interception.isThisInConstructor() ? argBase - 1 : -1);
                        }
                    });
                }

                // Mirrors the split choice above: exitPayload when the exit hook is needed, else
                // exceptionPayload for payload-returning interceptions.
                if(interception.getNeedsExitHook()) {
                    emitExitPayload(emitter, interception, argBase);
                } else if(interception.returnsPayload()) {
                    emitter.visitVarInsn(Opcodes.ALOAD, argBase);
                    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, hostType, "exceptionPayload", "()V", false);
                }

                finishMethod(emitter, pl);
            }

            // Only Enter produces field refs, so a suppressed Enter contributes no state fields.
            if(fieldRefs != null) {
                fieldRefsList.add(fieldRefs);
            }
        }

        PoolClassGenerator.writeConstructor(cb, ProbeClassGenerator.PROBE_TYPE_NAME);

        // createState returns a new state object, constructed with this probe as its argument. It
        // is emitted only when at least one state field exists.
        if(!fieldRefsList.isEmpty()) {
            String constructorDesc = "(L" + ProbeClassGenerator.PROBE_TYPE_NAME + ";)V";
            MethodVisitor cm = cb.visitMethod(Opcodes.ACC_PUBLIC, "createState", "()L" + hostType + ";", null, null);
            cm.visitTypeInsn(Opcodes.NEW, stateName);
            cm.visitInsn(Opcodes.DUP);
            cm.visitVarInsn(Opcodes.ALOAD, 0);
            cm.visitMethodInsn(Opcodes.INVOKESPECIAL, stateName, "<init>", constructorDesc, false);
            cm.visitInsn(Opcodes.ARETURN);
            cm.visitMaxs(0, 0);
            cm.visitEnd();

            // The state class is defined here, before the probe class is defined below.
            emitStateClass(stateName, constructorDesc, fieldRefsList);

        }

        cb.visitEnd();
        // Internal names use slashes; defineClass receives the dotted binary name.
        return ClassLoading.defineClass(internalName.replace('/', '.'), cb.toByteArray(), loader);
    }

    /**
     * Picks the boolean state field raised during the Enter stage call. The PAYLOAD return kind
     * gives splitPayloadReturn or payloadReturn, other payload-returning or split-payload
     * interceptions give countIncreasedOther, and everything else gives null, so no flag is
     * written.
     */
    private String payloadReturnName(MethodInterception interception) {
        String enterStageHandlerName = null;

        if (interception.getReturnKind() == MethodInterception.ReturnKind.PAYLOAD) {
            enterStageHandlerName = interception.isSplit() ? "splitPayloadReturn" : "payloadReturn";
        } else if (interception.returnsPayload() || interception.hasSplitPayloads()) {
            enterStageHandlerName = countIncreasedName;
        }

        return enterStageHandlerName;
    }

    /**
     * Null means emitSetRecordingFlag writes nothing.
     */
    private String countIncreasedName(MethodInterception interception) {
        return interception.returnsPayload() ? countIncreasedName : null;
    }

    /**
     * True when any interception has extra parameters or lacks the receiver, the two cases in
     * which emitEntryState creates state fields.
     */
    private boolean needsState() {
        for(MethodInterception interception : config.getInterceptions()) {
            if(!interception.getExtraParams().isEmpty() || !interception.needsReceiver()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a control object method configured, emits getUnrecordedCreationText(Object), which
     * returns that static method's result when non-null and a fixed fallback string otherwise.
     */
    private void emitCreationText(ClassWriter cb) {
        if(config.getControlObjectName() != null) {
            MethodVisitor cm = cb.visitMethod(Opcodes.ACC_PUBLIC, "getUnrecordedCreationText", unrecordedDesc, null, null);
            cm.visitCode();

            Label startLabel = new Label();
            Label catchLabel = new Label();
            Label endLabel = new Label();

            // Slot 2 keeps the result so the non-null branch can return it after IFNULL consumes
            // the duplicate.
            cm.visitLabel(startLabel);
            cm.visitVarInsn(Opcodes.ALOAD, 1);
            cm.visitMethodInsn(Opcodes.INVOKESTATIC, config.getClassName(), config.getControlObjectName(), unrecordedDesc, false);
            cm.visitInsn(Opcodes.DUP);
            cm.visitVarInsn(Opcodes.ASTORE, 2);
            cm.visitJumpInsn(Opcodes.IFNULL, catchLabel);
            cm.visitVarInsn(Opcodes.ALOAD, 2);
            cm.visitInsn(Opcodes.ARETURN);
            cm.visitLabel(endLabel);
            // A throwable from the control call lands at endLabel, is passed to
            // handleCustomThrowable, then falls through to the fallback. Both that path and the
            // null branch reach catchLabel with an empty stack.
            cm.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            cm.visitMethodInsn(Opcodes.INVOKESTATIC, ProbeClassGenerator.PROBE_TYPE_NAME, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
            cm.visitLabel(catchLabel);
            cm.visitLdcInsn("<no creation info available>");
            cm.visitInsn(Opcodes.ARETURN);

            cm.visitMaxs(0, 0);
            cm.visitEnd();
        }
    }

    /**
     * The state in slot baseStack receives exitPayload only for payload-returning interceptions.
     */
    private void emitExitPayload(MethodVisitor emitter, MethodInterception interception, int baseStack) {
        if(interception.returnsPayload()) {
            emitter.visitVarInsn(Opcodes.ALOAD, baseStack);
            emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, hostType, "exitPayload", "()V", false);
        }
    }

    /**
     * Split interceptions call exitPayloadSplit when split payloads exist, else exitSplit.
     */
    private void emitExitSplit(MethodVisitor emitter, MethodInterception interception, int baseStack) {
        if(interception.isSplit()) {
            String splitName = interception.hasSplitPayloads() ? "exitPayloadSplit" : "exitSplit";
            emitter.visitVarInsn(Opcodes.ALOAD, baseStack);
            emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, hostType, splitName, "()V", false);
        }
    }

    /**
     * pl sits directly before the only void return, so early jumps and normal flow leave through
     * the same instruction.
     */
    private void finishMethod(MethodVisitor emitter, Label pl) {
        emitter.visitLabel(pl);
        emitter.visitInsn(Opcodes.RETURN);
        emitter.visitMaxs(0, 0);
        emitter.visitEnd();
    }

    /**
     * Stores the state in slot payloadSize and records entry data. With extra parameters and a
     * receiver, the arguments are pushed onto the pooled stack field stack<i>. Without a receiver
     * they are written into the single entry object entry<i>, and only when counter<i> was zero.
     * With neither extras nor a receiver, only the counter is kept. Returns null when no state
     * field is needed.
     */
    private FieldRefs emitEntryState(MethodVisitor emitter, MethodInterception interception, int probeIndex, Label pl) {
        // The state is duplicated exactly when a GETFIELD or counter update follows, so it is
        // consumed and the stack is empty at pl.
        emitLoadState(emitter, (!interception.getExtraParams().isEmpty() || !interception.needsReceiver()), interception.getPayloadSize());

        if(!interception.getExtraParams().isEmpty()) {
            PoolClassGenerator stackGen = stackFactory.getOrCreate(interception.getExtraParams(), interception.needsReceiver());

            FieldRefs fieldRefs;

            if(interception.needsReceiver()) {
                String stackName = "stack" + probeIndex;
                fieldRefs = new FieldRefs(stackGen, stackName, null, null);
                emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, stackName, fieldRefs.stackDesc);

                // With this captured, slot 2 is the first extra value and so becomes d0; otherwise
                // extras start at slot 3. Long and double take two slots, hence index advances by
                // the type size.
                int index = interception.isThisCaptured() ? 2 : 3;
                for(Type type : interception.getExtraParams()) {
                    emitter.visitVarInsn(type.getOpcode(Opcodes.ILOAD), index);
                    index += type.getSize();
                }

                emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, fieldRefs.stackClass, "push", stackGen.getPushDescriptor(), false);
            } else {
                String entryName = "entry" + probeIndex;
                String counterName = "counter" + probeIndex;
                fieldRefs = new FieldRefs(stackGen, null, entryName, counterName);

                // Consumes the duplicated state. Nested entries jump to pl, leaving the outermost
                // call's entry untouched.
                emitCounterIncrement(emitter, counterName, pl);

                emitter.visitVarInsn(Opcodes.ALOAD, interception.getPayloadSize());
                emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, entryName, fieldRefs.entryDesc);

                int index = interception.isThisCaptured() ? 2 : 3;
                for(int i = 0; i < interception.getExtraParams().size(); i++) {
                    // Every store but the last works on a copy of the entry reference, so the
                    // stack ends empty. For three extras this is DUP, DUP, then no DUP.
                    if(i < interception.getExtraParams().size() - 1) {
                        emitter.visitInsn(Opcodes.DUP);
                    }
                    Type type = interception.getExtraParams().get(i);
                    emitter.visitVarInsn(type.getOpcode(Opcodes.ILOAD), index);
                    index += type.getSize();
                    emitter.visitFieldInsn(Opcodes.PUTFIELD, fieldRefs.entryClass, "d" + i, type.getDescriptor());
                }
            }

            return fieldRefs;
        } else if(!interception.needsReceiver()) {
            String counterName = "counter" + probeIndex;
            FieldRefs fieldRefs = new FieldRefs(null, null, null, counterName);
            emitCounterIncrement(emitter, counterName, pl);
            return fieldRefs;
        }

        return null;
    }

    /**
     * Expects the state on the stack and leaves nothing. DUP_X1 parks the old counter under the
     * state, so after old + 1 is stored, IFNE tests the old value: 0 becomes 1 and falls through,
     * 1 becomes 2 and jumps.
     */
    private void emitCounterIncrement(MethodVisitor emitter, String counterName, Label pl) {
        emitter.visitInsn(Opcodes.DUP);
        emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, counterName, "I");
        emitter.visitInsn(Opcodes.DUP_X1);
        emitter.visitInsn(Opcodes.ICONST_1);
        emitter.visitInsn(Opcodes.IADD);
        emitter.visitFieldInsn(Opcodes.PUTFIELD, stateName, counterName, "I");
        // Jump to the end if the counter was already non-zero before the increment.
        emitter.visitJumpInsn(Opcodes.IFNE, pl);
    }

    /**
     * Pushes the enter stage's arguments from the Enter locals, casting where types differ, then
     * calls the stage. RETURN and EXCEPTION parameters have no value before the call, so
     * generation fails with a RuntimeException.
     */
    private void emitEnterArguments(MethodVisitor emitter, MethodInterception interception, int payloadIndex) {
        StageDescriptor stage = interception.getEnterStage();
        if(stage != null) {
            for(InterceptParameter p : stage.getParameters()) {
                Type type = null;
                switch(p.getKind()) {
                    case CONTEXT: {
                        // CONTEXT is the state object in slot payloadIndex; type stays null, so no
                        // cast is added.
                        emitter.visitVarInsn(Opcodes.ALOAD, payloadIndex);
                        break;
                    }
                    case DECLARING_CLASS: {
                        emitter.visitVarInsn(Opcodes.ALOAD, 1);
                        type = classType;
                        break;
                    }
                    case PARAMETER: {
                        emitter.visitVarInsn(p.getType().getOpcode(Opcodes.ILOAD), interception.payloadSizeBefore(p.getResolvedIndex()));
                        type = MethodInterception.erase(p.getType());
                        break;
                    }
                    case THIS: {
                        emitter.visitVarInsn(Opcodes.ALOAD, 2);
                        type = objectType;
                        break;
                    }
                    case RETURN: {
                        throw new RuntimeException("return value not available");
                    }
                    case EXCEPTION: {
                        throw new RuntimeException("exception value not available");
                    }
                }
                emitCastIfNeeded(emitter, p, type);
            }

            emitPayloadCall(emitter, stage, payloadIndex, enterHookName(interception));
        }
    }

    /**
     * Chooses the state method that receives the enter stage's String or Payload result:
     * enterSplitPayload or enterSplit for split interceptions, updatePayload otherwise.
     */
    private static String enterHookName(MethodInterception interception) {
        if (interception.isSplit()) {
            if (interception.hasSplitPayloads()) {
                return "enterSplitPayload";
            } else {
                return "enterSplit";
            }
        } else {
            return updatePayloadName;
        }
    }

    /**
     * Invokes the stage statically on the configured class and routes the result by return type. A
     * String or Payload is swapped under the state and passed to callName. Any other non-void
     * value is dropped, with POP2 for long or double.
     */
    private void emitPayloadCall(MethodVisitor emitter, StageDescriptor stage, int payloadIndex, String callName) {
        String descriptor = stage.getMethod().getDescriptor();

        emitter.visitMethodInsn(Opcodes.INVOKESTATIC, config.getClassName(), stage.getMethod().getName(), descriptor, false);
        if(descriptor.endsWith(stringDesc)) {
            emitter.visitVarInsn(Opcodes.ALOAD, payloadIndex);
            emitter.visitInsn(Opcodes.SWAP);
            emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, hostType, callName, "(" + Type.getDescriptor(String.class) + ")V", false);
        } else if(descriptor.endsWith(payloadDesc)) {
            emitter.visitVarInsn(Opcodes.ALOAD, payloadIndex);
            emitter.visitInsn(Opcodes.SWAP);
            emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, hostType, callName, "(" + Type.getDescriptor(Payload.class) + ")V", false);
        } else if(!descriptor.endsWith("V")) {
            emitter.visitInsn(Type.getReturnType(descriptor).getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
        }
    }

    /**
     * Exit and Exception counterpart of emitEnterArguments. The index arguments give each value's
     * slot, and -1 means absent, in which case RETURN and EXCEPTION push null. PARAMETER and a
     * captured THIS read the entry object at payloadIndex + 1 that emitStackPop stored, so they
     * rely on Enter having recorded it.
     */
    private void emitExitArguments(MethodVisitor emitter, StageDescriptor stage, MethodInterception interception, FieldRefs fieldRefs, int payloadIndex, int exitValueIndex, int exceptionIndex, int clazzIndex, int thisIndex) {
        if(stage != null) {
            for(InterceptParameter p : stage.getParameters()) {
                Type type = null;
                switch(p.getKind()) {
                    case CONTEXT: {
                        emitter.visitVarInsn(Opcodes.ALOAD, payloadIndex);
                        break;
                    }
                    case DECLARING_CLASS: {
                        emitter.visitVarInsn(Opcodes.ALOAD, clazzIndex);
                        type = classType;
                        break;
                    }
                    case PARAMETER: {
                        emitter.visitVarInsn(Opcodes.ALOAD, payloadIndex + 1);
                        type = MethodInterception.erase(p.getType());

                        int entryIndex = p.getResolvedIndex();
                        // When this is captured it occupies d0, so parameter k sits in d(k+1),
                        // matching the layout written by emitEntryState.
                        if(interception.isThisCaptured()) entryIndex++;
                        emitter.visitFieldInsn(Opcodes.GETFIELD, fieldRefs.entryClass, "d" + entryIndex, type.getDescriptor());

                        break;
                    }
                    case RETURN: {
                        if(exitValueIndex == -1) {
                            emitter.visitInsn(Opcodes.ACONST_NULL);
                        } else {
                            emitter.visitVarInsn(Opcodes.ALOAD, exitValueIndex);
                        }
                        type = objectType;
                        break;
                    }
                    case THIS: {
                        // A constructor's this comes from its own slot. Otherwise it must have
                        // been captured at entry as d0, or generation fails.
                        if(thisIndex > -1) {
                            emitter.visitVarInsn(Opcodes.ALOAD, thisIndex);
                        } else {
                            if(!interception.isThisCaptured()) {
                                throw new RuntimeException("this value is not in stack");
                            }
                            emitter.visitVarInsn(Opcodes.ALOAD, payloadIndex + 1);
                            emitter.visitFieldInsn(Opcodes.GETFIELD, fieldRefs.entryClass, "d0", objectType.getDescriptor());
                        }

                        type = objectType;
                        break;
                    }
                    case EXCEPTION: {
                        if(exceptionIndex == -1) {
                            emitter.visitInsn(Opcodes.ACONST_NULL);
                        } else {
                            emitter.visitVarInsn(Opcodes.ALOAD, exceptionIndex);
                        }
                        type = throwableType;
                        break;
                    }
                }

                emitCastIfNeeded(emitter, p, type);
            }

            emitPayloadCall(emitter, stage, payloadIndex, updatePayloadName);
        }
    }

    /**
     * A null type, as for CONTEXT, or an absent declared type adds no cast; otherwise CHECKCAST
     * runs only when the types differ.
     */
    private static void emitCastIfNeeded(MethodVisitor emitter, InterceptParameter p, Type type) {
        if(type != null && p.getType() != null && !type.equals(p.getType())) {
            emitter.visitTypeInsn(Opcodes.CHECKCAST, p.getType().getInternalName());
        }
    }

    /**
     * If a probe gating flag exists and is false, the code skips straight to endLabel. Otherwise
     * it raises the named state flag, runs the arguments and stage call inside a catch-all whose
     * handler passes the throwable to handleCustomThrowable, and clears the flag at endLabel. That
     * clear runs on every path, the skipped one included.
     */
    private void emitGuardedCall(MethodVisitor emitter, MethodInterception interception, int baseIndex, String enterStageHandlerName, Runnable arguments) {
        Label startLabel = new Label();
        Label endLabel = new Label();
        Label catchLabel = new Label();

        String recordFlagField = recordingFlagName(interception);
        if(recordFlagField.length() > 0) {
            emitter.visitVarInsn(Opcodes.ALOAD, 0);
            emitter.visitFieldInsn(Opcodes.GETFIELD, internalName, recordFlagField, "Z");
            emitter.visitJumpInsn(Opcodes.IFEQ, endLabel);
        }

        emitSetRecordingFlag(emitter, baseIndex, enterStageHandlerName, true);
        emitter.visitLabel(startLabel);

        arguments.run();

        emitter.visitJumpInsn(Opcodes.GOTO, endLabel);
        emitter.visitLabel(catchLabel);
        // The handler covers only argument loading and the stage call, not the flag set before
        // startLabel.
        emitter.visitTryCatchBlock(startLabel, catchLabel, catchLabel, null);
        emitter.visitMethodInsn(Opcodes.INVOKESTATIC, ProbeClassGenerator.PROBE_TYPE_NAME, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
        emitter.visitLabel(endLabel);

        emitSetRecordingFlag(emitter, baseIndex, enterStageHandlerName, false);
    }

    /**
     * Writes the named boolean field on the state held in baseIndex; a null name writes nothing.
     */
    private void emitSetRecordingFlag(MethodVisitor emitter, int baseIndex, String enterStageHandlerName, boolean flag) {
        if(enterStageHandlerName != null) {
            emitter.visitVarInsn(Opcodes.ALOAD, baseIndex);
            emitter.visitLdcInsn(flag);
            emitter.visitFieldInsn(Opcodes.PUTFIELD, stateName, enterStageHandlerName, "Z");
        }
    }

    /**
     * Boolean field on the probe that gates stage calls, checked in priority order payload, split
     * payload, split. An empty name means calls are never gated.
     */
    private String recordingFlagName(MethodInterception interception) {
        if(interception.returnsPayload()) {
            return "payloadRecording";
        } else if (interception.hasSplitPayloads()) {
            return "payloadSplitRecording";
        } else if(interception.isSplit()) {
            return "splitRecording";
        } else {
            return "";
        }
    }

    /**
     * Loads the state into baseIndex and restores the entry into baseIndex + 1. A pooled stack is
     * popped unconditionally. A counter is decremented only when positive, and execution goes past
     * pl only when it reaches zero: 2 becomes 1 and jumps, 1 becomes 0 and loads the entry, 0
     * jumps unchanged.
     */
    private void emitStackPop(MethodVisitor emitter, FieldRefs fieldRefs, int baseIndex, Label pl) {
        boolean stackVarNeeded = fieldRefs != null;

        emitLoadState(emitter, stackVarNeeded, baseIndex);

        if(fieldRefs != null) {
            if(fieldRefs.stackField != null) {
                emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.stackField, fieldRefs.stackDesc);
                emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, stackHelperName, "pop", popDesc, false);
                // pop is declared to return PoolItem; the cast gives later entry-field reads the
                // element type.
                emitter.visitTypeInsn(Opcodes.CHECKCAST, fieldRefs.entryClass);
                emitter.visitVarInsn(Opcodes.ASTORE, baseIndex + 1);
            } else {
                emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.counterField, "I");
                emitter.visitJumpInsn(Opcodes.IFLE, pl);
                emitter.visitVarInsn(Opcodes.ALOAD, baseIndex);
                emitter.visitInsn(Opcodes.DUP);
                emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.counterField, "I");
                emitter.visitInsn(Opcodes.ICONST_1);
                emitter.visitInsn(Opcodes.ISUB);
                emitter.visitInsn(Opcodes.DUP_X1);
                emitter.visitFieldInsn(Opcodes.PUTFIELD, stateName, fieldRefs.counterField, "I");
                emitter.visitJumpInsn(Opcodes.IFNE, pl);

                if(fieldRefs.entryField != null) {
                    emitter.visitVarInsn(Opcodes.ALOAD, baseIndex);
                    emitter.visitFieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.entryField, fieldRefs.entryDesc);
                    emitter.visitVarInsn(Opcodes.ASTORE, baseIndex + 1);
                }
            }
        }
    }

    /**
     * Calls the inherited getState nonvirtually, casts to the generated state type when one is
     * used, and stores the result in baseIndex. With stackVarNeeded, a copy stays on the stack for
     * the caller's next instruction.
     */
    private void emitLoadState(MethodVisitor emitter, boolean stackVarNeeded, int baseIndex) {
        emitter.visitVarInsn(Opcodes.ALOAD, 0);
        emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, ProbeClassGenerator.PROBE_TYPE_NAME, getStateName, getStateDesc, false);
        if(!stateName.equals(hostType)) {
            emitter.visitTypeInsn(Opcodes.CHECKCAST, stateName);
        }
        if(stackVarNeeded) {
            emitter.visitInsn(Opcodes.DUP);
        }
        emitter.visitVarInsn(Opcodes.ASTORE, baseIndex);
    }

    /**
     * Defines a ContextHolder.State subclass with one field group per FieldRefs: a final pooled
     * stack, a final entry plus an int counter, or a counter alone. Its constructor passes the
     * probe to the super constructor and allocates each stack and entry, while counters start at
     * zero.
     */
    private void emitStateClass(String stateClassName, String constructorDesc, List<FieldRefs> fieldRefsList) {
        ClassWriter cb = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cb.visit(Opcodes.V1_5 /* java 5 */, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, stateClassName, null, hostType, null);

        for(FieldRefs refs : fieldRefsList) {
            if(refs.stackField != null) {
                cb.visitField(Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC, refs.stackField, refs.stackDesc, null, null);
            } else if(refs.entryField != null) {
                cb.visitField(Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC, refs.entryField, refs.entryDesc, null, null);
                cb.visitField(Opcodes.ACC_PUBLIC, refs.counterField, "I", null, null);
            } else {
                cb.visitField(Opcodes.ACC_PUBLIC, refs.counterField, "I", null, null);
            }
        }

        MethodVisitor cons = cb.visitMethod(Opcodes.ACC_PUBLIC, "<init>", constructorDesc, null, null);
        cons.visitCode();
        cons.visitVarInsn(Opcodes.ALOAD, 0);
        cons.visitVarInsn(Opcodes.ALOAD, 1);
        cons.visitMethodInsn(Opcodes.INVOKESPECIAL, hostType, "<init>", constructorDesc, false);

        for(FieldRefs refs : fieldRefsList) {
            cons.visitVarInsn(Opcodes.ALOAD, 0);
            if(refs.stackField != null) {
                cons.visitTypeInsn(Opcodes.NEW, refs.stackClass);
                cons.visitInsn(Opcodes.DUP);
                cons.visitMethodInsn(Opcodes.INVOKESPECIAL, refs.stackClass, "<init>", "()V", false);
                cons.visitFieldInsn(Opcodes.PUTFIELD, stateClassName, refs.stackField, refs.stackDesc);
            } else if(refs.entryClass != null) {
                cons.visitTypeInsn(Opcodes.NEW, refs.entryClass);
                cons.visitInsn(Opcodes.DUP);
                cons.visitMethodInsn(Opcodes.INVOKESPECIAL, refs.entryClass, "<init>", "()V", false);
                cons.visitFieldInsn(Opcodes.PUTFIELD, stateClassName, refs.entryField, refs.entryDesc);
            }
        }

        cons.visitInsn(Opcodes.RETURN);
        cons.visitMaxs(0, 0);
        cons.visitEnd();

        ClassLoading.defineClass(stateClassName.replace('/', '.'), cb.toByteArray(), loader);
    }

    /**
     * Names one interception's state fields and the pool and element classes behind them. Fields
     * for an unused shape are null.
     */
    private static class FieldRefs {
        final String stackField;
        final String entryField;
        final String counterField;
        final String stackClass;
        final String stackDesc;
        final String entryClass;
        final String entryDesc;

        public FieldRefs(PoolClassGenerator stackTypes, String stackField, String entryField, String counterField) {
            this.stackField = stackField;
            this.entryField = entryField;
            this.counterField = counterField;

            // Counter-only interceptions have no pool generator, so all class names and
            // descriptors are null.
            if(stackTypes == null) {
                stackClass = stackDesc = entryClass = entryDesc = null;
            } else {
                stackClass = stackTypes.getPoolClassName();
                // Descriptors take the form L + internal name + ;, built from the generator's
                // class names.
                stackDesc = 'L' + stackClass + ';';
                entryClass = stackTypes.getElementClassName();
                entryDesc = 'L' + entryClass + ';';
            }
        }
    }
}
