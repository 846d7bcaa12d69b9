/*
 * Generates and loads the classes behind one probe from a ProbeDefinition. generateCallbackClass
 * builds an interface with one abstract hook per unsuppressed enter, exit or exception stage.
 * defineClasses reads that interface back by reflection, emits a matching probe call for each hook
 * through the inherited emitProbe, and defines the result as holderClass. createProbe runs these
 * steps in that order, has ProbeClassGenerator2 define an implementation of the interface,
 * instantiates it and stores it in the holder's static probe field. The numeric id keeps each
 * probe's generated class names apart from those of other probes.
 */
package com.zendeno.agent.probe.callee;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import com.zendeno.agent.probe.injected.ContextHolder;
import com.zendeno.agent.probe.injected.pool.PoolClassGeneratorCache;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.intercept.MethodInterception;
import com.zendeno.agent.probe.intercept.ProbeDefinition;
import com.zendeno.agent.util.InterceptionDefinition;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ProbeClassGenerator extends ProbeClassGenerator3 {
    private static final String CALLEE_PREFIX = "com/zendeno/agent/callee/";

    static final String STATE_NAME = "State";
    static final String[] EXCEPTION_TYPES = {"java/lang/Exception"};
    static final String PROBE_TYPE_NAME = Type.getInternalName(ContextHolder.class);
    
    private static final String EXCEPTION_DESCRIPTOR = "(Ljava/lang/Throwable;Ljava/lang/Class;)V";
    private static final String EXCEPTION_CONTEXT_DESCRIPTOR = "(Ljava/lang/Throwable;Ljava/lang/Class;Ljava/lang/Object;)V";
    /**
     * Starts at 1 and is shared by all generators; getAndIncrement gives each caller a distinct id
     * even across threads, so the first probe's classes are named C1.
     */
    private static AtomicInteger ID_COUNTER = new AtomicInteger(1);
    
    private final ProbeDefinition definition;
    private final ProbeClassGenerator2 implGenerator;

    private Class<?> holderClass;
    private Class<?> callbackClass;
    private Class<?> probeClass;

    public ProbeClassGenerator(ProbeDefinition definition, int id, ClassLoader classLoader, PoolClassGeneratorCache cache) {
        super(CALLEE_PREFIX + "C" + id + "Callee", CALLEE_PREFIX + "C" + id + "If");

        this.definition = definition;
        
        for (MethodInterception interception : definition.getInterceptions()) {
            // Points every interception's signature at the inherited targetInternalName, so the
            // emitted probe calls refer to the generated class.
            interception.getSignature().setTargetClassName(targetInternalName);
        }

        // The implementation class takes its name from the same id, so id 3 gives
        // com/zendeno/agent/callee/C3Impl next to C3Callee and C3If.
        implGenerator = new ProbeClassGenerator2(definition, classLoader, cache, "com/zendeno/agent/callee/C" + id + "Impl");
    }

    public static int nextId() {
        return ID_COUNTER.getAndIncrement();
    }

    /**
     * The order is required: defineClasses needs callbackClass to be set, and the implementation
     * and the probe field need the interface and the holder to exist. Any reflection, loading or
     * instantiation failure propagates to the caller.
     */
    public ContextHolder createProbe() throws NoSuchMethodException, IOException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        generateCallbackClass();
        
        defineClasses();
        
        probeClass = implGenerator.defineProbeClass(probeInternalName);
        ContextHolder contextHolder = (ContextHolder) probeClass.newInstance();
        // The null receiver makes probe a static field of the holder, so generated code can reach
        // the instance without holding a reference to it.
        holderClass.getField("probe").set(null, contextHolder);

        return contextHolder;
    }

    private void defineClasses() throws IOException, NoSuchMethodException {
        // Indexes the interface's hook methods by name so addCallback can find the Method for each
        // stage.
        Map<String, Method> m = new HashMap<String, Method>();
        for(Method method : callbackClass.getDeclaredMethods()) {
            m.put(method.getName(), method);
        }
        
        // Applies the same suppression checks as generateCallbackClass, so every hook requested
        // here was declared in the interface.
        for(MethodInterception interception : definition.getInterceptions()) {
            InterceptionDefinition signature = interception.getSignature();

            if (interception.isEnterNotSuppressed()) {
                addCallback(signature, HookKind.ENTER, m);
            }
            if (interception.isExitNotSuppressed()) {
                addCallback(signature, HookKind.EXIT, m);
            }
            if (interception.isExceptionNotSuppressed()){
                addCallback(signature, HookKind.EXCEPTION, m);
            }
        }

        byte[] classData = toBytes();

        // Slashes become dots because defineClass takes a binary name, while ASM works with
        // internal names.
        holderClass = ClassLoading.defineClass(targetInternalName.replace('/', '.'), classData, null);
    }

    // Generates the public interface that declares one abstract hook method per interception stage
    private void generateCallbackClass() {
        // Flag 0 tells ASM to compute no frames or stack sizes; abstract methods carry no code, so
        // none are needed.
        ClassWriter cb = new ClassWriter(0);
        cb.visit(49, 1537, probeInternalName, null, "java/lang/Object", null);

        for (MethodInterception interception : definition.getInterceptions()) {
            InterceptionDefinition signature = interception.getSignature();

            if (interception.isEnterNotSuppressed()) {
                // Enter hooks reuse the interception's own descriptor, while exit and exception
                // hooks get descriptors built by the helpers below.
                cb.visitMethod(1025, signature.getTargetMethodName() + HookKind.ENTER, interception.getDescriptor(), null, EXCEPTION_TYPES).visitEnd();
            }
            if (interception.isExitNotSuppressed()) {
                cb.visitMethod(1025, signature.getTargetMethodName() + HookKind.EXIT, exitDescriptor(interception), null, EXCEPTION_TYPES).visitEnd();
            }
            if (interception.isExceptionNotSuppressed()) {
                cb.visitMethod(1025, signature.getTargetMethodName() + HookKind.EXCEPTION, exceptionDescriptor(interception), null, EXCEPTION_TYPES).visitEnd();
            }
        }

        // Declared without a throws clause, unlike the stage hooks, which all declare
        // java.lang.Exception.
        cb.visitMethod(1025, "handleThrowable", "(Ljava/lang/Throwable;)V", null, null).visitEnd();

        cb.visitEnd();

        callbackClass = ClassLoading.defineClass(probeInternalName.replace('/', '.'), cb.toByteArray(), null);
    }

    private void addCallback(InterceptionDefinition interceptionDefinition, HookKind kind, Map<String, Method> possibleMethods) throws IOException, NoSuchMethodException {
        // The hook name is the target method name followed by the stage, the same name that
        // generateCallbackClass declared.
        String methodName = interceptionDefinition.getTargetMethodName() + kind;
        Method m = possibleMethods.get(methodName);
        emitProbe(m, interceptionDefinition.getTargetMethodName(), null, kind, new TargetDefinition(interceptionDefinition));
    }
    
    /**
     * Takes Throwable and Class, plus an Object when isThisInConstructor is true.
     */
    static String exceptionDescriptor(MethodInterception interception) {
        if(interception.isThisInConstructor()) return EXCEPTION_CONTEXT_DESCRIPTOR;
        return EXCEPTION_DESCRIPTOR;
    }
    
    /**
     * Example: an exit stage returning int, without this-in-constructor, yields
     * (ILjava/lang/Class;)V. With no exit stage or no return type, the value slot is left out and
     * the result is (Ljava/lang/Class;)V.
     */
    static String exitDescriptor(MethodInterception interception) {
        StringBuilder result = new StringBuilder();
        result.append("(");
        if(hasOwner(interception)) {
            result.append(interception.getExitStage().getReturnType().getDescriptor());
        }
        result.append("Ljava/lang/Class;");
        if(interception.isThisInConstructor()) {
            result.append("Ljava/lang/Object;");
        }
        result.append(")V");
        return result.toString();
    }

    /**
     * True only when an exit stage exists and has a return type; exitDescriptor uses it to decide
     * whether to add the returned value.
     */
    static boolean hasOwner(MethodInterception interception) {
        return interception.getExitStage() != null && interception.getExitStage().getReturnType() != null;
    }
}
