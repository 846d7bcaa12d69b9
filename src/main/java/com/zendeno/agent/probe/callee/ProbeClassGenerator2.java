package com.zendeno.agent.probe.callee;

import com.zendeno.agent.bytecode.BranchLabel;
import com.zendeno.agent.bytecode.ClassBuilder;
import com.zendeno.agent.bytecode.CodeEmitter;
import com.zendeno.agent.bytecode.JavaType;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.injected.ContextHolder;
import com.zendeno.agent.probe.injected.ProbeBase;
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

    private static final String hostType = JavaType.internalNameOf(ContextHolder.State.class);
    private static final String probeTypeDesc = JavaType.descriptorOf(ProbeBase.class);
    public static final JavaType classType = JavaType.forClass(Class.class);
    public static final JavaType throwableType = JavaType.forClass(Throwable.class);
    public static final JavaType objectType = JavaType.forClass(Object.class);
    public static final JavaType stringType = JavaType.forClass(String.class);

    private static final String getStateName = "getState";
    private static final String getStateDesc = "()L" + hostType + ";";
    private static final String startDesc = "(L" + hostType + ";)" + probeTypeDesc;
    private static final String fillTimingDesc = "(" + probeTypeDesc + ")V";
    private static final String popDesc = "()" + JavaType.descriptorOf(PoolItem.class);
    private static final String stackHelperName = JavaType.internalNameOf(ObjectPool.class);

    private static final String stringDesc = JavaType.descriptorOf(String.class);
    private static final String payloadDesc = JavaType.descriptorOf(Payload.class);

    private static final String updatePayloadName = "updatePayload";
    private static final String exitSplitName = "exitSplit";

    private static final String unrecordedDesc = "(Ljava/lang/Object;)Ljava/lang/String;";
    private static final String countIncreasedName = "countIncreasedOther";

    private final ProbeDefinition config;
    private final ClassLoader loader;
    private final PoolClassGeneratorCache stackFactory;
    private final String internalName;
    private final String stateName;

    public ProbeClassGenerator2(ProbeDefinition config, ClassLoader loader, PoolClassGeneratorCache stackFactory, String internalName) {
        this.config = config;
        this.loader = loader;
        this.stackFactory = stackFactory;
        this.internalName = internalName;
        stateName = needsState() ? internalName + "State" : hostType;
    }

    public Class defineProbeClass(String interfaceName) {
        ClassBuilder cb = new ClassBuilder(ClassWriter.COMPUTE_MAXS);
        cb.header(Opcodes.V1_5 /* java 5 */, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, internalName, null, ProbeClassGenerator.PROBE_TYPE_NAME, new String[]{ interfaceName });
        emitCreationText(cb);

        List<FieldRefs> fieldRefsList = new ArrayList<FieldRefs>();

        for(int probeIndex = 0; probeIndex < config.getInterceptions().size(); probeIndex++) {
            MethodInterception interception = config.getInterceptions().get(probeIndex);
            InterceptionDefinition sig = interception.getSignature();
            FieldRefs fieldRefs = null;

            if(interception.isEnterNotSuppressed()) {
                final CodeEmitter emitter = cb.method(
                        Opcodes.ACC_PUBLIC,
                        sig.getTargetMethodName() + HookKind.ENTER,
                        interception.getDescriptor(),
                        null,
                        ProbeClassGenerator.EXCEPTION_TYPES
                );
                emitter.code();

                BranchLabel pl = new BranchLabel();
                fieldRefs = emitEntryState(emitter, interception, probeIndex, pl);

                if(interception.returnsPayload() || interception.hasSplitPayloads()) {
                    emitter.varInsn(Opcodes.ALOAD, 0);
                    emitter.varInsn(Opcodes.ALOAD, interception.getPayloadSize());
                    String startName = interception.getReturnKind() == MethodInterception.ReturnKind.PAYLOAD ? "startEventPayload" : "startPayload";
                    emitter.methodInsn(Opcodes.INVOKEVIRTUAL, internalName, startName, startDesc, false);
                    emitter.varInsn(Opcodes.ASTORE, interception.getPayloadSize() + 1);
                }

                if(interception.getEnterStage() != null) {
                    emitGuardedCall(emitter, interception, interception.getPayloadSize(), payloadReturnName(interception), new Runnable() {
                        public void run() {
                            emitEnterArguments(emitter, interception, interception.getPayloadSize());
                        }
                    });
                }

                if(interception.returnsPayload()) {
                    emitter.varInsn(Opcodes.ALOAD, interception.getPayloadSize());
                    emitter.varInsn(Opcodes.ALOAD, interception.getPayloadSize() + 1);
                    emitter.methodInsn(Opcodes.INVOKEVIRTUAL, stateName, "fillTiming", fillTimingDesc, false);
                }


                finishMethod(emitter, pl);
            }

            final FieldRefs fs = fieldRefs;

            if(interception.isExitNotSuppressed()) {
                final CodeEmitter emitter = cb.method(Opcodes.ACC_PUBLIC, sig.getTargetMethodName() + HookKind.EXIT, ProbeClassGenerator.exitDescriptor(interception), null, ProbeClassGenerator.EXCEPTION_TYPES);
                emitter.code();
                BranchLabel pl = new BranchLabel();

                boolean hasOwner = ProbeClassGenerator.hasOwner(interception);
                final int argBase = 2 +
                        (hasOwner ? 1 : 0) +
                        (interception.isThisInConstructor() ? 1 : 0);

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
                final CodeEmitter emitter = cb.method(Opcodes.ACC_PUBLIC,
                        sig.getTargetMethodName() + HookKind.EXCEPTION,
                        ProbeClassGenerator.exceptionDescriptor(interception),
                        null,
                        ProbeClassGenerator.EXCEPTION_TYPES
                );
                emitter.code();
                BranchLabel pl = new BranchLabel();

                final int argBase = 3 +
                        (interception.isThisInConstructor() ? 1 : 0);

                emitStackPop(emitter, fs, argBase, pl);
                if(interception.getNeedsExitHook()) {
                    emitExitSplit(emitter, interception, argBase);
                } else if(interception.isSplit()) {
                    String splitName = interception.hasSplitPayloads() ? "exceptionPayloadSplit" : "exitSplit";
                    emitter.varInsn(Opcodes.ALOAD, argBase);
                    emitter.methodInsn(Opcodes.INVOKEVIRTUAL, hostType, splitName, "()V", false);
                }

                if(interception.getExceptionStage() != null) {
                    emitGuardedCall(emitter, interception, argBase, countIncreasedName(interception), new Runnable() {
                        public void run() {
                            emitExitArguments(emitter, interception.getExceptionStage(), interception, fs, argBase, -1, 1, 2, interception.isThisInConstructor() ? argBase - 1 : -1);
                        }
                    });
                }

                if(interception.getNeedsExitHook()) {
                    emitExitPayload(emitter, interception, argBase);
                } else if(interception.returnsPayload()) {
                    emitter.varInsn(Opcodes.ALOAD, argBase);
                    emitter.methodInsn(Opcodes.INVOKEVIRTUAL, hostType, "exceptionPayload", "()V", false);
                }

                finishMethod(emitter, pl);
            }

            if(fieldRefs != null) {
                fieldRefsList.add(fieldRefs);
            }
        }

        PoolClassGenerator.writeConstructor(cb, ProbeClassGenerator.PROBE_TYPE_NAME);

        if(!fieldRefsList.isEmpty()) {
            String constructorDesc = "(L" + ProbeClassGenerator.PROBE_TYPE_NAME + ";)V";
            CodeEmitter cm = cb.method(Opcodes.ACC_PUBLIC, "createState", "()L" + hostType + ";", null, null);
            cm.typeInsn(Opcodes.NEW, stateName);
            cm.insn(Opcodes.DUP);
            cm.varInsn(Opcodes.ALOAD, 0);
            cm.methodInsn(Opcodes.INVOKESPECIAL, stateName, "<init>", constructorDesc, false);
            cm.insn(Opcodes.ARETURN);
            cm.maxs(0, 0);
            cm.end();

            emitStateClass(stateName, constructorDesc, fieldRefsList);

        }

        cb.end();
        return ClassLoading.defineClass(internalName.replace('/', '.'), cb.toByteArray(), loader);
    }

    private String payloadReturnName(MethodInterception interception) {
        String enterStageHandlerName = null;

        if (interception.getReturnKind() == MethodInterception.ReturnKind.PAYLOAD) {
            enterStageHandlerName = interception.isSplit() ? "splitPayloadReturn" : "payloadReturn";
        } else if (interception.returnsPayload() || interception.hasSplitPayloads()) {
            enterStageHandlerName = countIncreasedName;
        }

        return enterStageHandlerName;
    }

    private String countIncreasedName(MethodInterception interception) {
        return interception.returnsPayload() ? countIncreasedName : null;
    }

    private boolean needsState() {
        for(MethodInterception interception : config.getInterceptions()) {
            if(!interception.getExtraParams().isEmpty() || !interception.needsReceiver()) {
                return true;
            }
        }
        return false;
    }

    private void emitCreationText(ClassBuilder cb) {
        if(config.getControlObjectName() != null) {
            CodeEmitter cm = cb.method(Opcodes.ACC_PUBLIC, "getUnrecordedCreationText", unrecordedDesc, null, null);
            cm.code();

            BranchLabel startLabel = new BranchLabel();
            BranchLabel catchLabel = new BranchLabel();
            BranchLabel endLabel = new BranchLabel();

            cm.mark(startLabel);
            cm.varInsn(Opcodes.ALOAD, 1);
            cm.methodInsn(Opcodes.INVOKESTATIC, config.getClassName(), config.getControlObjectName(), unrecordedDesc, false);
            cm.insn(Opcodes.DUP);
            cm.varInsn(Opcodes.ASTORE, 2);
            cm.jumpInsn(Opcodes.IFNULL, catchLabel);
            cm.varInsn(Opcodes.ALOAD, 2);
            cm.insn(Opcodes.ARETURN);
            cm.mark(endLabel);
            cm.tryCatchBlock(startLabel, endLabel, endLabel, null);
            cm.methodInsn(Opcodes.INVOKESTATIC, ProbeClassGenerator.PROBE_TYPE_NAME, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
            cm.mark(catchLabel);
            cm.ldc("<no creation info available>");
            cm.insn(Opcodes.ARETURN);

            cm.maxs(0, 0);
            cm.end();
        }
    }

    private void emitExitPayload(CodeEmitter emitter, MethodInterception interception, int baseStack) {
        if(interception.returnsPayload()) {
            emitter.varInsn(Opcodes.ALOAD, baseStack);
            emitter.methodInsn(Opcodes.INVOKEVIRTUAL, hostType, "exitPayload", "()V", false);
        }
    }

    private void emitExitSplit(CodeEmitter emitter, MethodInterception interception, int baseStack) {
        if(interception.isSplit()) {
            String splitName = interception.hasSplitPayloads() ? "exitPayloadSplit" : "exitSplit";
            emitter.varInsn(Opcodes.ALOAD, baseStack);
            emitter.methodInsn(Opcodes.INVOKEVIRTUAL, hostType, splitName, "()V", false);
        }
    }

    private void finishMethod(CodeEmitter emitter, BranchLabel pl) {
        emitter.mark(pl);
        emitter.insn(Opcodes.RETURN);
        emitter.maxs(0, 0);
        emitter.end();
    }

    private FieldRefs emitEntryState(CodeEmitter emitter, MethodInterception interception, int probeIndex, BranchLabel pl) {
        emitLoadState(emitter, (!interception.getExtraParams().isEmpty() || !interception.needsReceiver()), interception.getPayloadSize());

        if(!interception.getExtraParams().isEmpty()) {
            PoolClassGenerator stackGen = stackFactory.getOrCreate(interception.getExtraParams(), interception.needsReceiver());

            FieldRefs fieldRefs;

            if(interception.needsReceiver()) {
                String stackName = "stack" + probeIndex;
                fieldRefs = new FieldRefs(stackGen, stackName, null, null);
                emitter.fieldInsn(Opcodes.GETFIELD, stateName, stackName, fieldRefs.stackDesc);

                int index = interception.isThisCaptured() ? 2 : 3;
                for(JavaType type : interception.getExtraParams()) {
                    emitter.varInsn(type.getOpcode(Opcodes.ILOAD), index);
                    index += type.getSize();
                }

                emitter.methodInsn(Opcodes.INVOKEVIRTUAL, fieldRefs.stackClass, "push", stackGen.getPushDescriptor(), false);
            } else {
                String entryName = "entry" + probeIndex;
                String counterName = "counter" + probeIndex;
                fieldRefs = new FieldRefs(stackGen, null, entryName, counterName);

                emitCounterIncrement(emitter, counterName, pl);

                emitter.varInsn(Opcodes.ALOAD, interception.getPayloadSize());
                emitter.fieldInsn(Opcodes.GETFIELD, stateName, entryName, fieldRefs.entryDesc);

                int index = interception.isThisCaptured() ? 2 : 3;
                for(int i = 0; i < interception.getExtraParams().size(); i++) {
                    if(i < interception.getExtraParams().size() - 1) {
                        emitter.insn(Opcodes.DUP);
                    }
                    JavaType type = interception.getExtraParams().get(i);
                    emitter.varInsn(type.getOpcode(Opcodes.ILOAD), index);
                    index += type.getSize();
                    emitter.fieldInsn(Opcodes.PUTFIELD, fieldRefs.entryClass, "d" + i, type.getDescriptor());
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

    private void emitCounterIncrement(CodeEmitter emitter, String counterName, BranchLabel pl) {
        emitter.insn(Opcodes.DUP);
        emitter.fieldInsn(Opcodes.GETFIELD, stateName, counterName, "I");
        emitter.insn(Opcodes.DUP_X1);
        emitter.insn(Opcodes.ICONST_1);
        emitter.insn(Opcodes.IADD);
        emitter.fieldInsn(Opcodes.PUTFIELD, stateName, counterName, "I");
        // Jump to the end if the counter was already non-zero before the increment.
        emitter.jumpInsn(Opcodes.IFNE, pl);
    }

    private void emitEnterArguments(CodeEmitter emitter, MethodInterception interception, int payloadIndex) {
        StageDescriptor stage = interception.getEnterStage();
        if(stage != null) {
            for(InterceptParameter p : stage.getParameters()) {
                JavaType type = null;
                switch(p.getKind()) {
                    case CONTEXT: {
                        emitter.varInsn(Opcodes.ALOAD, payloadIndex);
                        break;
                    }
                    case DECLARING_CLASS: {
                        emitter.varInsn(Opcodes.ALOAD, 1);
                        type = classType;
                        break;
                    }
                    case PARAMETER: {
                        emitter.varInsn(p.getType().getOpcode(Opcodes.ILOAD), interception.payloadSizeBefore(p.getResolvedIndex()));
                        type = MethodInterception.erase(p.getType());
                        break;
                    }
                    case THIS: {
                        emitter.varInsn(Opcodes.ALOAD, 2);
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

    private void emitPayloadCall(CodeEmitter emitter, StageDescriptor stage, int payloadIndex, String callName) {
        String descriptor = stage.getMethod().getDescriptor();

        emitter.methodInsn(Opcodes.INVOKESTATIC, config.getClassName(), stage.getMethod().getName(), descriptor, false);
        if(descriptor.endsWith(stringDesc)) {
            emitter.varInsn(Opcodes.ALOAD, payloadIndex);
            emitter.insn(Opcodes.SWAP);
            emitter.methodInsn(Opcodes.INVOKEVIRTUAL, hostType, callName, "(" + JavaType.descriptorOf(String.class) + ")V", false);
        } else if(descriptor.endsWith(payloadDesc)) {
            emitter.varInsn(Opcodes.ALOAD, payloadIndex);
            emitter.insn(Opcodes.SWAP);
            emitter.methodInsn(Opcodes.INVOKEVIRTUAL, hostType, callName, "(" + JavaType.descriptorOf(Payload.class) + ")V", false);
        } else if(!descriptor.endsWith("V")) {
            emitter.insn(JavaType.returnTypeOf(descriptor).getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
        }
    }

    private void emitExitArguments(CodeEmitter emitter, StageDescriptor stage, MethodInterception interception, FieldRefs fieldRefs, int payloadIndex, int exitValueIndex, int exceptionIndex, int clazzIndex, int thisIndex) {
        if(stage != null) {
            for(InterceptParameter p : stage.getParameters()) {
                JavaType type = null;
                switch(p.getKind()) {
                    case CONTEXT: {
                        emitter.varInsn(Opcodes.ALOAD, payloadIndex);
                        break;
                    }
                    case DECLARING_CLASS: {
                        emitter.varInsn(Opcodes.ALOAD, clazzIndex);
                        type = classType;
                        break;
                    }
                    case PARAMETER: {
                        emitter.varInsn(Opcodes.ALOAD, payloadIndex + 1);
                        type = MethodInterception.erase(p.getType());

                        int entryIndex = p.getResolvedIndex();
                        if(interception.isThisCaptured()) entryIndex++;
                        emitter.fieldInsn(Opcodes.GETFIELD, fieldRefs.entryClass, "d" + entryIndex, type.getDescriptor());

                        break;
                    }
                    case RETURN: {
                        if(exitValueIndex == -1) {
                            emitter.insn(Opcodes.ACONST_NULL);
                        } else {
                            emitter.varInsn(Opcodes.ALOAD, exitValueIndex);
                        }
                        type = objectType;
                        break;
                    }
                    case THIS: {
                        if(thisIndex > -1) {
                            emitter.varInsn(Opcodes.ALOAD, thisIndex);
                        } else {
                            if(!interception.isThisCaptured()) {
                                throw new RuntimeException("this value is not in stack");
                            }
                            emitter.varInsn(Opcodes.ALOAD, payloadIndex + 1);
                            emitter.fieldInsn(Opcodes.GETFIELD, fieldRefs.entryClass, "d0", objectType.getDescriptor());
                        }

                        type = objectType;
                        break;
                    }
                    case EXCEPTION: {
                        if(exceptionIndex == -1) {
                            emitter.insn(Opcodes.ACONST_NULL);
                        } else {
                            emitter.varInsn(Opcodes.ALOAD, exceptionIndex);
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

    private static void emitCastIfNeeded(CodeEmitter emitter, InterceptParameter p, JavaType type) {
        if(type != null && p.getType() != null && !type.equals(p.getType())) {
            emitter.typeInsn(Opcodes.CHECKCAST, p.getType().getInternalName());
        }
    }

    private void emitGuardedCall(CodeEmitter emitter, MethodInterception interception, int baseIndex, String enterStageHandlerName, Runnable arguments) {
        BranchLabel startLabel = new BranchLabel();
        BranchLabel endLabel = new BranchLabel();
        BranchLabel catchLabel = new BranchLabel();

        String recordFlagField = recordingFlagName(interception);
        if(recordFlagField.length() > 0) {
            emitter.varInsn(Opcodes.ALOAD, 0);
            emitter.fieldInsn(Opcodes.GETFIELD, internalName, recordFlagField, "Z");
            emitter.jumpInsn(Opcodes.IFEQ, endLabel);
        }

        emitSetRecordingFlag(emitter, baseIndex, enterStageHandlerName, true);
        emitter.mark(startLabel);

        arguments.run();

        emitter.jumpInsn(Opcodes.GOTO, endLabel);
        emitter.mark(catchLabel);
        emitter.tryCatchBlock(startLabel, catchLabel, catchLabel, null);
        emitter.methodInsn(Opcodes.INVOKESTATIC, ProbeClassGenerator.PROBE_TYPE_NAME, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false);
        emitter.mark(endLabel);

        emitSetRecordingFlag(emitter, baseIndex, enterStageHandlerName, false);
    }

    private void emitSetRecordingFlag(CodeEmitter emitter, int baseIndex, String enterStageHandlerName, boolean flag) {
        if(enterStageHandlerName != null) {
            emitter.varInsn(Opcodes.ALOAD, baseIndex);
            emitter.ldc(flag);
            emitter.fieldInsn(Opcodes.PUTFIELD, stateName, enterStageHandlerName, "Z");
        }
    }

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

    private void emitStackPop(CodeEmitter emitter, FieldRefs fieldRefs, int baseIndex, BranchLabel pl) {
        boolean stackVarNeeded = fieldRefs != null;

        emitLoadState(emitter, stackVarNeeded, baseIndex);

        if(fieldRefs != null) {
            if(fieldRefs.stackField != null) {
                emitter.fieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.stackField, fieldRefs.stackDesc);
                emitter.methodInsn(Opcodes.INVOKEVIRTUAL, stackHelperName, "pop", popDesc, false);
                emitter.typeInsn(Opcodes.CHECKCAST, fieldRefs.entryClass);
                emitter.varInsn(Opcodes.ASTORE, baseIndex + 1);
            } else {
                emitter.fieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.counterField, "I");
                emitter.jumpInsn(Opcodes.IFLE, pl);
                emitter.varInsn(Opcodes.ALOAD, baseIndex);
                emitter.insn(Opcodes.DUP);
                emitter.fieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.counterField, "I");
                emitter.insn(Opcodes.ICONST_1);
                emitter.insn(Opcodes.ISUB);
                emitter.insn(Opcodes.DUP_X1);
                emitter.fieldInsn(Opcodes.PUTFIELD, stateName, fieldRefs.counterField, "I");
                emitter.jumpInsn(Opcodes.IFNE, pl);

                if(fieldRefs.entryField != null) {
                    emitter.varInsn(Opcodes.ALOAD, baseIndex);
                    emitter.fieldInsn(Opcodes.GETFIELD, stateName, fieldRefs.entryField, fieldRefs.entryDesc);
                    emitter.varInsn(Opcodes.ASTORE, baseIndex + 1);
                }
            }
        }
    }

    private void emitLoadState(CodeEmitter emitter, boolean stackVarNeeded, int baseIndex) {
        emitter.varInsn(Opcodes.ALOAD, 0);
        emitter.methodInsn(Opcodes.INVOKESPECIAL, ProbeClassGenerator.PROBE_TYPE_NAME, getStateName, getStateDesc, false);
        if(!stateName.equals(hostType)) {
            emitter.typeInsn(Opcodes.CHECKCAST, stateName);
        }
        if(stackVarNeeded) {
            emitter.insn(Opcodes.DUP);
        }
        emitter.varInsn(Opcodes.ASTORE, baseIndex);
    }

    private void emitStateClass(String stateClassName, String constructorDesc, List<FieldRefs> fieldRefsList) {
        ClassBuilder cb = new ClassBuilder(ClassWriter.COMPUTE_MAXS);
        cb.header(Opcodes.V1_5 /* java 5 */, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, stateClassName, null, hostType, null);

        for(FieldRefs refs : fieldRefsList) {
            if(refs.stackField != null) {
                cb.field(Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC, refs.stackField, refs.stackDesc, null, null);
            } else if(refs.entryField != null) {
                cb.field(Opcodes.ACC_FINAL | Opcodes.ACC_PUBLIC, refs.entryField, refs.entryDesc, null, null);
                cb.field(Opcodes.ACC_PUBLIC, refs.counterField, "I", null, null);
            } else {
                cb.field(Opcodes.ACC_PUBLIC, refs.counterField, "I", null, null);
            }
        }

        CodeEmitter cons = cb.method(Opcodes.ACC_PUBLIC, "<init>", constructorDesc, null, null);
        cons.code();
        cons.varInsn(Opcodes.ALOAD, 0);
        cons.varInsn(Opcodes.ALOAD, 1);
        cons.methodInsn(Opcodes.INVOKESPECIAL, hostType, "<init>", constructorDesc, false);

        for(FieldRefs refs : fieldRefsList) {
            cons.varInsn(Opcodes.ALOAD, 0);
            if(refs.stackField != null) {
                cons.typeInsn(Opcodes.NEW, refs.stackClass);
                cons.insn(Opcodes.DUP);
                cons.methodInsn(Opcodes.INVOKESPECIAL, refs.stackClass, "<init>", "()V", false);
                cons.fieldInsn(Opcodes.PUTFIELD, stateClassName, refs.stackField, refs.stackDesc);
            } else if(refs.entryClass != null) {
                cons.typeInsn(Opcodes.NEW, refs.entryClass);
                cons.insn(Opcodes.DUP);
                cons.methodInsn(Opcodes.INVOKESPECIAL, refs.entryClass, "<init>", "()V", false);
                cons.fieldInsn(Opcodes.PUTFIELD, stateClassName, refs.entryField, refs.entryDesc);
            }
        }

        cons.insn(Opcodes.RETURN);
        cons.maxs(0, 0);
        cons.end();

        ClassLoading.defineClass(stateClassName.replace('/', '.'), cb.toByteArray(), loader);
    }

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

            if(stackTypes == null) {
                stackClass = stackDesc = entryClass = entryDesc = null;
            } else {
                stackClass = stackTypes.getPoolClassName();
                stackDesc = 'L' + stackClass + ';';
                entryClass = stackTypes.getElementClassName();
                entryDesc = 'L' + entryClass + ';';
            }
        }
    }
}
