/*
 * Uses ASM to build a wrapper class that extends or implements a given type and forwards each
 * overridable public method to a stored delegate. It also builds a factory class with a singleton
 * INSTANCE whose create method makes wrapper instances. Both classes are defined in the wrapped
 * class's loader through ClassLoading.defineClass. generate looks in a cache keyed weakly by
 * wrapped class, then checks again under a class-wide lock before defining, so each wrapper name
 * is built once per wrapped class while its factory stays reachable. FieldMode decides, for each
 * extra field, whether it exists and whether its setter writes it.
 */
package com.zendeno.agent.probe.wrapper;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.callee.WrapperDelegates;
import com.zendeno.agent.probe.injected.pool.PoolClassGenerator;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.util.collections.CacheBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;

public class WrapperGenerator {
    public static final String CALLEE_PACKAGE = "com/zendeno/agent/callee/";

    private static final String PAYLOAD_ACCESS_NAME = PayloadAccess.class.getName().replace('.', '/');

    /**
     * Internal name of WrapperFactory, used as the superclass of every generated factory.
     */
    private static final String PROBE_BASE_NAME = WrapperFactory.class.getName().replace('.', '/');

    private static final String CALLEE_HELPER_NAME = WrapperDelegates.class.getName().replace('.', '/');

    /**
     * Weak keys let a wrapped class be collected. Each value array holds one weak reference per
     * wrapper name built for that class, and a cleared reference makes findGenerated miss that
     * name.
     */
    private static final ConcurrentMap<Class, WeakReference<WrapperFactory>[]> generatedCache = new CacheBuilder().initialCapacity(16).weakKeys().buildMap();

    /**
     * NONE declares no field, so the getter returns null and the setter does nothing; FINAL
     * declares a private final field that the setter ignores; MUTABLE declares a private field
     * that the setter writes.
     */
    public enum FieldMode {
        NONE, FINAL, MUTABLE
    }

    private static final String INSTANCE_FIELD = "INSTANCE";
    private static final Type OBJECT_TYPE = Type.getType(Object.class);
    private static final String OBJECT_INTERNAL_NAME = OBJECT_TYPE.getInternalName();
    private static final String OBJECT_DESCRIPTOR = OBJECT_TYPE.getDescriptor();
    private static final String CONSTRUCTOR_NAME = "<init>";
    /**
     * Wrapper constructor descriptor: delegate, payload and data as Object, then the int type.
     */
    private static final String CONSTRUCTOR_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V";
    private static final String DELEGATE_FIELD = "__ejt_delegate";
    private static final String PAYLOAD_FIELD = "__ejt_payload";
    private static final String DATA_FIELD = "__ejt_data";
    private static final String DATA2_FIELD = "__ejt_data2";
    private static final String TYPE_FIELD = "__ejt_type";

    /**
     * Called for each delegating method right after visitCode and before the forwarding code, so
     * it can add instructions at the start of the method.
     */
    public static interface MethodHook {
        void onMethod(Method method, String desc, MethodVisitor emitter);
    }

    public static WrapperFactory generate(Class wrappedClass, String wrapperName, boolean addNullCheck,
                                         FieldMode dataMode, FieldMode data2Mode, FieldMode payloadMode, boolean finalDelegate)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        return generate(wrappedClass, wrapperName, addNullCheck, dataMode, data2Mode, payloadMode, finalDelegate, null);
    }

    public static WrapperFactory generate(Class wrappedClass, String wrapperName, boolean addNullCheck,
                                         FieldMode dataMode, FieldMode data2Mode, FieldMode payloadMode, boolean finalDelegate,
                                         MethodHook methodHook)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Lock-free fast path; the check is repeated under the lock because another thread may
        // have defined the wrapper in between.
        WrapperFactory factory = findGenerated(wrappedClass, wrapperName);
        if (factory != null) {
            return factory;
        }

        synchronized (WrapperGenerator.class) {
            factory = findGenerated(wrappedClass, wrapperName);
            if (factory != null) {
                return factory;
            }

            factory = defineWrapper(wrappedClass, wrapperName, addNullCheck, dataMode, data2Mode,
                    payloadMode, finalDelegate, methodHook);

            WeakReference<WrapperFactory> ref = new WeakReference<WrapperFactory>(factory);
            // Appends by copying into an array one slot longer, so a reader in findGenerated sees
            // either the old array or the complete new one.
            WeakReference[] refs = generatedCache.get(wrappedClass);
            if (refs != null) {
                refs = Arrays.copyOf(refs, refs.length + 1);
                refs[refs.length - 1] = ref;
                generatedCache.put(wrappedClass, refs);
            } else {
                generatedCache.put(wrappedClass, new WeakReference[]{ref});
            }

            return factory;
        }
    }

    /**
     * Skips cleared references and matches on the class name stored in the factory, which is the
     * internal name passed to generate.
     */
    private static WrapperFactory findGenerated(Class cls, String wrapperName) {
        WeakReference<WrapperFactory>[] refs = generatedCache.get(cls);
        if (refs != null) {
            for (WeakReference<WrapperFactory> ref : refs) {
                WrapperFactory factory = ref.get();
                if (factory != null && factory.getClassName().equals(wrapperName)) {
                    return factory;
                }
            }
        }
        return null;
    }

    private static WrapperFactory defineWrapper(Class wrappedClass, String wrapperName, boolean addNullCheck,
                                           FieldMode dataMode, FieldMode data2Mode, FieldMode payloadMode,
                                           boolean finalDelegate, MethodHook methodHook)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // The wrapper class is defined first, so it is already in the loader when the factory's
        // create method runs.
        defineWrapperClass(wrappedClass, wrapperName, addNullCheck, dataMode, data2Mode, payloadMode, finalDelegate, methodHook);

        // For example, "p/Foo$W" gives the factory "p/Foo$WFactory".
        String factoryName = wrapperName + "Factory";
        // Flag 1 is COMPUTE_MAXS, so ASM computes stack and local sizes and the visitMaxs(0, 0)
        // calls are placeholders; class version 49 has no stack map frames to compute.
        ClassWriter cb = new ClassWriter(1);
        // class file version 49, public final class extending the factory base class
        cb.visit(49, 49, factoryName, null,
                PROBE_BASE_NAME, null);
        String classDesc = "L" + factoryName + ";";
        // public static final INSTANCE field
        cb.visitField(25,
                INSTANCE_FIELD, classDesc, (String) null, (Object) null);
        // static initializer: INSTANCE = new <factory>()
        MethodVisitor clinit = cb.visitMethod(8, "<clinit>", "()V", null, null);
        // NEW, DUP and INVOKESPECIAL build the instance; PUTSTATIC stores it in INSTANCE, and
        // RETURN ends the initializer.
        clinit.visitTypeInsn(187, factoryName);
        clinit.visitInsn(89);
        clinit.visitMethodInsn(183, factoryName, "<init>", "()V", false);
        clinit.visitFieldInsn(179, factoryName, "INSTANCE", classDesc);
        clinit.visitInsn(177);
        clinit.visitMaxs(0, 0);
        clinit.visitEnd();

        // create(delegate, payload, data, type) returns a new wrapper instance
        MethodVisitor create = cb.visitMethod(1, "create", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)L" + PAYLOAD_ACCESS_NAME + ";", null, null);
        // NEW and DUP leave the new wrapper under a copy; parameters 1 to 3 load with ALOAD and
        // the int with ILOAD before the constructor call, and ARETURN returns the instance.
        create.visitTypeInsn(187, wrapperName);
        create.visitInsn(89);
        create.visitVarInsn(25, 1);
        create.visitVarInsn(25, 2);
        create.visitVarInsn(25, 3);
        create.visitVarInsn(21, 4);
        create.visitMethodInsn(183, wrapperName, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V", false);
        create.visitInsn(176);
        create.visitMaxs(0, 0);
        create.visitEnd();

        PoolClassGenerator.writeConstructor(cb, PROBE_BASE_NAME);
        cb.visitEnd();

        // Reading INSTANCE through reflection initializes the factory class, which runs the static
        // initializer and creates the singleton.
        WrapperFactory factory = (WrapperFactory) ClassLoading.defineClass(factoryName.replace('/', '.'),
                cb.toByteArray(), wrappedClass.getClassLoader()).getField(INSTANCE_FIELD).get(null);
        // Set after creation because the generated factory only gets the no-argument constructor
        // written by PoolClassGenerator.
        factory.setClassName(wrapperName);
        factory.setWrappedClass(wrappedClass);
        return factory;
    }

    private static void defineWrapperClass(Class<?> wrappedClass, String wrapperName, boolean addNullCheck,
                                          FieldMode dataMode, FieldMode data2Mode, FieldMode payloadMode,
                                          boolean finalDelegate, MethodHook methodHook)
            throws NoSuchMethodException {
        // For a class, getDeclaredConstructor throws NoSuchMethodException when there is no
        // no-argument constructor, and the generated constructor calls that one, so it must be
        // public or protected.
        boolean delegatesToInterface = wrappedClass.isInterface();
        if (!delegatesToInterface) {
            int mod = wrappedClass.getDeclaredConstructor().getModifiers();
            if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod)) {
                throw new NoSuchMethodException("constructor is not public or protected for " + wrappedClass);
            }
        }

        Type wrappedType = Type.getType(wrappedClass);
        // An interface gives a wrapper that extends Object and implements both interfaces; a class
        // gives a subclass that implements only PayloadAccess.
        String[] interfaceNames = delegatesToInterface
                ? new String[]{PAYLOAD_ACCESS_NAME, wrappedType.getInternalName()}
                : new String[]{PAYLOAD_ACCESS_NAME};

        String delegateClass = delegatesToInterface
                ? OBJECT_INTERNAL_NAME
                : wrappedType.getInternalName();

        // Flags 33 mean public with ACC_SUPER.
        ClassWriter cb = new ClassWriter(1);
        // class file version 49, public class
        cb.visit(49, 33, wrapperName, null,
                delegateClass, interfaceNames);

        addFields(cb, dataMode, data2Mode, payloadMode, finalDelegate);
        addConstructor(cb, wrapperName, delegateClass, payloadMode, dataMode);
        addAccessors(cb, wrapperName, dataMode, data2Mode, payloadMode, finalDelegate);

        // getMethods returns public methods, inherited ones included. Static and final methods are
        // skipped because they cannot be overridden, and equals, hashCode and toString come from
        // addAccessors instead.
        for (Method m : wrappedClass.getMethods()) {
            int mod = m.getModifiers();
            if (Modifier.isPrivate(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
            if (isExcludedMethod(m)) continue;
            addDelegatingMethod(cb, delegatesToInterface, wrapperName, wrappedType, addNullCheck, m, methodHook);
        }

        cb.visitEnd();
        ClassLoading.defineClass(wrapperName.replace('/', '.'),
                cb.toByteArray(), wrappedClass.getClassLoader());
    }

    /**
     * Only the exact Object signatures are excluded, so an overload such as equals(String) is
     * still forwarded.
     */
    private static boolean isExcludedMethod(Method m) {
        if (m.getName().equals("equals")) {
            Class[] params = m.getParameterTypes();
            return params.length == 1 && params[0] == Object.class;
        } else if (m.getName().equals("hashCode")) {
            return m.getParameterTypes().length == 0;
        } else if (m.getName().equals("toString")) {
            return m.getParameterTypes().length == 0;
        }
        return false;
    }

    private static void addAccessors(ClassWriter cb, String wrapperName, FieldMode dataMode,
                                    FieldMode data2Mode, FieldMode payloadMode, boolean finalDelegate) {
        // Passing FINAL only makes the delegate getter read the field, which is always declared.
        addGetter(cb, wrapperName, "__ejt_getDelegate", DELEGATE_FIELD, FieldMode.FINAL);
        addGetter(cb, wrapperName, "__ejt_getPayload", PAYLOAD_FIELD, payloadMode);
        addGetter(cb, wrapperName, "__ejt_getData", DATA_FIELD, dataMode);
        addGetter(cb, wrapperName, "__ejt_getData2", DATA2_FIELD, data2Mode);

        // GETFIELD of the int type field followed by IRETURN.
        MethodVisitor getType = cb.visitMethod(1, "__ejt_getType", "()I", null, null);
        getType.visitCode();
        getType.visitVarInsn(25, 0);
        getType.visitFieldInsn(180, wrapperName, TYPE_FIELD, "I");
        getType.visitInsn(172);
        getType.visitMaxs(0, 0);
        getType.visitEnd();

        addSetter(cb, wrapperName, "__ejt_setData", DATA_FIELD, dataMode);
        addSetter(cb, wrapperName, "__ejt_setData2", DATA2_FIELD, data2Mode);
        addSetter(cb, wrapperName, "__ejt_setPayload", PAYLOAD_FIELD, payloadMode);
        // The delegate setter writes the field only when the delegate field is not final.
        FieldMode delegateMode = finalDelegate ? FieldMode.FINAL : FieldMode.MUTABLE;
        addSetter(cb, wrapperName, "__ejt_setDelegate", DELEGATE_FIELD, delegateMode);

        // equals, hashCode and toString call the static helpers of the callee class
        MethodVisitor equals = cb.visitMethod(1, "equals", "(Ljava/lang/Object;)Z", null, null);
        equals.visitCode();
        equals.visitVarInsn(25, 0);
        equals.visitVarInsn(25, 1);
        equals.visitMethodInsn(184, CALLEE_HELPER_NAME, "equals", "(L" + PAYLOAD_ACCESS_NAME + ";Ljava/lang/Object;)Z", false);
        equals.visitInsn(172);
        equals.visitMaxs(0, 0);
        equals.visitEnd();

        MethodVisitor hashCode = cb.visitMethod(1, "hashCode", "()I", null, null);
        hashCode.visitCode();
        hashCode.visitVarInsn(25, 0);
        hashCode.visitMethodInsn(184, CALLEE_HELPER_NAME, "hashCode", "(L" + PAYLOAD_ACCESS_NAME + ";)I", false);
        hashCode.visitInsn(172);
        hashCode.visitMaxs(0, 0);
        hashCode.visitEnd();

        MethodVisitor toString = cb.visitMethod(1, "toString", "()Ljava/lang/String;", null, null);
        toString.visitCode();
        toString.visitVarInsn(25, 0);
        toString.visitMethodInsn(184, CALLEE_HELPER_NAME, "toString", "(L" + PAYLOAD_ACCESS_NAME + ";)Ljava/lang/String;", false);
        toString.visitInsn(176);
        toString.visitMaxs(0, 0);
        toString.visitEnd();
    }

    private static void addSetter(ClassWriter cb, String wrapperName, String setterName, String fieldName, FieldMode mode) {
        // ALOAD this, ALOAD the argument, then PUTFIELD; for FINAL or NONE only RETURN is emitted,
        // so the value is dropped.
        MethodVisitor setter = cb.visitMethod(1, setterName, "(Ljava/lang/Object;)V", null, null);
        setter.visitCode();
        // only mutable fields are written, the other setters do nothing
        if (mode == FieldMode.MUTABLE) {
            setter.visitVarInsn(25, 0);
            setter.visitVarInsn(25, 1);
            setter.visitFieldInsn(181, wrapperName, fieldName, OBJECT_DESCRIPTOR);
        }
        setter.visitInsn(177);
        setter.visitMaxs(0, 0);
        setter.visitEnd();
    }

    private static void addGetter(ClassWriter cb, String wrapperName, String getterName, String fieldName, FieldMode mode) {
        // ACONST_NULL then ARETURN when the field is absent; otherwise GETFIELD on this.
        MethodVisitor getter = cb.visitMethod(1, getterName, "()Ljava/lang/Object;", null, null);
        getter.visitCode();
        // a missing field is read as null
        if (mode == FieldMode.NONE) {
            getter.visitInsn(1);
        } else {
            getter.visitVarInsn(25, 0);
            getter.visitFieldInsn(180, wrapperName, fieldName, OBJECT_DESCRIPTOR);
        }
        getter.visitInsn(176);
        getter.visitMaxs(0, 0);
        getter.visitEnd();
    }

    private static void addFields(ClassWriter cb, FieldMode dataMode, FieldMode data2Mode,
                                 FieldMode payloadMode, boolean finalDelegate) {
        // private, and final if requested
        int mode = 2 | (finalDelegate ? 16 : 0);
        // The delegate field is always declared because the constructor always stores it.
        cb.visitField(mode, DELEGATE_FIELD, OBJECT_DESCRIPTOR, (String) null, (Object) null);
        addField(cb, PAYLOAD_FIELD, payloadMode);
        addField(cb, DATA_FIELD, dataMode);
        addField(cb, DATA2_FIELD, data2Mode);
        // private final int type field
        cb.visitField(18, TYPE_FIELD, "I", (String) null, (Object) null);
    }

    private static void addField(ClassWriter cb, String fieldName, FieldMode mode) {
        if (mode != FieldMode.NONE) {
            int flags = 2;
            // Flag 2 is private, with 16 (final) added unless the mode is MUTABLE; NONE declares
            // nothing.
            cb.visitField(flags | (mode == FieldMode.MUTABLE ? 0 : 16),
                    fieldName, OBJECT_DESCRIPTOR, (String) null, (Object) null);
        }
    }

    private static void addDelegatingMethod(ClassWriter cb, boolean isInterface, String wrapperName,
                                           Type wrappedType, boolean addNullCheck,
                                           Method m, MethodHook methodHook) {
        Type methodType = Type.getType(m);
        // ASM adapts IRETURN to the return type: IRETURN for boolean, char, byte, short and int,
        // then LRETURN, FRETURN, DRETURN or ARETURN, and RETURN for void.
        int retOpcode = methodType.getReturnType().getOpcode(172);

        // The public override copies the method's name and descriptor so it replaces the inherited
        // or interface method.
        MethodVisitor emitter = cb.visitMethod(1, m.getName(), methodType.getDescriptor(), null, null);
        emitter.visitCode();
        if (methodHook != null) {
            methodHook.onMethod(m, methodType.getDescriptor(), emitter);
        }

        // Loads the delegate, stored as Object.
        emitter.visitVarInsn(25, 0);
        emitter.visitFieldInsn(180, wrapperName, DELEGATE_FIELD, OBJECT_DESCRIPTOR);
        // with a null check, a null delegate returns the default value
        if (addNullCheck) {
            // DUP keeps a copy because IFNONNULL consumes one. On null, a zero value is pushed
            // above the remaining null and returned: an int method returns 0 from [null, 0], and a
            // void method simply returns.
            emitter.visitInsn(89);
            Label skipLabel = new Label();
            emitter.visitJumpInsn(199, skipLabel);
            emitReturn(emitter, retOpcode);
            emitter.visitInsn(retOpcode);
            emitter.visitLabel(skipLabel);
        }
        // CHECKCAST to the wrapped type lets the invoke verify against that type.
        emitter.visitTypeInsn(192, wrappedType.getInternalName());
        // Arguments are loaded in their original slots and order, so the delegate call gets them
        // unchanged.
        loadArguments(emitter, methodType);

        // invokeinterface or invokevirtual
        int invokeOpcode = isInterface ? 185 : 182;
        // The last argument flags an interface owner, which must match the invoke opcode chosen
        // above; the delegate's result is returned with the same return opcode.
        emitter.visitMethodInsn(invokeOpcode, wrappedType.getInternalName(), m.getName(), methodType.getDescriptor(), isInterface);
        emitter.visitInsn(retOpcode);
        emitter.visitMaxs(0, 0);
        emitter.visitEnd();
    }

    // pushes the zero value that fits the given return opcode
    private static void emitReturn(MethodVisitor emitter, int opcode) {
        // ARETURN pushes ACONST_NULL, DRETURN pushes DCONST_0, FRETURN pushes FCONST_0, LRETURN
        // pushes LCONST_0 and IRETURN pushes ICONST_0, while RETURN pushes nothing.
        switch (opcode) {
            case 176:
                emitter.visitInsn(1);
                break;
            case 175:
                emitter.visitInsn(14);
                break;
            case 174:
                emitter.visitInsn(11);
                break;
            case 173:
                emitter.visitInsn(9);
                break;
            case 172:
                emitter.visitInsn(3);
                break;
            case 177:
                return;
        }
    }

    /**
     * Long and double take two slots. For example, descriptor (JLjava/lang/String;)V emits LLOAD 1
     * and then ALOAD 3.
     */
    private static void loadArguments(MethodVisitor emitter, Type methodType) {
        int slot = 1; // slot 0 is 'this'
        for (Type argType : methodType.getArgumentTypes()) {
            int opcode = argType.getOpcode(21);
            emitter.visitVarInsn(opcode, slot);
            slot += argType.getSize();
        }
    }

    /**
     * Parameters sit in slots 1 to 4 as delegate, payload, data and type. data2 is not a parameter
     * and changes only through its setter.
     */
    private static void addConstructor(ClassWriter cb, String wrapperName, String delegateClass,
                                      FieldMode payloadMode, FieldMode dataMode) {
        MethodVisitor ctor = cb.visitMethod(1, CONSTRUCTOR_NAME, CONSTRUCTOR_DESC, null, null);
        ctor.visitCode();
        ctor.visitVarInsn(25, 0);
        // Calls the superclass no-argument constructor, which is Object's for interface wrappers.
        ctor.visitMethodInsn(183, delegateClass, CONSTRUCTOR_NAME, "()V", false);

        ctor.visitVarInsn(25, 0);
        ctor.visitVarInsn(25, 1);
        ctor.visitFieldInsn(181, wrapperName, DELEGATE_FIELD, OBJECT_DESCRIPTOR);

        // Payload and data are stored only when their fields exist, matching addFields.
        if (payloadMode != FieldMode.NONE) {
            ctor.visitVarInsn(25, 0);
            ctor.visitVarInsn(25, 2);
            ctor.visitFieldInsn(181, wrapperName, PAYLOAD_FIELD, OBJECT_DESCRIPTOR);
        }
        if (dataMode != FieldMode.NONE) {
            ctor.visitVarInsn(25, 0);
            ctor.visitVarInsn(25, 3);
            ctor.visitFieldInsn(181, wrapperName, DATA_FIELD, OBJECT_DESCRIPTOR);
        }

        // The type field is final and always declared, so it is set here and only here.
        ctor.visitVarInsn(25, 0);
        ctor.visitVarInsn(21, 4);
        ctor.visitFieldInsn(181, wrapperName, TYPE_FIELD, "I");
        ctor.visitInsn(177);
        ctor.visitMaxs(0, 0);
        ctor.visitEnd();
    }
}
