/*
 * Checks one intercepting probe method against its annotation and builds the
 * InterceptionDefinition that describes which target methods to hook. The constructor checks the
 * return kind against the split, payload and constructor rules, registers the annotated method as
 * the first stage, and derives the target descriptor and argument types from the MethodSpec. Extra
 * stages from AdditionalInterception methods arrive later through registerStage. finalizeSignature
 * must run after all stages are registered: it scans every stage's parameters to choose the
 * captured target arguments, builds the callback descriptor and payload size, and sets the flags
 * that the isXNotSuppressed getters read.
 */
package com.zendeno.agent.probe.intercept;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.callee.ProbeClassGenerator2;
import com.zendeno.agent.probe.injected.scan.ProbeClassReader.MethodInfo;
import com.zendeno.agent.probe.injected.scan.TypeDescriptors;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.primitive.IndexSet;
import com.zendeno.agent.util.collections.primitive.IndexSetImpl;
import com.zendeno.api.probe.injected.Payload;
import com.zendeno.api.probe.injected.ProbeContext;
import com.zendeno.api.probe.injected.interception.AdditionalInterception;
import com.zendeno.api.probe.injected.interception.Interception;
import com.zendeno.api.probe.injected.interception.InvocationType;
import com.zendeno.api.probe.injected.parameter.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Models an interception in a probe, consisting of a single method call in one of the phases, plus eventual methods added with AdditionalInterception. */
public class MethodInterception {

    /**
     * The probe method's return type is compared exactly against these types and void to classify
     * it.
     */
    private static final Type PAYLOAD_TYPE = Type.getType(Payload.class);
    private static final Type STRING_TYPE = Type.getType(String.class);

    /**
     * Any return type other than these three is rejected in resolveReturnKind.
     */
    public enum ReturnKind {
        STRING, PAYLOAD, VOID
    }

    private final ReturnKind returnKind;
    private final boolean needsExitHook;
    private final InterceptionSpec spec;

    private final Type[] paramTypes;

    /**
     * isConstructor is set in the constructor. The other three are set only by
     * collectParameterIndexes during finalizeSignature, so they read false before that.
     */
    private boolean hasThisCapture, hasParameterCapture, thisInConstructor, isConstructor;

    private StageDescriptor enterStage, exitStage, exceptionStage;

    private final InterceptionDefinition signature;
    /**
     * Stays null until finalizeSignature builds it.
     */
    private String descriptor;

    private int payloadSize;
    /**
     * Filled by finalizeSignature: first the object type if this is captured, then the erased
     * captured parameters.
     */
    private List<Type> extraParams = new ArrayList<Type>();

    /**
     * The id is appended to "target" to form the target method name, so distinct ids give distinct
     * names within one probe. resolveReturnKind reads spec, which is why spec is assigned first.
     */
    MethodInterception(MethodInfo methodInfo, InterceptionSpec spec, int id) throws ProbeConfigException {
        this.spec = spec;
        this.returnKind = resolveReturnKind(methodInfo);
        // An exit hook is needed when the handler runs on EXIT or EXCEPTION, or when exception
        // payloads are requested, even for an ENTER handler.
        this.needsExitHook = spec.isExceptionPayloads() || spec.getInvokeOn() == InvocationType.EXCEPTION || spec.getInvokeOn() == InvocationType.EXIT;
        // A constructor target is recognised only by the MethodSpec method name being "<init>".
        this.isConstructor = spec.getMethodSpec().methodName().equals(StageDescriptor.CONSTRUCTOR_NAME);

        // Validate
        if(isConstructor) {
            if(spec.isSplit())
                throw new ProbeConfigException("a constructor injection cannot split the call tree.");
            if(returnKind != ReturnKind.VOID)
                throw new ProbeConfigException("a constructor injection cannot record payloads.");
        }

        // A split method with payloads may return String or Payload. Without payloads it must
        // return String, so a Payload return is rejected too. A void return fails either way, with
        // a message chosen by hasPayloads.
        if(spec.isSplit()) {
            if(returnKind == ReturnKind.VOID)
                if(spec.hasPayloads())
                    throw new ProbeConfigException("a split method with payloads must return a String or a " + Payload.class.getSimpleName());
                else
                    throw new ProbeConfigException("a split method without payloads must return a String");
            else if(returnKind == ReturnKind.PAYLOAD) {
                if(!spec.hasPayloads())
                    throw new ProbeConfigException("a split method without payloads must return a String");
            }
        } else {
            // A non-split payload method must return String or Payload, and Payload is allowed
            // only with ENTER. For example, a PayloadInterception on EXIT returning Payload is
            // rejected with a hint about deferred names.
            if(spec.hasPayloads()) {
                if(returnKind == ReturnKind.VOID)
                    throw new ProbeConfigException("a payload method must return a String or a " + Payload.class.getSimpleName());
                else
                    if(spec.getInvokeOn() != InvocationType.ENTER && (returnKind == ReturnKind.PAYLOAD))
                        throw new ProbeConfigException("you can only return a " + Payload.class.getSimpleName() + " in a method with " + ProbeConfigException.describeEnum(InvocationType.ENTER) + ". To set the name of an enhanced payload at " + ProbeConfigException.describeEnum(spec.getInvokeOn()) + " use " + ProbeContext.class.getSimpleName() + ".createPayloadWithDeferredName() in " + ProbeConfigException.describeEnum(InvocationType.ENTER) + " and add an " + AdditionalInterception.class.getSimpleName() + " with " + ProbeConfigException.describeEnum(spec.getInvokeOn()) + " that returns a String.");
            } else {
                // A plain Interception must return void.
                if(returnKind != ReturnKind.VOID)
                    throw new ProbeConfigException("a method annotated with " + Interception.class.getSimpleName() + " must return void");
            }
        }

        // Runs after the return-kind checks, so a method with a bad return type never becomes a
        // stage.
        registerStage(methodInfo, spec.getInvokeOn());

        // An empty class name in the MethodSpec means no class restriction and is stored as null.
        String className = spec.getMethodSpec().className().length() == 0?null:spec.getMethodSpec().className();
        // Constructor targets always use void as the return type, whatever the MethodSpec
        // declares.
        String returnType = isConstructor?"void":spec.getMethodSpec().returnType();
        String targetDescriptor = TypeDescriptors.methodDescriptor(spec.getMethodSpec().parameterTypes(), returnType);
        // These are the target method's argument types. Parameter indices from the stages index
        // into this array in finalizeSignature and payloadSizeBefore.
        paramTypes = Type.getArgumentTypes(targetDescriptor);

        // Flag 16 is added only when subtypes are requested and a class name is given. The fixed
        // base mask is always ORed in.
        long flags = (spec.getMethodSpec().subtypes() && className != null) ? 16L : 0L;
        signature = new InterceptionDefinition(className,
                spec.getMethodSpec().methodName(),
                targetDescriptor,
                0x1f00000000L | flags);
        signature.setTargetMethodName("target" + id);
    }

    public StageDescriptor getEnterStage() {
        return enterStage;
    }

    public StageDescriptor getExitStage() {
        return exitStage;
    }

    public StageDescriptor getExceptionStage() {
        return exceptionStage;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * Must be called once all registerStage calls are done, and before getDescriptor,
     * getPayloadSize, getExtraParams or the suppression getters are used. It also writes resolved
     * indices into the stages' InterceptParameters.
     */
    public void finalizeSignature() throws ProbeConfigException {
        // Collect parameters indexes
        IndexSet indexSet = new IndexSetImpl();
        collectParameterIndexes(enterStage, indexSet);
        collectParameterIndexes(exitStage, indexSet);
        collectParameterIndexes(exceptionStage, indexSet);

        // Sorted so the binarySearch in remapParameterIndexes works. For example, stages that
        // reference target parameters 3 and 1 give [1, 3], so parameter 3 gets resolved index 1.
        int[] parameterIndices = indexSet.toArray();
        Arrays.sort(parameterIndices);

        // Remap parameter indexes to their positions in the sorted index list
        remapParameterIndexes(enterStage, parameterIndices);
        remapParameterIndexes(exitStage, parameterIndices);
        remapParameterIndexes(exceptionStage, parameterIndices);

        // Array and object types are erased to the object type. Primitive types keep their own
        // descriptor.
        List<Type> params = new ArrayList<Type>();
        for(int i : parameterIndices)
            params.add(erase(paramTypes[i]));

        // The descriptor starts with Class and Object, then the captured parameters, and returns
        // void. payloadSize starts at 3 and adds each slot size. For example, a captured int and
        // long give "(Ljava/lang/Class;Ljava/lang/Object;IJ)V" and 3+1+2=6.
        StringBuilder desc = new StringBuilder("(Ljava/lang/Class;Ljava/lang/Object;");
        payloadSize = 3;
        for(Type param : params) {
            desc.append(param.getDescriptor());
            payloadSize += param.getSize();
        }
        desc.append(")V");
        descriptor = desc.toString();

        // this and the parameters are added only when they are referenced outside the ENTER stage.
        if(hasThisCapture)
            extraParams.add(ProbeClassGenerator2.objectType);
        if(hasParameterCapture)
            extraParams.addAll(params);

        // The indices collected from all stages, not only ENTER, are passed on as the enter
        // parameter indices.
        signature.setEnterParameterIndices(parameterIndices);

        long flags = signature.getFlags();
        // Bit 0x10000 marks a constructor whose non-ENTER stage uses this.
        if(thisInConstructor)
            flags |= 0x10000L;

        // Bit 0x100 is set when there is no exit stage, or when that stage has no ReturnValue
        // parameter.
        if(exitStage == null || exitStage.getReturnType() == null)
            flags |= 0x100L;

        // Suppression bits are set only for void methods that need a receiver (constructor or
        // reentrant). Bit 0x400 is set when there is neither an enter stage nor an extra param.
        // 0x800 and 0x1000 mark a missing exit stage and a missing exception stage.
        if(returnKind == ReturnKind.VOID && needsReceiver()) {
            if(enterStage == null && extraParams.isEmpty()) {
                flags |= 0x400L;
            }
            if(exitStage == null)
                flags |= 0x800L;
            if(exceptionStage == null)
                flags |= 0x1000L;
        }

        signature.setFlags(flags);
    }

    /**
     * A null stage is skipped. Parameter indices are collected from every stage, but only
     * references outside ENTER set hasParameterCapture, and constructors reject them. The same
     * goes for THIS, which sets thisInConstructor for constructors and hasThisCapture otherwise.
     */
    private void collectParameterIndexes(StageDescriptor stageDescriptor, IndexSet indexSet) throws ProbeConfigException {
        if(stageDescriptor == null)
            return;
        for(InterceptParameter p : stageDescriptor.getParameters()) {
            ParameterKind parameterKind = p.getKind();

            if(parameterKind == ParameterKind.PARAMETER) {
                indexSet.add(p.getIndex());

                // Compared by reference, to tell the enter stage apart from the exit and exception
                // stages.
                if(stageDescriptor != enterStage) {
                    if(isConstructor)
                        throw new ProbeConfigException("a constructor injection can use " + Parameter.class.getSimpleName() + " only for " + InvocationType.ENTER.name());
                    hasParameterCapture = true;
                }
            } else if(stageDescriptor != enterStage && parameterKind == ParameterKind.THIS) {
                if(isConstructor)
                    thisInConstructor = true;
                else
                    hasThisCapture = true;
            }
        }
    }

    /**
     * Every index looked up here was collected from the same stages in finalizeSignature, so it is
     * present in the sorted array.
     */
    private void remapParameterIndexes(StageDescriptor descriptor, int[] parameterIndices) {
        if(descriptor == null)
            return;
        for(InterceptParameter p : descriptor.getParameters())
            if(p.getKind() == ParameterKind.PARAMETER)
                p.setResolvedIndex(Arrays.binarySearch(parameterIndices, p.getIndex()));
    }

    /**
     * EXIT builds both a RETURN exit stage and an EXCEPTION exception stage from the same method,
     * so it clashes with either one. All checks run before any assignment, so a failed call leaves
     * existing stages unchanged. Constructors accept only ENTER and RETURN.
     */
    public void registerStage(MethodInfo methodInfo, InvocationType invokeOn) throws ProbeConfigException {
        switch(invokeOn) {
            case ENTER:
                if(enterStage != null)
                    throw new ProbeConfigException("a method for type " + ProbeConfigException.describeEnum(InvocationType.ENTER) + " has already been defined");
                enterStage = new StageDescriptor(spec, InvocationType.ENTER, InvocationType.ENTER, methodInfo);
                break;
            case EXIT:
                checkNotConstructor();
                checkReturnNotDefined();
                checkExceptionNotDefined();
                exitStage = new StageDescriptor(spec, InvocationType.RETURN, InvocationType.EXIT, methodInfo);
                exceptionStage = new StageDescriptor(spec, InvocationType.EXCEPTION, InvocationType.EXIT, methodInfo);
                break;
            case EXCEPTION:
                checkNotConstructor();
                checkExceptionNotDefined();
                exceptionStage = new StageDescriptor(spec, InvocationType.EXCEPTION, InvocationType.EXCEPTION, methodInfo);
                break;
            case RETURN:
                checkReturnNotDefined();
                exitStage = new StageDescriptor(spec, InvocationType.RETURN, InvocationType.RETURN, methodInfo);
                break;
        }
    }

    private void checkNotConstructor() throws ProbeConfigException {
        if(isConstructor)
            throw new ProbeConfigException("constructor injection can only be done for " + ProbeConfigException.describeEnum(InvocationType.ENTER) + " and " + ProbeConfigException.describeEnum(InvocationType.RETURN));
    }

    private void checkReturnNotDefined() throws ProbeConfigException {
        if(exitStage != null)
            throw new ProbeConfigException("a method for type " + ProbeConfigException.describeEnum(InvocationType.EXIT) + " or " + ProbeConfigException.describeEnum(InvocationType.RETURN) + " has already been defined");
    }

    private void checkExceptionNotDefined() throws ProbeConfigException {
        if(exceptionStage != null)
            throw new ProbeConfigException("a method for type " + ProbeConfigException.describeEnum(InvocationType.EXIT) + " or " + ProbeConfigException.describeEnum(InvocationType.EXCEPTION) + " has already been defined");
    }

    /**
     * The return type must match exactly. For example, int or Object is rejected with the
     * annotation's name in the message.
     */
    private ReturnKind resolveReturnKind(MethodInfo methodInfo) throws ProbeConfigException {
        Type returnType = methodInfo.getReturnType();
        if(returnType.equals(PAYLOAD_TYPE))
            return ReturnKind.PAYLOAD;
        else if(returnType.equals(STRING_TYPE))
            return ReturnKind.STRING;
        else if(returnType.equals(Type.VOID_TYPE))
            return ReturnKind.VOID;

        throw new ProbeConfigException("A method annotated with " + spec.getAnnotationName() + " can only return String, " +
                Payload.class.getSimpleName() + " or void.");
    }

    public InterceptionDefinition getSignature() {
        return signature;
    }

    /**
     * Reflects bit 0x400 as set by finalizeSignature. Before that call only the constructor's
     * flags are visible.
     */
    public boolean isEnterNotSuppressed() {
        return (signature.getFlags() & 0x400L) == 0;
    }

    public boolean isExitNotSuppressed() {
        return (signature.getFlags() & 0x800L) == 0;
    }

    public boolean isExceptionNotSuppressed() {
        return (signature.getFlags() & 0x1000L) == 0;
    }

    public boolean isThisCaptured() {
        return hasThisCapture;
    }

    public boolean isThisInConstructor() {
        return thisInConstructor;
    }

    /**
     * True only for non-split methods returning String or Payload.
     */
    public boolean returnsPayload() {
        return !isSplit() && returnKind != ReturnKind.VOID;
    }

    public ReturnKind getReturnKind() {
        return returnKind;
    }

    public boolean isSplit() {
        return spec.isSplit();
    }

    public boolean hasSplitPayloads() {
        return isSplit() && spec.hasPayloads();
    }

    public boolean needsReceiver() {
        return isConstructor || spec.isReentrant();
    }

    public boolean getNeedsExitHook() {
        return needsExitHook;
    }

    public List<Type> getExtraParams() {
        return extraParams;
    }

    /**
     * Counts slots before target argument l the same way payloadSize does, starting at 3, but over
     * all target arguments rather than only captured ones. For example, for a target (long, int),
     * l=1 gives 3+2=5. l must not exceed the argument count.
     */
    public int payloadSizeBefore(int l) {
        int slots = 3;
        for(int i = 0; i < l; i++)
            slots += paramTypes[i].getSize();
        return slots;
    }

    private static boolean isReference(Type type) {
        int sort = type.getSort();
        // sorts 9 and 10 are array and object types
        return sort == 9 || sort == 10;
    }

    public static Type erase(Type type) {
        return isReference(type) ? ProbeClassGenerator2.objectType : type;
    }

}
