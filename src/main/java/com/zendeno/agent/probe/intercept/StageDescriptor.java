/*
 * Builds one stage of an interception from a probe method's parameters, checking each parameter
 * against the interception spec and the stage. invocationType is the phase the stage is stored
 * under, RETURN or EXCEPTION for the two halves of an EXIT method. stage is the phase of the
 * annotation that declared it. The parameter checks use stage, while return-type capture uses
 * invocationType.
 */
package com.zendeno.agent.probe.intercept;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.injected.scan.ProbeClassReader;
import com.zendeno.api.probe.injected.interception.InvocationType;
import com.zendeno.api.probe.injected.parameter.ExceptionValue;
import com.zendeno.api.probe.injected.parameter.ReturnValue;

import java.util.ArrayList;
import java.util.List;

/** Models a stage within a MethodInterception, consisting of a list of InterceptParameters and a return value. */
public class StageDescriptor {

    public static final String CONSTRUCTOR_NAME = "<init>";
    private final List<InterceptParameter> parameters = new ArrayList<InterceptParameter>();
    private Type returnType;
    private final ProbeClassReader.MethodInfo method;
    
    /**
     * Each argument type is paired with the annotation list at the same index. Parameters keep
     * their declaration order.
     */
    public StageDescriptor(InterceptionSpec spec, InvocationType invocationType, InvocationType stage, ProbeClassReader.MethodInfo methodInfo) throws ProbeConfigException {
        this.method = methodInfo;

        List[] parameterAnnotations = methodInfo.getParameterAnnotations();
        Type[] argumentTypes = methodInfo.getArgTypes();

        for(int i = 0; i < argumentTypes.length; i++) {
            InterceptParameter p = new InterceptParameter(argumentTypes[i], parameterAnnotations[i]);
            
            // Checked before the general validate call, so a ReturnValue on a constructor target
            // always gets this message.
            if(p.getKind() == ParameterKind.RETURN && spec.getMethodSpec().methodName().equals(CONSTRUCTOR_NAME))
                throw new ProbeConfigException(ReturnValue.class.getSimpleName() + " cannot be used for constructors.");

            p.validate(spec);

            // ReturnValue is allowed only for EXIT and RETURN stages. The type is recorded only
            // for the RETURN half, so the exception copy of an EXIT method keeps a null return
            // type.
            if(p.getKind() == ParameterKind.RETURN) {
                if(stage == InvocationType.ENTER || stage == InvocationType.EXCEPTION) 
                    throw new ProbeConfigException(ReturnValue.class.getSimpleName() + " can only be used for " + ProbeConfigException.describeEnum(InvocationType.EXIT) + " and " + ProbeConfigException.describeEnum(InvocationType.RETURN) + ".");

                if(invocationType == InvocationType.RETURN)
                    returnType = p.getType();
            } else if(p.getKind() == ParameterKind.EXCEPTION && (stage == InvocationType.ENTER || stage == InvocationType.RETURN)) {
                throw new ProbeConfigException(ExceptionValue.class.getSimpleName() + " can only be used for " + ProbeConfigException.describeEnum(InvocationType.EXIT) + " and " + ProbeConfigException.describeEnum(InvocationType.EXCEPTION) + ".");
            }

            parameters.add(p);
        }
    }

    public ProbeClassReader.MethodInfo getMethod() {
        return method;
    }

    public List<InterceptParameter> getParameters() {
        return parameters;
    }

    /**
     * Null when no ReturnValue parameter was recorded. MethodInterception checks this to set bit
     * 0x100.
     */
    public Type getReturnType() {
        return returnType;
    }
}
