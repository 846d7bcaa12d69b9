/*
 * Collects one method's metadata for a ClassWriter and later serializes it. Construction registers
 * the name, the descriptor and an optional signature as UTF8 constants in the shared constant
 * pool. Annotation and attribute visits build linked lists. computeSize and putMethod then measure
 * and write the same content, so they must stay in step whenever an attribute kind is added. No
 * bytecode is recorded here.
 */
package com.zendeno.agent.bytecode;

final class MethodWriter extends MethodVisitor {
    private final ClassWriter classWriter;
    private final int nameIndex;
    private final int descriptorIndex;
    private int signatureIndex;
    private AnnotationWriter visibleAnnotations;
    private AnnotationWriter invisibleAnnotations;
    private AnnotationWriter visibleTypeAnnotations;
    private AnnotationWriter invisibleTypeAnnotations;
    private Attribute firstAttribute;


    MethodWriter(final ClassWriter classWriter,
                 final String name,
                 final String descriptor,
                 final String signature) {
        super(589824);
        this.classWriter = classWriter;
        nameIndex = classWriter.newUtf8(name);
        descriptorIndex = classWriter.newUtf8(descriptor);
        // A signatureIndex of 0 means there is no signature. Constant pool indexes start at 1, so
        // 0 never names a real entry.
        if (signature != null) {
            signatureIndex = classWriter.newUtf8(signature);
        }
    }


    @Override
    public DelegatingVisitor visitAnnotation(final String descriptor, final boolean visible) {
        if (visible) {
            // Each create call receives the current head, and the new writer becomes the head.
            // Visible and invisible annotations therefore form separate chains.
            visibleAnnotations = AnnotationWriter.create(classWriter, descriptor, visibleAnnotations);
            return visibleAnnotations;
        } else {
            invisibleAnnotations = AnnotationWriter.create(classWriter, descriptor, invisibleAnnotations);
            return invisibleAnnotations;
        }
    }

    @Override
    public DelegatingVisitor visitTypeAnnotation(
            final int typeRef,
            final TypePath typePath,
            final String descriptor,
            final boolean visible) {
        if (visible) {
            visibleTypeAnnotations = AnnotationWriter.createTypeAnnotation(
                    classWriter, typeRef, typePath, descriptor, visibleTypeAnnotations);
            return visibleTypeAnnotations;
        } else {
            invisibleTypeAnnotations = AnnotationWriter.createTypeAnnotation(
                    classWriter, typeRef, typePath, descriptor, invisibleTypeAnnotations);
            return invisibleTypeAnnotations;
        }
    }

    @Override
    public void visitAttribute(final Attribute attribute) {
        // The attribute is prepended, so the most recently visited attribute heads the chain.
        attribute.next = firstAttribute;
        firstAttribute = attribute;
    }

    /**
     * There is nothing to flush here, because putMethod serializes everything later.
     */
    @Override
    public void visitEnd() {
    }


    int computeSize() {
        // The starting six bytes cover the three shorts putMethod writes first: name index,
        // descriptor index and attribute count.
        int size = 6;

        size +=
                Attribute.computeSignatureSize(classWriter, 0, signatureIndex);

        size += AnnotationWriter.computeAnnotationsSize(
                visibleAnnotations,
                invisibleAnnotations,
                visibleTypeAnnotations,
                invisibleTypeAnnotations);

        if (firstAttribute != null) {
            size += firstAttribute.computeSize(classWriter);
        }

        return size;
    }

    void putMethod(ByteVector out) {
        out.putShort(nameIndex).putShort(descriptorIndex);

        int attributeCount = 0;
        // The count must equal the number of attributes written below. For example, a signature,
        // visible annotations and two chained attributes give 4.
        if (signatureIndex != 0) ++attributeCount;
        if (visibleAnnotations != null) ++attributeCount;
        if (invisibleAnnotations != null) ++attributeCount;
        if (visibleTypeAnnotations != null) ++attributeCount;
        if (invisibleTypeAnnotations != null) ++attributeCount;
        if (firstAttribute != null) {
            attributeCount += firstAttribute.count();
        }

        out.putShort(attributeCount);

        Attribute.putSignature(classWriter, 0, signatureIndex, out);

        AnnotationWriter.putAnnotations(
                classWriter,
                visibleAnnotations,
                invisibleAnnotations,
                visibleTypeAnnotations,
                invisibleTypeAnnotations,
                out);

        if (firstAttribute != null) {
            firstAttribute.put(classWriter, out);
        }
    }

    /**
     * Hands the whole attribute chain to the visitor, starting from the most recently added
     * attribute.
     */
    final void copyAttributes(Attribute.Visitor visitor) {
        visitor.visit(firstAttribute);
    }
}
