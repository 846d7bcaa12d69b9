/*
 * Describes one parameter of an interception method and checks it against the intercepted method's
 * spec. The constructor picks a ParameterKind from the parameter's type or annotations. validate
 * then compares the declared type with the matching part of the InterceptionSpec and throws
 * ProbeConfigException on a mismatch. resolvedIndex is only stored here for callers to set and
 * read.
 */
package com.zendeno.agent.probe.intercept;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.callee.ProbeClassGenerator2;
import com.zendeno.agent.probe.injected.scan.TypeDescriptors;
import com.zendeno.api.probe.injected.ProbeContext;
import com.zendeno.api.probe.injected.parameter.DeclaringClass;
import com.zendeno.api.probe.injected.parameter.ExceptionValue;
import com.zendeno.api.probe.injected.parameter.Parameter;
import com.zendeno.api.probe.injected.parameter.ReturnValue;
import com.zendeno.api.probe.injected.parameter.ThisValue;

import java.lang.annotation.Annotation;
import java.util.List;

public class InterceptParameter {
    
    private final ParameterKind kind;
    /**
     * Set only from a Parameter annotation; it stays 0 for every other kind.
     */
    private int index;
    private final Type type;
    private static final Type contextType = Type.getType(ProbeContext.class);
    
    private int resolvedIndex;

    InterceptParameter(Type type, List<Annotation> annotations) throws ProbeConfigException {
        this.type = type;

        // A ProbeContext parameter is recognised by its type alone, and its annotations are not
        // examined.
        if(type.equals(contextType)) {
            kind = ParameterKind.CONTEXT;
        }
        else {
            ParameterKind parameterKind = null;
            // Unknown annotations are skipped, and when several known ones appear, the last one in
            // the list decides the kind.
            for(Annotation annotation : annotations) {
                if(annotation instanceof Parameter) {
                    parameterKind = ParameterKind.PARAMETER;
                    index = ((Parameter)annotation).value();
                }
                else if(annotation instanceof ReturnValue) {
                    parameterKind = ParameterKind.RETURN;
                }
                else if(annotation instanceof ThisValue) {
                    parameterKind = ParameterKind.THIS;
                }
                else if(annotation instanceof ExceptionValue) {
                    parameterKind = ParameterKind.EXCEPTION;
                }
                else if(annotation instanceof DeclaringClass) {
                    parameterKind = ParameterKind.DECLARING_CLASS;
                }
            }

            if(parameterKind == null) {
                throw new ProbeConfigException("unknown parameter in interception method (" + type + ", " + annotations + ")");
            }

            kind = parameterKind;
        }
    }

    /**
     * CONTEXT parameters pass without any check.
     */
    void validate(InterceptionSpec spec) throws ProbeConfigException {
        if(kind == ParameterKind.PARAMETER) {
            // The index must be below the parameter count: with two declared parameters, index 1
            // passes and index 2 throws.
            if(spec.getMethodSpec().parameterTypes().length <= index) {
                throw new ProbeConfigException("Parameter index " + index + " is too large for the parameters defined in the " + spec.getAnnotationName() + " annotation.");
            }
            validateType(spec.getMethodSpec().parameterTypes()[index]);
        }
        else if(kind == ParameterKind.RETURN) {
            validateType(spec.getMethodSpec().returnType());
        }
        else if(kind == ParameterKind.EXCEPTION) {
            // Only java.lang.Throwable itself is accepted, not a subclass or Object.
            if(!type.equals(ProbeClassGenerator2.throwableType)) {
                throw new ProbeConfigException("Type for " + ExceptionValue.class.getSimpleName() + " must be java.lang.Throwable");
            }
        }
        else if(kind == ParameterKind.DECLARING_CLASS) {
            if(!type.equals(ProbeClassGenerator2.classType)) {
                throw new ProbeConfigException("Type for " + DeclaringClass.class.getSimpleName() + " must be java.lang.Class");
            }
        }
        else if(kind == ParameterKind.THIS) {
            // With no class name in the spec, the parameter must be java.lang.Object; otherwise it
            // is checked against the named class like any other value.
            if(spec.getMethodSpec().className().length() == 0) {
                if(!(type.equals(ProbeClassGenerator2.objectType) || type.getClassName().equals(spec.getMethodSpec().className()))) {
                    if(spec.getMethodSpec().className().length() == 0) {
                        throw new ProbeConfigException("Type for " + ThisValue.class.getSimpleName() + " must be java.lang.Object");
                    }
                    throw new ProbeConfigException("Type for " + ThisValue.class.getSimpleName() + " must be java.lang.Object or " + spec.getMethodSpec().className());
                }
            }
            else {
                validateType(spec.getMethodSpec().className());
            }
        }
    }

    private void validateType(String className) throws ProbeConfigException {
        String descriptor = TypeDescriptors.typeDescriptor(className);
        String internalDesc = type.getDescriptor();
        
        boolean refType = (descriptor.startsWith("L") || descriptor.startsWith("["));
        if(!descriptor.equals(internalDesc) && !(refType && internalDesc.equals("Ljava/lang/Object;"))) {
            // When the target itself is Object, only Object fits, so the message drops the
            // alternative.
            if(refType && descriptor.equals("Ljava/lang/Object;")) {
                throw new ProbeConfigException("Parameter type " + type.getClassName() + " cannot be used for " + className + ". \nYou must use java.lang.Object.");
            }
            throw new ProbeConfigException("Parameter type " + type.getClassName() + " cannot be used for " + className + ". \nYou can either use " + className + " or java.lang.Object.");
        }
    }

    public ParameterKind getKind() {
        return kind;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public void setResolvedIndex(int resolvedIndex) {
        this.resolvedIndex = resolvedIndex;
    }

    public int getResolvedIndex() {
        return resolvedIndex;
    }
}
