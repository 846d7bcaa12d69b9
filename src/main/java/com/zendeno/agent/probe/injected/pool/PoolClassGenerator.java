package com.zendeno.agent.probe.injected.pool;

import com.zendeno.agent.a.ad;
import com.zendeno.agent.a.h;
import com.zendeno.agent.a.u;
import com.zendeno.agent.probe.classloading.ClassLoading;

import java.util.List;

public class PoolClassGenerator {
    private static final String ELEMENT_CLASS_NAME = PoolItem.class.getName().replace('.', '/');
    private static final String POOL_CLASS_NAME = ObjectPool.class.getName().replace('.', '/');
    public static final String CONSTRUCTOR_NAME = "<init>";
    public static final String NO_ARG_VOID_DESCRIPTOR = "()V";
    private static final String CREATE_DESCRIPTOR = "()L" + ELEMENT_CLASS_NAME + ";";
    private static final String ELEMENT_DESCRIPTOR = ad.b(PoolItem.class);
    private final ad[] slots;
    private final String generatedElementName;
    private final String generatedPoolName;
    private String pushDescriptor;

    PoolClassGenerator(List<ad> slots, ClassLoader loader, int id, boolean pushClass) {
        this.slots = new ad[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            this.slots[i] = slots.get(i);
        }
        generatedElementName = ELEMENT_CLASS_NAME + id;
        generatedPoolName = POOL_CLASS_NAME + id;
        ClassLoading.defineClass(generatedElementName.replace('/', '.'), generateElementClass(), loader);
        if (pushClass) {
            ClassLoading.defineClass(generatedPoolName.replace('/', '.'), generatePoolClass(), loader);
        }
    }

    public String getElementClassName() {
        return generatedElementName;
    }

    public String getPoolClassName() {
        return generatedPoolName;
    }

    private byte[] generatePoolClass() {
        ClassBuilderFlags:
        {
        }
        h cb = new h(1);
        // class file version 49, public final
        cb.a(49, 49, generatedPoolName, null, POOL_CLASS_NAME, null);
        writeConstructor(cb, POOL_CLASS_NAME);

        u ce = cb.a(1, "create", CREATE_DESCRIPTOR, null, null);
        ce.a(187, generatedElementName);
        ce.a(89);
        ce.a(183, generatedElementName, CONSTRUCTOR_NAME, NO_ARG_VOID_DESCRIPTOR, false);
        ce.a(176);
        ce.d(0, 0);
        ce.d();

        pushDescriptor = ad.b(ad.m, slots);

        ce = cb.a(1, "push", pushDescriptor, null, null);
        ce.c();
        ce.b(25, 0);
        ce.a(183, generatedPoolName, "getPushed", CREATE_DESCRIPTOR, false);
        ce.a(192, generatedElementName);

        // copy each argument into its field of the pushed element
        int localSlot = 1;
        for (int i = 0; i < slots.length; i++) {
            ad jt = slots[i];
            ce.a(89);
            ce.b(jt.a(21), localSlot);
            ce.a(181, generatedElementName, fieldName(i), jt.f());
            localSlot += jt.i();
        }
        ce.a(177);
        ce.d(0, 0);
        ce.d();

        cb.b();
        return cb.c();
    }

    private String fieldName(int i) {
        return "d" + i;
    }

    private byte[] generateElementClass() {
        h cb = new h(1);
        // class file version 49, public final
        cb.a(49, 49, generatedElementName, null, ELEMENT_DESCRIPTOR, null);
        for (int i = 0; i < slots.length; i++) {
            cb.a(1, fieldName(i), slots[i].f(), (String) null, (Object) null);
        }
        writeConstructor(cb, ELEMENT_CLASS_NAME);

        // clear() nulls all reference fields
        u ce = cb.a(1, "clear", NO_ARG_VOID_DESCRIPTOR, null, null);
        ce.c();
        for (int i = 0; i < slots.length; i++) {
            ad jt = slots[i];
            if (jt.a(21) == 25) {
                ce.b(25, 0);
                ce.a(1);
                ce.a(181, generatedElementName, fieldName(i), jt.f());
            }
        }
        ce.a(177);
        ce.d(0, 0);
        ce.d();

        cb.b();
        return cb.c();
    }

    public static void writeConstructor(h cb, String superClass) {
        u ce = cb.a(1, CONSTRUCTOR_NAME, NO_ARG_VOID_DESCRIPTOR, null, null);
        ce.c();
        ce.b(25, 0);
        ce.a(183, superClass, CONSTRUCTOR_NAME, NO_ARG_VOID_DESCRIPTOR, false);
        ce.a(177);
        ce.d(0, 0);
        ce.d();
    }

    /**
     * @return the descriptor of the generated push method, or null if no pool class was generated
     */
    public String getPushDescriptor() {
        return pushDescriptor;
    }
}
