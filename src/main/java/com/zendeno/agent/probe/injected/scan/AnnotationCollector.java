/*
 * Rebuilds an annotation read by ASM as a live instance: visited values go into a name-keyed map
 * inside an AnnotationInvocationHandler, a dynamic proxy of the annotation type answers member
 * calls from that map, and visitEnd passes the proxy to the callback. Nested annotations get child
 * collectors whose callbacks write into the parent's map, and arrays are gathered by a short-lived
 * visitor that stores a typed array when it ends. Class-valued members stay as ASM Type objects
 * until first read, when the handler loads them. When the given class is not an annotation or the
 * proxy cannot be built, the annotation stays null and every visit is ignored.
 */
package com.zendeno.agent.probe.injected.scan;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a proxy instance of an annotation type from the visited annotation values,
 * including nested annotations.
 */
public class AnnotationCollector extends AnnotationVisitor {
    private final ValueCallback callback;
    private Annotation annotation;
    private AnnotationInvocationHandler handler;

    public <T extends Annotation> AnnotationCollector(Class<? extends T> annotationClass, ValueCallback<T> callback) {
        super(589824);
        this.callback = callback;
        try {
            if (annotationClass.isAnnotation()) {
                handler = new AnnotationInvocationHandler(annotationClass);
                annotation = newProxy(annotationClass, handler);
            }
        } catch (Throwable t) {
            // Construction failures use severity 0, which prints the stack trace rather than
            // writing to the debug log.
            reportError(0, t);
        }
    }

    /**
     * The proxy is defined in the annotation type's own class loader and implements just that
     * interface.
     */
    protected <T extends Annotation> T newProxy(Class<T> annotationClass, InvocationHandler handler) {
        return (T)Proxy.newProxyInstance(annotationClass.getClassLoader(), new Class<?>[]{annotationClass}, handler);
    }

    protected void reportError(int severity, Throwable t) {
        // Severity 1 goes to the instrumentation debug log; any other severity prints the stack
        // trace.
        if (severity == 1) {
            MessageUtil.debugOut(LogCategory.INSTRUMENTATION, 1, t);
        } else {
            t.printStackTrace();
        }
    }

    /**
     * Every nested collector, including those for annotation array elements, is made here, so an
     * override changes nested handling everywhere.
     */
    protected <T extends Annotation> AnnotationCollector createNested(Class<T> memberType,
            ValueCallback<T> callback) {
        return new AnnotationCollector(memberType, callback);
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    @Override
    public void visit(String name, Object value) {
        if (annotation != null) {
            // Raw values are stored as given; a Class member arrives as an ASM Type and is turned
            // into a Class only when read through the proxy.
            handler.setValue(name, value);
        }
    }

    @Override
    public AnnotationVisitor visitArray(final String name) {
        if (annotation != null) {
            try {
                // The proxy class implements the annotation interface, so getMethod finds the
                // member and its declared return type; a non-array member or unknown name returns
                // null, which makes ASM skip the array.
                final Class<?> returnType = annotation.getClass().getMethod(name).getReturnType();
                if (!returnType.isArray()) {
                    return null;
                }
                return new AnnotationVisitor(589824) {
                    List<Object> values = new ArrayList<Object>();

                    @Override
                    public void visit(String elementName, Object value) {
                        values.add(value);
                    }

                    @Override
                    public void visitEnum(String elementName, String typeDescriptor, String value) {
                        // Enum elements resolve against the array's component type; unknown
                        // constants are dropped, leaving the array shorter.
                        Object enumValue = resolveEnum(getMemberType(annotation, name), value);
                        if (enumValue != null) {
                            values.add(enumValue);
                        }
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String elementName, String typeDescriptor) {
                        final Class memberType = getMemberType(annotation, name);
                        if (memberType != null) {
                            return createNested(memberType, new ValueCallback<Annotation>() {
                                public void onValue(Annotation nested) {
                                    values.add(nested);
                                }
                            });
                        }
                        return null;
                    }

                    @Override
                    public void visitEnd() {
                        Class<?> componentType = returnType.getComponentType();
                        // Class[] members are built as Type[] because their elements are still ASM
                        // Types; the handler converts them to Class[] on first read. For a
                        // String[] member with two elements this makes a String[2].
                        Object array = Array.newInstance(componentType == Class.class ? Type.class : componentType, values.size());
                        for (int i = 0; i < values.size(); i++) {
                            Array.set(array, i, values.get(i));
                        }
                        handler.setValue(name, array);
                    }
                };
            } catch (NoSuchMethodException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String name, String typeDescriptor) {
        // getMemberType returns null when no proxy was built, so this also covers the ignored
        // case; the nested collector's callback stores its proxy here once the nested annotation
        // ends.
        final Class memberType = getMemberType(annotation, name);
        if (memberType != null) {
            return createNested(memberType, new ValueCallback<Annotation>() {
                public void onValue(Annotation value) {
                    handler.setValue(name, value);
                }
            });
        }
        return null;
    }

    @Override
    public void visitEnum(String name, String typeDescriptor, String value) {
        // An unknown constant leaves the member unset, so reading it falls back to its default
        // value.
        Object enumValue = resolveEnum(getMemberType(annotation, name), value);
        if (enumValue != null) {
            handler.setValue(name, enumValue);
        }
    }

    private Class<?> getMemberType(Annotation annotation, String name) {
        if (annotation != null) {
            try {
                Class<?> returnType = annotation.getClass().getMethod(name).getReturnType();
                // Array members report their component type, so enum and nested-annotation
                // elements resolve against the element class.
                if (returnType.isArray()) {
                    returnType = returnType.getComponentType();
                }
                return returnType;
            } catch (Throwable t) {
                reportError(1, t);
            }
        }
        return null;
    }

    /**
     * Returns null for non-enum types and unknown constants; only other failures are reported.
     */
    private Object resolveEnum(Class type, String enumConstant) {
        try {
            if (type != null && type.isEnum()) {
                return Enum.valueOf(type, enumConstant);
            }
        } catch (IllegalArgumentException e) {
            // unknown enum constant
        } catch (Throwable t) {
            reportError(1, t);
        }
        return null;
    }

    @Override
    public void visitEnd() {
        if (annotation != null) {
            callback.onValue(annotation);
        }
    }

    public static interface ValueCallback<T extends Annotation> {
        public void onValue(T value);
    }

    /**
     * Implemented by a class loader that wants to hear each class name the handler is about to
     * load through it.
     */
    public static interface ClassNameCallback {
        public void onClassName(String className);
    }

    /**
     * Answers proxy calls from the values map, filling in defaults and loading classes lazily, and
     * caches each result back into the map.
     */
    public static class AnnotationInvocationHandler implements InvocationHandler {
        private static final Object MISSING_VALUE = new Object();
        private Map<String, Object> values = new HashMap<String, Object>();
        private final Class<? extends Annotation> annotationType;
        private ClassLoader classLoader;

        public AnnotationInvocationHandler(Class<? extends Annotation> annotationType) {
            this.annotationType = annotationType;
            // Class values load through the system class loader until setClassLoader replaces it.
            classLoader = ClassLoader.getSystemClassLoader();
        }

        public void setClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("toString")) {
                // The map shows raw or resolved values depending on which members have been read
                // so far.
                return annotationType.getName() + "{" + values + "}";
            } else if (method.getName().equals("hashCode")) {
                return hashCode();
            } else if (method.getName().equals("equals")) {
                // Proxy equality is identity, while hashCode comes from this handler's values map.
                if (args.length == 1) {
                    return proxy == args[0];
                } else {
                    return false;
                }
            } else if (method.getName().equals("annotationType")) {
                return annotationType;
            } else {
                // Unset members take their declared default; when there is none the MISSING_VALUE
                // marker is cached so later calls skip the lookup and still return null.
                Object value = values.get(method.getName());
                if (value == null) {
                    try {
                        value = method.getDefaultValue();
                    } catch (Throwable t) {
                        // ignore
                    }
                    if (value == null) {
                        value = MISSING_VALUE;
                    }
                    values.put(method.getName(), value);
                } else if (value instanceof Type) {
                    String resolvedClassName = ((Type)value).getClassName();
                    if (classLoader instanceof ClassNameCallback) {
                        ((ClassNameCallback)classLoader).onClassName(resolvedClassName);
                    }
                    // Loads without initializing the class, then caches the Class so the name is
                    // resolved once; a Type for java.util.List becomes java.util.List.class.
                    value = Class.forName(resolvedClassName, false, classLoader);
                    values.put(method.getName(), value);
                } else if (value instanceof Type[]) {
                    Type[] types = (Type[])value;
                    Class<?>[] classes = new Class<?>[types.length];
                    for (int i = 0; i < types.length; i++) {
                        String resolvedClassName = types[i].getClassName();
                        if (classLoader instanceof ClassNameCallback) {
                            ((ClassNameCallback)classLoader).onClassName(resolvedClassName);
                        }
                        classes[i] = Class.forName(resolvedClassName, false, classLoader);
                    }
                    value = classes;
                    values.put(method.getName(), value);
                }
                return value == MISSING_VALUE ? null : value;
            }
        }

        public void setValue(String name, Object value) {
            values.put(name, value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AnnotationInvocationHandler that = (AnnotationInvocationHandler) o;

            if (!values.equals(that.values)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }
    }
}
