/*
 * Generates and defines at run time, with ASM, a pooled element class with one field per slot
 * type. On request it also generates an ObjectPool subclass whose create() makes that element and
 * whose push(...) takes one argument per slot and copies them into the next element of the stack.
 * The constructor does all generation, so the class names and push descriptor are ready as soon as
 * it returns. Both names end in the numeric id passed in, which keeps classes from different
 * generators apart in one loader.
 */
package com.zendeno.agent.probe.injected.pool;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.probe.classloading.ClassLoading;

import java.util.List;

public class PoolClassGenerator {
    private static final String ELEMENT_CLASS_NAME = PoolItem.class.getName().replace('.', '/');
    private static final String POOL_CLASS_NAME = ObjectPool.class.getName().replace('.', '/');
    public static final String CONSTRUCTOR_NAME = "<init>";
    public static final String NO_ARG_VOID_DESCRIPTOR = "()V";
    private static final String CREATE_DESCRIPTOR = "()L" + ELEMENT_CLASS_NAME + ";";
    private static final String ELEMENT_DESCRIPTOR = Type.getInternalName(PoolItem.class);
    private final Type[] slots;
    private final String generatedElementName;
    private final String generatedPoolName;
    private String pushDescriptor;

    PoolClassGenerator(List<Type> slots, ClassLoader loader, int id, boolean pushClass) {
        // Copies the list into an array, so later changes to the caller's list don't alter the
        // generated layout.
        this.slots = new Type[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            this.slots[i] = slots.get(i);
        }
        generatedElementName = ELEMENT_CLASS_NAME + id;
        generatedPoolName = POOL_CLASS_NAME + id;
        // The element class is defined first because the pool class's create and push refer to it
        // by name.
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
        ClassWriter cb = new ClassWriter(1);
        // class file version 49, public final
        cb.visit(49, 49, generatedPoolName, null, POOL_CLASS_NAME, null);
        writeConstructor(cb, POOL_CLASS_NAME);

        MethodVisitor ce = cb.visitMethod(1, "create", CREATE_DESCRIPTOR, null, null);
        ce.visitTypeInsn(187, generatedElementName);
        ce.visitInsn(89);
        ce.visitMethodInsn(183, generatedElementName, CONSTRUCTOR_NAME, NO_ARG_VOID_DESCRIPTOR, false);
        ce.visitInsn(176);
        ce.visitMaxs(0, 0);
        ce.visitEnd();

        // One parameter per slot, returning void; slots int, long and String give
        // (IJLjava/lang/String;)V.
        pushDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, slots);

        ce = cb.visitMethod(1, "push", pushDescriptor, null, null);
        ce.visitCode();
        ce.visitVarInsn(25, 0);
        // The pushed element is fetched from ObjectPool.getPushed, which reuses or creates it,
        // then cast to the generated element type so its fields can be written.
        ce.visitMethodInsn(183, generatedPoolName, "getPushed", CREATE_DESCRIPTOR, false);
        ce.visitTypeInsn(192, generatedElementName);

        // copy each argument into its field of the pushed element
        int localSlot = 1;
        for (int i = 0; i < slots.length; i++) {
            Type jt = slots[i];
            ce.visitInsn(89);
            ce.visitVarInsn(jt.getOpcode(21), localSlot);
            ce.visitFieldInsn(181, generatedElementName, fieldName(i), jt.getDescriptor());
            // Long and double arguments take two local slots, so for int, long, String the
            // arguments are read from slots 1, 2 and 4; slot 0 is the pool itself.
            localSlot += jt.getSize();
        }
        ce.visitInsn(177);
        ce.visitMaxs(0, 0);
        ce.visitEnd();

        cb.visitEnd();
        return cb.toByteArray();
    }

    private String fieldName(int i) {
        // Fields are named d0, d1, ... in slot order; push and clear depend on this same naming.
        return "d" + i;
    }

    private byte[] generateElementClass() {
        ClassWriter cb = new ClassWriter(1);
        // class file version 49, public final
        cb.visit(49, 49, generatedElementName, null, ELEMENT_DESCRIPTOR, null);
        for (int i = 0; i < slots.length; i++) {
            cb.visitField(1, fieldName(i), slots[i].getDescriptor(), (String) null, (Object) null);
        }
        // The element class extends PoolItem, and its constructor chains to PoolItem's no-arg
        // constructor.
        writeConstructor(cb, ELEMENT_CLASS_NAME);

        // clear() nulls all reference fields
        MethodVisitor ce = cb.visitMethod(1, "clear", NO_ARG_VOID_DESCRIPTOR, null, null);
        ce.visitCode();
        for (int i = 0; i < slots.length; i++) {
            Type jt = slots[i];
            if (jt.getOpcode(21) == 25) {
                ce.visitVarInsn(25, 0);
                ce.visitInsn(1);
                ce.visitFieldInsn(181, generatedElementName, fieldName(i), jt.getDescriptor());
            }
        }
        ce.visitInsn(177);
        ce.visitMaxs(0, 0);
        ce.visitEnd();

        cb.visitEnd();
        return cb.toByteArray();
    }

    /**
     * Emits a no-arg constructor that only calls the superclass's no-arg constructor; both
     * generated classes use it.
     */
    public static void writeConstructor(ClassWriter cb, String superClass) {
        MethodVisitor ce = cb.visitMethod(1, CONSTRUCTOR_NAME, NO_ARG_VOID_DESCRIPTOR, null, null);
        ce.visitCode();
        ce.visitVarInsn(25, 0);
        ce.visitMethodInsn(183, superClass, CONSTRUCTOR_NAME, NO_ARG_VOID_DESCRIPTOR, false);
        ce.visitInsn(177);
        ce.visitMaxs(0, 0);
        ce.visitEnd();
    }

    /**
     * @return the descriptor of the generated push method, or null if no pool class was generated
     */
    public String getPushDescriptor() {
        return pushDescriptor;
    }
}
