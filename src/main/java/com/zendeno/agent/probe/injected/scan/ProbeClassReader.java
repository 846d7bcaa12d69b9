/*
 * Reads one class file with ASM in two passes: the first captures the internal class name and the
 * @Probe annotation, and a class without @Probe gives null. The second pass builds a MethodInfo
 * for each method that carries at least one annotation whose type lies under the probe package
 * prefix and loads as an annotation, together with its parameter annotations. Annotation values
 * become live proxies through AnnotationCollector. Any failure prints the file path to standard
 * error and is rethrown to the caller.
 */
package com.zendeno.agent.probe.injected.scan;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.api.probe.injected.Probe;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Collects information about a probe class: The class name, any {@link Probe}
 * annotations applied to it, plus information about the annotated methods in the class.
 */
public class ProbeClassReader {
    private static final String PROBE_ANNOTATION_DESCRIPTOR = Type.getDescriptor(Probe.class);
    /**
     * Matched as a plain string prefix against annotation descriptors, which start with L and use
     * slashes.
     */
    private static final String PROBE_PACKAGE_PREFIX = "Lcom/zendeno/api/probe/injected";

    private final String className;
    private final Probe probe;
    private final List<MethodInfo> methods;

    public static ProbeClassReader read(InputStream in, String classFilePath) throws Throwable {
        try {
            // read the class file
            ClassReader reader = new ClassReader(in);

            // collect the probe annotations
            ProbeClassVisitor probeClassVisitor = new ProbeClassVisitor();
            reader.accept(probeClassVisitor, 7);

            // The method pass runs only for classes that carry @Probe.
            if (probeClassVisitor.probe == null) {
                return null;
            }

            // collect the probe methods
            MethodCollector methodCollector = new MethodCollector();
            reader.accept(methodCollector, 7);

            // className is the internal name with slashes, so ClassPathScanner keys its map by
            // names such as com/x/P.
            return new ProbeClassReader(probeClassVisitor.className, probeClassVisitor.probe, methodCollector.methods);
        } catch (Throwable t) {
            System.err.println("ZendeNo> Error in class file " + classFilePath);
            throw t;
        }
    }

    private ProbeClassReader(String className, Probe probe, List<MethodInfo> methods) {
        this.className = className;
        this.probe = probe;
        this.methods = methods;
    }

    public String getClassName() {
        return className;
    }

    public Probe getProbe() {
        return probe;
    }

    /**
     * @return the list of {@link MethodInfo} objects
     */
    public List<MethodInfo> getMethods() {
        return methods;
    }

    /**
     * Describes one annotated probe method: access flags, name, descriptor with the types parsed
     * from it, and its probe annotations.
     */
    public static class MethodInfo {
        private final int access;
        private final String name;
        private final String descriptor;
        private final Type[] argTypes;
        private final Type returnType;
        private final List<Annotation> annotations = new ArrayList<Annotation>();
        /**
         * One list per parameter, indexed as ASM reports parameter annotations.
         */
        private final List<Annotation>[] parameterAnnotations;

        public MethodInfo(int access, String name, String descriptor) {
            this.access = access;
            this.name = name;
            this.descriptor = descriptor;
            returnType = Type.getReturnType(descriptor);
            argTypes = Type.getArgumentTypes(descriptor);
            parameterAnnotations = new List[argTypes.length];
            // Every slot starts as the shared immutable Collections.EMPTY_LIST and the collector
            // swaps in a fresh list on the first annotation, so callers must not add to a slot
            // directly. For (ILjava/lang/String;)V this yields two empty slots, argTypes int and
            // String, and a void return.
            Arrays.fill(parameterAnnotations, Collections.EMPTY_LIST);
        }

        public int getAccess() {
            return access;
        }

        public String getName() {
            return name;
        }

        public Type[] getArgTypes() {
            return argTypes;
        }

        public Type getReturnType() {
            return returnType;
        }

        public List<Annotation> getAnnotations() {
            return annotations;
        }

        public List<Annotation>[] getParameterAnnotations() {
            return parameterAnnotations;
        }

        /**
         * @return the method descriptor in internal syntax, e.g. (I)V
         */
        public String getDescriptor() {
            return descriptor;
        }
    }

    private static class MethodCollector extends ClassVisitor {
        private final List<MethodInfo> methods = new ArrayList<MethodInfo>();

        public MethodCollector() {
            super(589824);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            final MethodInfo info = new MethodInfo(access, name, descriptor);
            // Annotations are gathered per method; the method is kept only if at least one probe
            // annotation proxy was delivered before visitEnd.
            return new MethodVisitor(589824) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    return collectAnnotation(descriptor, new AnnotationCollector.ValueCallback<Annotation>() {
                        public void onValue(Annotation annotation) {
                            info.getAnnotations().add(annotation);
                        }
                    });
                }

                @Override
                public AnnotationVisitor visitParameterAnnotation(final int parameter, String descriptor, boolean visible) {
                    return collectAnnotation(descriptor, new AnnotationCollector.ValueCallback<Annotation>() {
                        public void onValue(Annotation annotation) {
                            // Identity against EMPTY_LIST spots the placeholder, so each annotated
                            // parameter gets its own list.
                            if (info.getParameterAnnotations()[parameter] == Collections.EMPTY_LIST) {
                                info.getParameterAnnotations()[parameter] = new ArrayList<Annotation>();
                            }
                            info.getParameterAnnotations()[parameter].add(annotation);
                        }
                    });
                }

                private AnnotationVisitor collectAnnotation(String descriptor, AnnotationCollector.ValueCallback<Annotation> callback) {
                    // Annotations outside the probe package are skipped, and so are ones whose
                    // class can't be loaded or isn't an annotation; returning null tells ASM not
                    // to visit their values.
                    if (descriptor.startsWith(PROBE_PACKAGE_PREFIX)) {
                        try {
                            // Strips L and ; and turns slashes into dots, so
                            // Lcom/zendeno/api/probe/injected/Probe; becomes
                            // com.zendeno.api.probe.injected.Probe, loaded through this class's
                            // own loader.
                            Class<?> annotationClass = Class.forName(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
                            if (annotationClass.isAnnotation()) {
                                return new AnnotationCollector((Class<? extends Annotation>) annotationClass, callback);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                public void visitEnd() {
                    // Runs after every annotation on the method has ended, so the list is complete
                    // here.
                    if (!info.getAnnotations().isEmpty()) {
                        methods.add(info);
                    }
                }
            };
        }
    }

    private static class ProbeClassVisitor extends ClassVisitor {
        private String className;
        private Probe probe;

        public ProbeClassVisitor() {
            super(589824);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            className = name;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (PROBE_ANNOTATION_DESCRIPTOR.equals(descriptor)) {
                return new AnnotationCollector(Probe.class,
                        new AnnotationCollector.ValueCallback<Probe>() {
                    public void onValue(Probe value) {
                        // Set only when the @Probe collector reaches visitEnd, so a class whose
                        // annotation could not be proxied is treated as having none.
                        probe = value;
                    }
                });
            }
            return null;
        }
    }
}
