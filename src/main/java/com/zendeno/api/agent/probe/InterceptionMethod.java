package com.zendeno.api.agent.probe;

import java.util.Objects;

/**
 * A method that is intercepted by an {@link InterceptorProbe}. Class names and signatures use JVM notation
 * (for example "java/lang/String" and "(Ljava/lang/String;)V").
 *
 */
public class InterceptionMethod {
    // the native side reads these fields by name
    protected String className;
    protected String methodName;
    protected String methodSignature;

    /**
     * @param className  the name of the class that declares the method
     * @param methodName  the name of the method without the signature
     * @param methodSignature  the method signature
     */
    public InterceptionMethod(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    /**
     * Interception of a method in any class.
     */
    public InterceptionMethod(String methodName, String methodSignature) {
        this(null, methodName, methodSignature);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InterceptionMethod that = (InterceptionMethod) o;
        return Objects.equals(className, that.className) && Objects.equals(methodName, that.methodName)
                && Objects.equals(methodSignature, that.methodSignature);
    }

    @Override
    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodSignature != null ? methodSignature.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "InterceptionMethod{" + className + "." + methodName + methodSignature + "}";
    }
}
