/*
 * Turns the three interception annotation types into one common set of flags, so later code does
 * not need to know which annotation was used. The constructor reads the annotation once and fixes
 * every field. The getters only return those values. The annotation object is kept only so its
 * simple name can appear in error messages.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.api.probe.injected.interception.Interception;
import com.zendeno.api.probe.injected.interception.InvocationType;
import com.zendeno.api.probe.injected.interception.MethodSpec;
import com.zendeno.api.probe.injected.interception.PayloadInterception;
import com.zendeno.api.probe.injected.interception.SplitInterception;

import java.lang.annotation.Annotation;

/** Models the contents of an Interception annotation. */
public class InterceptionSpec {

    /**
     * Kept only for getAnnotationName, which supplies the annotation's simple name for error text
     * such as in MethodInterception.resolveReturnKind.
     */
    private final Annotation annotation;

    private final MethodSpec methodSpec;
    private final InvocationType invokeOn;
    private final boolean split, payloads, reentrant, exceptionPayloads;

    /**
     * Picks the branch by the annotation's concrete type. Any other annotation fails with
     * IllegalArgumentException, not with a ProbeConfigException.
     */
    public InterceptionSpec(Annotation annotation) {
        this.annotation = annotation;
        
        // A payload interception never splits and always records payloads. Its invocation phase
        // comes from the annotation.
        if(annotation instanceof PayloadInterception) {
            PayloadInterception i = (PayloadInterception) annotation;
            methodSpec = i.method();
            reentrant = i.reentrant();
            exceptionPayloads = i.exceptionPayloads();
            invokeOn = i.invokeOn();
            split = false;
            payloads = true;
        } else if(annotation instanceof SplitInterception) {
            SplitInterception i = (SplitInterception) annotation;
            methodSpec = i.method();
            reentrant = i.reentrant();
            exceptionPayloads = i.exceptionPayloads();
            // A split interception always fires on ENTER, whatever the annotation says. Recording
            // payloads is optional for it.
            invokeOn = InvocationType.ENTER;
            split = true;
            payloads = i.payloads();
        } else if(annotation instanceof Interception) {
            Interception i = (Interception) annotation;
            methodSpec = i.method();
            reentrant = i.reentrant();
            // A plain interception never records payloads or exception payloads.
            exceptionPayloads = false;
            invokeOn = i.invokeOn();
            split = false;
            payloads = false;
        } else {
            throw new IllegalArgumentException("unknown annotation type " + annotation.annotationType());
        }
    }

    public InvocationType getInvokeOn() {
        return invokeOn;
    }

    public MethodSpec getMethodSpec() {
        return methodSpec;
    }

    public boolean isSplit() {
        return split;
    }

    public boolean hasPayloads() {
        return payloads;
    }

    public boolean isReentrant() {
        return reentrant;
    }

    public boolean isExceptionPayloads() {
        return exceptionPayloads;
    }

    public String getAnnotationName() {
        return annotation.annotationType().getSimpleName();
    }
}
