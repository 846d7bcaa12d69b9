package com.zendeno.agent.probe.callee;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.probe.classloading.ValueType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ProbeClassGenerator3 {
    public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
    public static final String CLASS_DESCRIPTOR = "Ljava/lang/Class;";
    public static final String THROWABLE_DESCRIPTOR = "Ljava/lang/Throwable;";
    protected final String targetInternalName;
    protected final String probeInternalName;
    private final String probeDescriptor;
    private final ClassWriter classBuilder;

    protected ProbeClassGenerator3(String targetClassName, String probeClassName) {
        targetInternalName = targetClassName.replace('.','/');
        probeInternalName = probeClassName.replace('.','/');
        probeDescriptor = "L"+probeInternalName+';';
        classBuilder = new ClassWriter(1);
        // class file version 49, access public | final | super
        classBuilder.visit(49, 49,
                targetInternalName, null, "java/lang/Object", null);
        // public static field
        classBuilder.visitField(9, "probe", probeDescriptor, (String) null, (Object) null);
    }

    protected byte[] toBytes() {
        classBuilder.visitEnd();
        return classBuilder.toByteArray();
    }

    public void emitProbe(Method method, String mname, Object id, HookKind kind, TargetDefinition definition) throws IOException {
        try {
            if(id!=null && !definition.isConstantPassed(kind)) {
                mname+="_"+id;
                id = null;
            }
            final List<Type> arguments = Arrays.asList(Type.getArgumentTypes(method));
            int replacementIndex = -1;
            boolean replace = false;
            Type resultType = Type.VOID_TYPE;
            if(definition.replacementIndex>-1 && kind==HookKind.ENTER) {
                if(!method.getReturnType().equals(Object.class)) {
                    throw new DefinitionException("target method with replacement parameter must return Object");
                }
                replacementIndex = definition.replacementIndex + (definition.isContextPassed(kind) ?1 : 0)  + (definition.isClassObjectPassed(kind)?1:0) + (definition.thisForEnter?1:0);
                resultType = Type.getType(Object.class);
            }   else if(definition.replaceReturn && kind==HookKind.EXIT) {
                if(!method.getReturnType().equals(Object.class)) {
                    throw new DefinitionException("target method with return replacement must return Object");
                }
                replace = true;
                resultType = Type.getType(Object.class);
            } else if(kind==HookKind.PATCH && definition.replacementIndex>-1) {
                replacementIndex = definition.replacementIndex + (definition.isContextPassed(kind) ?1 : 0) ;
                final Type type = arguments.get(replacementIndex);
                resultType = type;
                if(!Type.getReturnType(method).equals(type)) {
                    throw new DefinitionException("target method must return " + type);
                }
            } else if(!method.getReturnType().equals(void.class)) {
                throw new DefinitionException("target method must return void");
            }
            final ArgumentInfo[] argumentInfos = collectArguments(id==null? arguments : arguments.subList(1, arguments.size()), kind, definition);
            checkArgumentTypes(kind, definition, argumentInfos);
            // public static method
            final MethodVisitor ce = classBuilder.visitMethod(9, kind.getHookPrefix()+mname+(id==null?"":("_"+id)), buildDescriptor(argumentInfos, resultType), null, null);
            ce.visitCode();
            ce.visitFieldInsn(178, targetInternalName, "probe", probeDescriptor); // GETSTATIC
            Label end = new Label();
            Label handler = new Label();
            ce.visitInsn(89); // DUP
            ce.visitJumpInsn(199, end); // IFNONNULL
            emitReturn(ce, replacementIndex, replace, resultType);
            ce.visitLabel(end);
            if(id!=null) {
                ce.visitLdcInsn(id);
            }
            int offset = 0;
            for(ArgumentInfo argument : argumentInfos) {
                ce.visitVarInsn(argument.targetType.getOpcode(21), offset); // ILOAD variant
                if(!argument.targetType.equals(argument.probeType)) {
                    ce.visitTypeInsn(192, argument.probeType.getInternalName()); // CHECKCAST
                }
                offset+=argument.targetType.getSize();
            }
            final Class cls = method.getDeclaringClass();
            // INVOKEINTERFACE or INVOKEVIRTUAL
            int invocationType = cls.isInterface() ? 185 : 182;
            ce.visitMethodInsn(invocationType, cls.getName().replace('.','/'), method.getName(), Type.getType(method).getDescriptor(), cls.isInterface());
            ce.visitInsn(resultType.getOpcode(172)); // IRETURN variant
            ce.visitLabel(handler);
            ce.visitTryCatchBlock(end, handler, handler, null);
            ce.visitFieldInsn(178, targetInternalName, "probe", probeDescriptor); // GETSTATIC
            ce.visitInsn(95); // SWAP
            ce.visitMethodInsn(invocationType, cls.getName().replace('.', '/'), "handleThrowable", "(Ljava/lang/Throwable;)V", cls.isInterface());
            emitReturn(ce, replacementIndex, replace, resultType);
            ce.visitMaxs(0, 0);
            ce.visitEnd();
        } catch(DefinitionException e) {
            e.setDetail(kind.toString());
            throw e;
        }
    }

    private void emitReturn(MethodVisitor ce, int replacementIndex, boolean replace, Type type) {
        if(replacementIndex>-1) {
            ce.visitVarInsn(type.getOpcode(21), replacementIndex);
        } else if(replace) {
            ce.visitVarInsn(type.getOpcode(21), 0);
        }
        ce.visitInsn(type.getOpcode(172));
    }

    private static void checkArguments(ValueType[] expectedTypes, int index, ArgumentInfo[] arguments, boolean throwableOrReplaceMethod) {
        int expected = index + expectedTypes.length + (throwableOrReplaceMethod ?1:0);
        if(arguments.length != expected) {
            throw new DefinitionException("wrong argument count (actual: "+arguments.length+", expected: "+expected+") "+throwableOrReplaceMethod+", , "+index+", "+Arrays.toString(expectedTypes));
        }
        for(int i=0; i<expectedTypes.length; i++) {
            final Type type = arguments[index + i].targetType;
            if(!type.getDescriptor().equals(expectedTypes[i].getDescriptor())) {
                throw new DefinitionException("wrong argument at "+i+" ("+ type.getDescriptor()+", "+(expectedTypes[i].getDescriptor())+')');
            }
        }
    }

	private static void checkArgumentTypes(HookKind kind, TargetDefinition r, ArgumentInfo[] arguments) {
        int contextIndex = r.isContextPassed(kind) ?1:0;
        int classIndex = r.isClassObjectPassed(kind)?1:0;
        switch(kind) {
			case ENTER:
                checkArguments(r.getEnterTypes(), classIndex + contextIndex + (r.isThisForEnter() ?1 : 0), arguments, r.usedAdditionalIndex);
                if(r.isClassObjectPassed(kind) && !arguments[0].targetType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                    throw new DefinitionException("first enter argument must be a class");
                }
                if(r.isContextPassed(kind) && !arguments[classIndex].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new DefinitionException("argument "+classIndex+" must be an object");
                }
                if(r.isThisForEnter() && !arguments[classIndex+contextIndex].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new DefinitionException("enter argument "+(classIndex+contextIndex)+" must be an object");
                }
				break;
			case EXCEPTION:
                int thisIndex = r.isWithThrowable() ?1:0;
                checkArguments(new ValueType[0], thisIndex + (r.isThisForException()?1 :0)+contextIndex+classIndex, arguments, r.usedAdditionalIndex);
                if(thisIndex>0 && !arguments[0].targetType.getDescriptor().equals(THROWABLE_DESCRIPTOR)) {
                    throw new DefinitionException("first exception argument must be a throwable");
                }
                if(r.isClassObjectPassed(kind) && !arguments[thisIndex].targetType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                    throw new DefinitionException("exit argument "+thisIndex+" must be a class");
                }
                if(r.isContextPassed(kind) && !arguments[thisIndex+classIndex].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new DefinitionException("exception argument "+(thisIndex+classIndex)+" must be an object");
                }
                if(r.isThisForException() && !arguments[thisIndex+classIndex+contextIndex].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new DefinitionException("exception argument "+(thisIndex+classIndex+contextIndex)+" must be an object");
                }
				break;
			default:
                thisIndex = r.getReturnType()==null?0:1;
                checkArguments(r.getExitTypes(), thisIndex + (r.isThisForExit() ? 1 : 0)+contextIndex+classIndex, arguments, r.usedAdditionalIndex);
                if(thisIndex>0 && !arguments[0].targetType.getDescriptor().equals(r.getReturnType().getDescriptor())) {
                    throw new DefinitionException("first exit argument must be an "+r.getReturnType());
                }
                if(r.isClassObjectPassed(kind) && !arguments[thisIndex].targetType.getDescriptor().equals(CLASS_DESCRIPTOR)) {
                    throw new DefinitionException("exit argument "+thisIndex+" must be a class");
                }
                if(r.isContextPassed(kind) && !arguments[thisIndex+classIndex].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new DefinitionException("exit argument "+(thisIndex+classIndex)+" must be an object "+arguments[thisIndex+classIndex].targetType.getDescriptor());
                }
                if(r.isThisForExit() && !arguments[thisIndex+classIndex+contextIndex].targetType.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                    throw new DefinitionException("exit argument "+(thisIndex+classIndex+contextIndex)+" must be an object");
                }
		}
	}

    private static String buildDescriptor(ArgumentInfo[] arguments, Type returnType) {
        final StringBuilder sb = new StringBuilder();
        sb.append('(');
        for(ArgumentInfo argument : arguments) {
            sb.append(argument.targetType.getDescriptor());
        }
        sb.append(')');
        sb.append(returnType.getDescriptor());
        return sb.toString();
    }

    private static ArgumentInfo[] collectArguments(List<Type> arguments, HookKind kind, TargetDefinition r) {
        final ArgumentInfo[] argumentInfos = new ArgumentInfo[arguments.size()];
        int classIndex = r.isClassObjectPassed(kind)?1:0;
        boolean isNonObjectStarted = !r.isClassObjectPassed(kind);
        for(int i=0; i<arguments.size(); i++) {
            switch(kind) {
                case ENTER:
                    argumentInfos[i] = new ArgumentInfo(arguments.get(i), i>=classIndex);
                    break;
                case PATCH:
                    int contextIndex = r.isContextPassed(kind) ?1:0;
                    argumentInfos[i] = new ArgumentInfo(arguments.get(i), i==0&&r.isContextPassed(kind) || r.exitTypes[i - contextIndex] == ValueType.OBJECT);
                    break;
				case EXCEPTION:
                    argumentInfos[i] = new ArgumentInfo(arguments.get(i), i>=classIndex + (r.withThrowable?1:0));
					break;
				default:
                    boolean isClassObject = !isNonObjectStarted && arguments.get(i).getDescriptor().equals(CLASS_DESCRIPTOR);
                    argumentInfos[i] = new ArgumentInfo(arguments.get(i), !isClassObject && i==0||isNonObjectStarted);
                    if(!isNonObjectStarted) {
                        isNonObjectStarted = isClassObject;
                    }
            }
        }
        return argumentInfos;
    }

    private static class ArgumentInfo {
        Type probeType;
        Type targetType;
        
        public ArgumentInfo(Type orig, boolean object) {
            probeType = orig;
            // sorts 9 and 10 are array and object types
            if(object && (orig.getSort()==9 || orig.getSort()==10) && !orig.getDescriptor().equals(OBJECT_DESCRIPTOR)) {
                targetType = Type.getType(Object.class);
            } else {
                targetType = orig;
            }
        }

        @Override
        public String toString() {
            return "ArgumentInfo{" +
                    "probeType=" + probeType +
                    ", targetType=" + targetType +
                    '}';
        }

    }
}
