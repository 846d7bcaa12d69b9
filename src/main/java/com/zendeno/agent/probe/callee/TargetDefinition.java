package com.zendeno.agent.probe.callee;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.classloading.HookSpec;
import com.zendeno.agent.probe.classloading.ProbeSpec;
import com.zendeno.agent.probe.classloading.ValueType;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Arrays;

public class TargetDefinition {
    String name;
    boolean enterUsed;
    boolean exitUsed;
    boolean exceptionUsed;
    boolean thisForEnter;
    boolean thisForExit;
    boolean thisForException;
    boolean usedAdditionalIndex;
    boolean patch;
    boolean replaceReturn;
    boolean withThrowable;
    private boolean classObjectForEnter;
    private boolean classObjectForExit;
    private boolean classObjectForException;
    private boolean contextForEnter;
    private boolean contextForExit;
    private boolean contextForException;
    private boolean passConstantForEnter;
    private boolean passConstantForExit;
    private boolean passConstantForException;
    final int replacementIndex;
    ValueType[] enterTypes;
    ValueType[] exitTypes;
    ValueType returnType;

    public TargetDefinition(InterceptionDefinition d) {
        name = d.getTargetMethodName();
        applyFlags(d.getFlags(), d.getInstrumentationTarget()!=null);
        enterTypes = resolveTypes(d.getEnterParameterIndices(), d.getMethodSignature(), d.getMatchMode());
        appendObjectTypes(d);
        int[] arguments = d.getExitParameterIndices();
        if(arguments==null) {
            throw new IllegalArgumentException("passing all exit parameters is not supported");
        } else if(d.hasFilterFlag() && arguments.length>0) {
            throw new IllegalArgumentException("exit parameters cannot be used with MERGE_EXCEPTION");
        }
        exitTypes = resolveTypes(arguments, d.getMethodSignature(), d.getMatchMode());
        if(returnType!=null) {
            if(d.getMethodSignature()!=null) {
                returnType = convertType(Type.getReturnType(d.getMethodSignature()));
            }
        }

        usedAdditionalIndex = d.isThrowableMethod() || d.isReplaceMethod();
        checkReturnType();
        replacementIndex = findReplacementIndex(d);
        passConstantForEnter = d.isPassConstantForEnter();
        passConstantForExit = d.isPassConstantForExit();
        passConstantForException = d.isPassConstantForException();
    }

    private void appendObjectTypes(InterceptionDefinition d) {
        String[] objectValues = d.getParameterNames();
        if(objectValues!=null && objectValues.length>0) {
            ValueType[] newEnterTypes = new ValueType[enterTypes.length + objectValues.length];
            System.arraycopy(enterTypes, 0, newEnterTypes, 0, enterTypes.length);
            for(int i=enterTypes.length; i<newEnterTypes.length; i++) {
                newEnterTypes[i] = ValueType.OBJECT;
            }
            enterTypes = newEnterTypes;
        }
    }

    private static int findReplacementIndex(InterceptionDefinition d) {
        int replacementIndex;
        if(d.getFilterIndex()>-1) {
            replacementIndex = -1;
            for(int i=0; i<d.getEnterParameterIndices().length; i++) {
                if(d.getEnterParameterIndices()[i]==d.getFilterIndex()) {
                    replacementIndex = i;
                    break;
                }
            }
            if(replacementIndex<0) {
                throw new DefinitionException("did not find replacement parameter in enter parameter list");
            }
        } else {
            replacementIndex = -1;
        }
        return replacementIndex;
    }

    private ValueType[] resolveTypes(int[] means, String signature, InterceptionDefinition.MatchMode matchMode) {
        if(means==null) {
            return new ValueType[]{ ValueType.OBJECT };
        } else if(means.length==0) {
            return new ValueType[0];
        }
        if(signature!=null) {
            ValueType[] types = new ValueType[means.length];
            if(matchMode==InterceptionDefinition.MatchMode.ENDS_WITH) {
                Type[] javaTypes = Type.getArgumentTypes("("+signature);
                for(int i=0; i<means.length; i++) {
                    int value = means[i];
                    if(value>=0) {
                        throw new DefinitionException("signature endsWith can only be used with negative parameter indices");
                    }
                    types[i] = convertType(javaTypes[javaTypes.length + value]);
                }
            } else {
                Type[] javaTypes = Type.getArgumentTypes(signature + (matchMode== InterceptionDefinition.MatchMode.STARTS_WITH?")V":""));
                for(int i=0; i<means.length; i++) {
                    types[i] = convertType(javaTypes[means[i]]);
                }
            }
            return types;
        } else {
            throw new DefinitionException("undefined types for "+name);
        }
    }

    private ValueType convertType(Type type) {
        // sorts 9 and 10 are array and object types
        if(type.getSort()==9 || type.getSort()==10) {
            return ValueType.OBJECT;
        } else {
            return ValueType.fromDescriptor(type.getDescriptor());
        }
    }

    private void applyFlags(long flags, boolean wantContext) {
        if((flags & 0x800L)>0 && (flags & 0x4000L)>0) {
            throw new DefinitionException("invalid flags for "+name);
        }
        enterUsed = (flags & 0x400L)==0;
        exitUsed = (flags & 0x800L)==0;
        exceptionUsed = (flags & 0x5000L)==0;
        returnType = (flags & 0x100L)==0 && exitUsed?ValueType.UNKNOWN:null;
        thisForExit = (flags & 0x10000L)!=0;
        thisForEnter = (flags & 0x800000000L)!=0;
        thisForException = (flags & 0x10000000000L)!=0;
        withThrowable = (flags & 0x1000000000L)!=0;
        replaceReturn = (flags & 0x10000000L)!=0;
        classObjectForEnter = (flags & 0x100000000L)!=0;
        classObjectForExit = (flags & 0x200000000L)!=0;
        classObjectForException = (flags & 0x400000000L)!=0;
        if(wantContext) {
            contextForEnter = (flags & 0x8000000000L)==0;
            contextForExit = (flags & 0x2000000000L)!=0;
            contextForException = (flags & 0x4000000000L)!=0;
        }
        if((flags & 0x20000L)>0) {
            if(returnType==null) {
                throw new DefinitionException("invalid flags for "+name);
            }
            returnType = ValueType.OBJECT;
        }
    }

    public TargetDefinition(ProbeSpec s) {
        name = s.methodName();
        applyFlags(s.id(), s.order()!=0);
        enterTypes = s.argumentTypes();
        exitTypes = s.returnTypes();
        if(returnType==ValueType.UNKNOWN) {
            returnType = s.returnType();
        }
        replacementIndex = s.index();
        passConstantForEnter = true;
        checkReturnType();
    }

    public TargetDefinition(HookSpec hookSpec) {
        patch = true;
        name = hookSpec.methodName();
        enterTypes = hookSpec.argumentTypes();
        exitTypes = hookSpec.argumentTypes();
        replacementIndex = hookSpec.index();
        contextForEnter = contextForException = contextForExit = hookSpec.required();

        classObjectForException = classObjectForExit = classObjectForEnter = false;
        enterUsed = false;
        exitUsed = true;
        exceptionUsed = thisForExit = thisForException = thisForEnter = withThrowable = replaceReturn = usedAdditionalIndex = false;
        returnType = null;
    }

    private void checkReturnType() {
        if(returnType==ValueType.UNKNOWN) {
            throw new DefinitionException("undefined return type for "+name);
        } else if(returnType==ValueType.VOID) {
            returnType = null;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isEnterUsed() {
        return enterUsed;
    }

    public boolean isExitUsed() {
        return exitUsed;
    }

    public boolean isExceptionUsed() {
        return exceptionUsed;
    }

    public boolean isThisForExit() {
        return thisForExit;
    }

    public boolean isThisForException() {
        return thisForException;
    }

    public boolean isThisForEnter() {
        return thisForEnter;
    }

    public boolean isWithThrowable() {
        return withThrowable;
    }

    public boolean isPatch() {
        return patch;
    }

    public ValueType[] getEnterTypes() {
        return enterTypes;
    }

    public ValueType[] getExitTypes() {
        return exitTypes;
    }

    public ValueType getReturnType() {
        return returnType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TargetDefinition that = (TargetDefinition) o;
        return isEquivalentTo(that);
    }

    public boolean isEquivalentTo(TargetDefinition that) {
        if (!name.equals(that.name)) return false;
        if (enterUsed != that.enterUsed) return false;
        if (exitUsed != that.exitUsed) return false;
        if (exceptionUsed != that.exceptionUsed) return false;
        if (thisForEnter != that.thisForEnter) return false;
        if (thisForExit != that.thisForExit) return false;
        if (thisForException != that.thisForException) return false;
        if (usedAdditionalIndex != that.usedAdditionalIndex) return false;
        if (patch != that.patch) return false;
        if (replaceReturn != that.replaceReturn) return false;
        if (withThrowable != that.withThrowable) return false;
        if (classObjectForEnter != that.classObjectForEnter) return false;
        if (classObjectForExit != that.classObjectForExit) return false;
        if (classObjectForException != that.classObjectForException) return false;
        if (contextForEnter != that.contextForEnter) return false;
        if (contextForExit != that.contextForExit) return false;
        if (contextForException != that.contextForException) return false;
        if (passConstantForEnter != that.passConstantForEnter) return false;
        if (passConstantForExit != that.passConstantForExit) return false;
        if (passConstantForException != that.passConstantForException) return false;
        if (replacementIndex != that.replacementIndex) return false;
        if (!Arrays.equals(enterTypes, that.enterTypes)) return false;
        if (!Arrays.equals(exitTypes, that.exitTypes)) return false;
        if (returnType != that.returnType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = name.hashCode();
        result = 31 * result + (enterUsed ? 1 : 0);
        result = 31 * result + (exitUsed ? 1 : 0);
        result = 31 * result + (exceptionUsed ? 1 : 0);
        result = 31 * result + (withThrowable ? 1 : 0);
        result = 31 * result + (thisForException ? 1 : 0);
        result = 31 * result + (thisForExit ? 1 : 0);
        result = 31 * result + (thisForEnter ? 1 : 0);
        result = 31 * result + (enterTypes != null ? Arrays.hashCode(enterTypes) : 0);
        result = 31 * result + (exitTypes != null ? Arrays.hashCode(exitTypes) : 0);
        result = 31 * result + (returnType != null ? returnType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TargetDefinition{" +
                "name='" + name + '\'' +
                ", enterUsed=" + enterUsed +
                ", exitUsed=" + exitUsed +
                ", exceptionUsed=" + exceptionUsed +
                ", thisForEnter=" + thisForEnter +
                ", thisForExit=" + thisForExit +
                ", thisForException=" + thisForException +
                ", usedAdditionalIndex=" + usedAdditionalIndex +
                ", patch=" + patch +
                ", replaceReturn=" + replaceReturn +
                ", withThrowable=" + withThrowable +
                ", classObjectForEnter=" + classObjectForEnter +
                ", classObjectForExit=" + classObjectForExit +
                ", classObjectForException=" + classObjectForException +
                ", contextForEnter=" + contextForEnter +
                ", contextForExit=" + contextForExit +
                ", contextForException=" + contextForException +
                ", passConstantForEnter=" + passConstantForEnter +
                ", passConstantForExit=" + passConstantForExit +
                ", passConstantForException=" + passConstantForException +
                ", replacementIndex=" + replacementIndex +
                ", enterTypes=" + Arrays.toString(enterTypes) +
                ", exitTypes=" + Arrays.toString(exitTypes) +
                ", returnType=" + returnType +
                '}';
    }

    public boolean isClassObjectPassed(HookKind kind) {
        switch(kind) {
            case ENTER: return classObjectForEnter;
            case EXIT: return classObjectForExit;
            case EXCEPTION: return classObjectForException;
        }
        return false;
    }

    public boolean isContextPassed(HookKind kind) {
        switch(kind) {
            case EXIT: return contextForExit;
            case EXCEPTION: return contextForException;
        }
        return contextForEnter;
    }

    public boolean isConstantPassed(HookKind kind) {
        switch(kind) {
            case ENTER: return passConstantForEnter;
            case EXIT: return passConstantForExit;
            case EXCEPTION: return passConstantForException;
        }
        return true;
    }

}
