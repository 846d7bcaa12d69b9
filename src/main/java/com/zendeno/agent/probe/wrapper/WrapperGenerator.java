package com.zendeno.agent.probe.wrapper;

import com.zendeno.agent.a.ad;
import com.zendeno.agent.a.h;
import com.zendeno.agent.a.s;
import com.zendeno.agent.a.u;
import com.zendeno.agent.callee.WrapperDelegates;
import com.zendeno.agent.probe.injected.pool.PoolClassGenerator;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.util.a.a.b.g;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;

public class WrapperGenerator {
    public static final String CALLEE_PACKAGE = "com/zendeno/agent/callee/";

    private static final String PAYLOAD_ACCESS_NAME = PayloadAccess.class.getName().replace('.', '/');

    private static final String PROBE_BASE_NAME = WrapperFactory.class.getName().replace('.', '/');

    private static final String CALLEE_HELPER_NAME = WrapperDelegates.class.getName().replace('.', '/');

    private static final ConcurrentMap<Class, WeakReference<WrapperFactory>[]> generatedCache = new g().f(16).j().e();

    public enum FieldMode {
        NONE, FINAL, MUTABLE
    }

    private static final String INSTANCE_FIELD = "INSTANCE";
    private static final ad OBJECT_TYPE = ad.a(Object.class);
    private static final String OBJECT_INTERNAL_NAME = OBJECT_TYPE.e();
    private static final String OBJECT_DESCRIPTOR = OBJECT_TYPE.f();
    private static final String CONSTRUCTOR_NAME = "<init>";
    private static final String CONSTRUCTOR_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V";
    private static final String DELEGATE_FIELD = "__ejt_delegate";
    private static final String PAYLOAD_FIELD = "__ejt_payload";
    private static final String DATA_FIELD = "__ejt_data";
    private static final String DATA2_FIELD = "__ejt_data2";
    private static final String TYPE_FIELD = "__ejt_type";

    public static interface MethodHook {
        void onMethod(Method method, String desc, u emitter);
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
        defineWrapperClass(wrappedClass, wrapperName, addNullCheck, dataMode, data2Mode, payloadMode, finalDelegate, methodHook);

        String factoryName = wrapperName + "Factory";
        h cb = new h(1);
        // class file version 49, public final class extending the factory base class
        cb.a(49, 49, factoryName, null,
                PROBE_BASE_NAME, null);
        String classDesc = "L" + factoryName + ";";
        // public static final INSTANCE field
        cb.a(25,
                INSTANCE_FIELD, classDesc, (String) null, (Object) null);
        // static initializer: INSTANCE = new <factory>()
        u clinit = cb.a(8, "<clinit>", "()V", null, null);
        clinit.a(187, factoryName);
        clinit.a(89);
        clinit.a(183, factoryName, "<init>", "()V", false);
        clinit.a(179, factoryName, "INSTANCE", classDesc);
        clinit.a(177);
        clinit.d(0, 0);
        clinit.d();

        // create(delegate, payload, data, type) returns a new wrapper instance
        u create = cb.a(1, "create", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)L" + PAYLOAD_ACCESS_NAME + ";", null, null);
        create.a(187, wrapperName);
        create.a(89);
        create.b(25, 1);
        create.b(25, 2);
        create.b(25, 3);
        create.b(21, 4);
        create.a(183, wrapperName, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V", false);
        create.a(176);
        create.d(0, 0);
        create.d();

        PoolClassGenerator.writeConstructor(cb, PROBE_BASE_NAME);
        cb.b();

        WrapperFactory factory = (WrapperFactory) ClassLoading.defineClass(factoryName.replace('/', '.'),
                cb.c(), wrappedClass.getClassLoader()).getField(INSTANCE_FIELD).get(null);
        factory.setClassName(wrapperName);
        factory.setWrappedClass(wrappedClass);
        return factory;
    }

    private static void defineWrapperClass(Class<?> wrappedClass, String wrapperName, boolean addNullCheck,
                                          FieldMode dataMode, FieldMode data2Mode, FieldMode payloadMode,
                                          boolean finalDelegate, MethodHook methodHook)
            throws NoSuchMethodException {
        boolean delegatesToInterface = wrappedClass.isInterface();
        if (!delegatesToInterface) {
            int mod = wrappedClass.getConstructor().getModifiers();
            if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod)) {
                throw new NoSuchMethodException("constructor is not public or protected for " + wrappedClass);
            }
        }

        ad wrappedType = ad.a(wrappedClass);
        String[] interfaceNames = delegatesToInterface
                ? new String[]{PAYLOAD_ACCESS_NAME, wrappedType.e()}
                : new String[]{PAYLOAD_ACCESS_NAME};

        String delegateClass = delegatesToInterface
                ? OBJECT_INTERNAL_NAME
                : wrappedType.e();

        h cb = new h(1);
        // class file version 49, public class
        cb.a(49, 33, wrapperName, null,
                delegateClass, interfaceNames);

        addFields(cb, dataMode, data2Mode, payloadMode, finalDelegate);
        addConstructor(cb, wrapperName, delegateClass, payloadMode, dataMode);
        addAccessors(cb, wrapperName, dataMode, data2Mode, payloadMode, finalDelegate);

        for (Method m : wrappedClass.getMethods()) {
            int mod = m.getModifiers();
            if (Modifier.isPrivate(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
            if (isExcludedMethod(m)) continue;
            addDelegatingMethod(cb, delegatesToInterface, wrapperName, wrappedType, addNullCheck, m, methodHook);
        }

        cb.b();
        ClassLoading.defineClass(wrapperName.replace('/', '.'),
                cb.c(), wrappedClass.getClassLoader());
    }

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

    private static void addAccessors(h cb, String wrapperName, FieldMode dataMode,
                                    FieldMode data2Mode, FieldMode payloadMode, boolean finalDelegate) {
        addGetter(cb, wrapperName, "__ejt_getDelegate", DELEGATE_FIELD, FieldMode.FINAL);
        addGetter(cb, wrapperName, "__ejt_getPayload", PAYLOAD_FIELD, payloadMode);
        addGetter(cb, wrapperName, "__ejt_getData", DATA_FIELD, dataMode);
        addGetter(cb, wrapperName, "__ejt_getData2", DATA2_FIELD, data2Mode);

        u getType = cb.a(1, "__ejt_getType", "()I", null, null);
        getType.c();
        getType.b(25, 0);
        getType.a(180, wrapperName, TYPE_FIELD, "I");
        getType.a(172);
        getType.d(0, 0);
        getType.d();

        addSetter(cb, wrapperName, "__ejt_setData", DATA_FIELD, dataMode);
        addSetter(cb, wrapperName, "__ejt_setData2", DATA2_FIELD, data2Mode);
        addSetter(cb, wrapperName, "__ejt_setPayload", PAYLOAD_FIELD, payloadMode);
        FieldMode delegateMode = finalDelegate ? FieldMode.FINAL : FieldMode.MUTABLE;
        addSetter(cb, wrapperName, "__ejt_setDelegate", DELEGATE_FIELD, delegateMode);

        // equals, hashCode and toString call the static helpers of the callee class
        u equals = cb.a(1, "equals", "(Ljava/lang/Object;)Z", null, null);
        equals.c();
        equals.b(25, 0);
        equals.b(25, 1);
        equals.a(184, CALLEE_HELPER_NAME, "equals", "(L" + PAYLOAD_ACCESS_NAME + ";Ljava/lang/Object;)Z", false);
        equals.a(172);
        equals.d(0, 0);
        equals.d();

        u hashCode = cb.a(1, "hashCode", "()I", null, null);
        hashCode.c();
        hashCode.b(25, 0);
        hashCode.a(184, CALLEE_HELPER_NAME, "hashCode", "(L" + PAYLOAD_ACCESS_NAME + ";)I", false);
        hashCode.a(172);
        hashCode.d(0, 0);
        hashCode.d();

        u toString = cb.a(1, "toString", "()Ljava/lang/String;", null, null);
        toString.c();
        toString.b(25, 0);
        toString.a(184, CALLEE_HELPER_NAME, "toString", "(L" + PAYLOAD_ACCESS_NAME + ";)Ljava/lang/String;", false);
        toString.a(176);
        toString.d(0, 0);
        toString.d();
    }

    private static void addSetter(h cb, String wrapperName, String setterName, String fieldName, FieldMode mode) {
        u setter = cb.a(1, setterName, "(Ljava/lang/Object;)V", null, null);
        setter.c();
        // only mutable fields are written, the other setters do nothing
        if (mode == FieldMode.MUTABLE) {
            setter.b(25, 0);
            setter.b(25, 1);
            setter.a(181, wrapperName, fieldName, OBJECT_DESCRIPTOR);
        }
        setter.a(177);
        setter.d(0, 0);
        setter.d();
    }

    private static void addGetter(h cb, String wrapperName, String getterName, String fieldName, FieldMode mode) {
        u getter = cb.a(1, getterName, "()Ljava/lang/Object;", null, null);
        getter.c();
        // a missing field is read as null
        if (mode == FieldMode.NONE) {
            getter.a(1);
        } else {
            getter.b(25, 0);
            getter.a(180, wrapperName, fieldName, OBJECT_DESCRIPTOR);
        }
        getter.a(176);
        getter.d(0, 0);
        getter.d();
    }

    private static void addFields(h cb, FieldMode dataMode, FieldMode data2Mode,
                                 FieldMode payloadMode, boolean finalDelegate) {
        // private, and final if requested
        int mode = 2 | (finalDelegate ? 16 : 0);
        cb.a(mode, DELEGATE_FIELD, OBJECT_DESCRIPTOR, (String) null, (Object) null);
        addField(cb, PAYLOAD_FIELD, payloadMode);
        addField(cb, DATA_FIELD, dataMode);
        addField(cb, DATA2_FIELD, data2Mode);
        // private final int type field
        cb.a(18, TYPE_FIELD, "I", (String) null, (Object) null);
    }

    private static void addField(h cb, String fieldName, FieldMode mode) {
        if (mode != FieldMode.NONE) {
            int flags = 2;
            cb.a(flags | (mode == FieldMode.MUTABLE ? 0 : 16),
                    fieldName, OBJECT_DESCRIPTOR, (String) null, (Object) null);
        }
    }

    private static void addDelegatingMethod(h cb, boolean isInterface, String wrapperName,
                                           ad wrappedType, boolean addNullCheck,
                                           Method m, MethodHook methodHook) {
        ad methodType = ad.a(m);
        int retOpcode = methodType.c().a(172);

        u emitter = cb.a(1, m.getName(), methodType.f(), null, null);
        emitter.c();
        if (methodHook != null) {
            methodHook.onMethod(m, methodType.f(), emitter);
        }

        emitter.b(25, 0);
        emitter.a(180, wrapperName, DELEGATE_FIELD, OBJECT_DESCRIPTOR);
        // with a null check, a null delegate returns the default value
        if (addNullCheck) {
            emitter.a(89);
            s skipLabel = new s();
            emitter.a(199, skipLabel);
            emitReturn(emitter, retOpcode);
            emitter.a(retOpcode);
            emitter.a(skipLabel);
        }
        emitter.a(192, wrappedType.e());
        loadArguments(emitter, methodType);

        // invokeinterface or invokevirtual
        int invokeOpcode = isInterface ? 185 : 182;
        emitter.a(invokeOpcode, wrappedType.e(), m.getName(), methodType.f(), isInterface);
        emitter.a(retOpcode);
        emitter.d(0, 0);
        emitter.d();
    }

    // pushes the zero value that fits the given return opcode
    private static void emitReturn(u emitter, int opcode) {
        switch (opcode) {
            case 176:
                emitter.a(1);
                break;
            case 175:
                emitter.a(14);
                break;
            case 174:
                emitter.a(11);
                break;
            case 173:
                emitter.a(9);
                break;
            case 172:
                emitter.a(3);
                break;
            case 177:
                return;
        }
    }

    private static void loadArguments(u emitter, ad methodType) {
        int slot = 1; // slot 0 is 'this'
        for (ad argType : methodType.b()) {
            int opcode = argType.a(21);
            emitter.b(opcode, slot);
            slot += argType.i();
        }
    }

    private static void addConstructor(h cb, String wrapperName, String delegateClass,
                                      FieldMode payloadMode, FieldMode dataMode) {
        u ctor = cb.a(1, CONSTRUCTOR_NAME, CONSTRUCTOR_DESC, null, null);
        ctor.c();
        ctor.b(25, 0);
        ctor.a(183, delegateClass, CONSTRUCTOR_NAME, "()V", false);

        ctor.b(25, 0);
        ctor.b(25, 1);
        ctor.a(181, wrapperName, DELEGATE_FIELD, OBJECT_DESCRIPTOR);

        if (payloadMode != FieldMode.NONE) {
            ctor.b(25, 0);
            ctor.b(25, 2);
            ctor.a(181, wrapperName, PAYLOAD_FIELD, OBJECT_DESCRIPTOR);
        }
        if (dataMode != FieldMode.NONE) {
            ctor.b(25, 0);
            ctor.b(25, 3);
            ctor.a(181, wrapperName, DATA_FIELD, OBJECT_DESCRIPTOR);
        }

        ctor.b(25, 0);
        ctor.b(21, 4);
        ctor.a(181, wrapperName, TYPE_FIELD, "I");
        ctor.a(177);
        ctor.d(0, 0);
        ctor.d();
    }
}
