/*
 * Rewrites a compiled class with ASM so that it refers to jakarta/servlet/ types instead of
 * javax/servlet/ ones and takes a new name ending in the _Jakarta suffix. transformBytes reads the
 * bytes, runs them through this visitor chained to a ClassWriter, and returns the rewritten class.
 * visit records the original and renamed internal names. Field and method descriptors, signatures,
 * type, method and field instructions, local variables, catch types and stack frames are then
 * passed through remapName, which depends on those names, so visit must run first;
 * ClassReader.accept calls it first.
 */
package com.zendeno.agent.probe.servlet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public class JakartaTransformer extends ClassVisitor {
    /**
     * ServletProbe builds script class names with this same suffix, so a renamed copy is
     * registered under the name this transformer gives the class.
     */
    static final String JAKARTA_SUFFIX = "_Jakarta";

    private String originalName;
    private String renamedName;

    public static byte[] transformBytes(byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);

        // Flags 0 means ASM recomputes neither maximum sizes nor frames, so the existing frames
        // pass through unchanged and visitFrame has to rename the types they mention.
        ClassWriter classWriter = new ClassWriter(cr, 0);
        cr.accept(new JakartaTransformer(classWriter), 0);
        return classWriter.toByteArray();
    }

    public JakartaTransformer(ClassVisitor cw) {
        super(589824, cw);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        originalName = name;
        // For example, the internal name a/Resolver becomes a/Resolver_Jakarta.
        renamedName = name + JAKARTA_SUFFIX;
        super.visit(version, access, renamedName, signature, superName, interfaces);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        return super.visitField(access, name, remapName(desc), remapName(signature), value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Only owners, descriptors and type names are remapped; method and field names stay as
        // they are.
        return new MethodVisitor(589824, super.visitMethod(access, name, remapName(desc), remapName(signature), exceptions)) {
            @Override
            public void visitTypeInsn(int opcode, String type) {
                super.visitTypeInsn(opcode, remapName(type));
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                super.visitMethodInsn(opcode, remapName(owner), name, remapName(desc), itf);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                super.visitFieldInsn(opcode, remapName(owner), name, remapName(desc));
            }

            @Override
            public void visitMultiANewArrayInsn(String name, int opcode) {
                super.visitMultiANewArrayInsn(remapName(name), opcode);
            }

            @Override
            public void visitLocalVariable(String var, String desc, String signature, Label start, Label end, int index) {
                super.visitLocalVariable(var, remapName(desc), remapName(signature), start, end, index);
            }

            @Override
            public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                super.visitTryCatchBlock(start, end, handler, remapName(type));
            }

            @Override
            public void visitFrame(int opcode, int nLocal, Object[] local, int nStack, Object[] stack) {
                // Frame entries are Integers for primitive and special slots, Labels for
                // uninitialized objects and Strings for internal class names, and remapArgs
                // touches only the Strings.
                super.visitFrame(opcode, nLocal, remapArgs(local), nStack, remapArgs(stack));
            }
        };
    }

    /**
     * Builds a new array rather than writing into the one ASM passed in; null, which marks an
     * absent frame array, is returned as null.
     */
    private Object[] remapArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        Object[] remapped = new Object[args.length];
        for (int i = 0; i < remapped.length; i++) {
            Object arg = args[i];
            if (arg instanceof String) {
                arg = remapName((String) arg);
            }
            remapped[i] = arg;
        }
        return remapped;
    }

    /**
     * Example with originalName a/B: "(Ljavax/servlet/ServletRequest;La/B;)V" becomes
     * "(Ljakarta/servlet/ServletRequest;La/B_Jakarta;)V". The exact-match check covers bare
     * internal names such as instruction owners, and the two replace calls cover descriptors and
     * generic signatures.
     */
    private String remapName(String value) {
        if (value == null) {
            return null;
        }
        value = value.replace("javax/servlet/", "jakarta/servlet/");
        if (value.equals(originalName)) {
            return renamedName;
        }
        value = value.replace("L" + originalName + ";", "L" + renamedName + ";");
        value = value.replace("L" + originalName + "<", "L" + renamedName + "<");
        return value;
    }

}
