/*
 * Generates and loads two classes at runtime so that an HTTP body subscriber implementation is
 * exposed through a given trusted-subscriber interface. newTrustedSubscriber first checks the
 * interface's shape. It then builds bytes for a subscriber class that extends the implementation
 * and implements the interface, and for a factory implementing AsyncChainer whose method
 * constructs that subscriber. Both classes are defined in the interface's class loader, subscriber
 * first, and a factory instance is returned. Every failure is logged and turned into a null
 * result, from an unexpected shape to an error while defining.
 */
package com.zendeno.agent;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.probe.classloading.ClassLoading;
import com.zendeno.agent.probe.context.ProbeErrorLogger;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class ReflectionHelper {
    private static final String SUBSCRIBER_CLASS = "jdk/internal/net/http/__ZendeNoTrustedBodySubscriber";
    private static final String FACTORY_CLASS = "jdk/internal/net/http/__ZendeNoTrustedBodySubscriberFactory";

    private static final String INIT_NAME = "<init>";
    private static final String INIT_DESCRIPTOR = "()V";
    private static final String OBJECT_CLASS = "java/lang/Object";

    private static final String NEEDS_EXECUTOR = "needsExecutor";

    /**
     * Defines a trusted subscriber class and a factory for it and returns a factory instance,
     * or null if the given classes don't look as expected
     */
    public static AsyncChainer newTrustedSubscriber(Class<?> trustedBodySubscriberInterface, Class<?> trustedBodySubscriberImpl) {
        try {
            // Only an interface can be named as the generated subscriber's superinterface, so
            // anything else ends here with null.
            if (! trustedBodySubscriberInterface.isInterface()) {
                ProbeErrorLogger.logMessage("TrustedSubscriber is no interface");
                return null;
            }

            Class<?>[] interfaces = trustedBodySubscriberInterface.getInterfaces();
            // Exactly one superinterface is accepted and it is matched by name; for example an
            // interface that also extends AutoCloseable is rejected.
            if (interfaces.length != 1 || !interfaces[0].getName().equals("java.net.http.HttpResponse$BodySubscriber")) {
                ProbeErrorLogger.logMessage("TrustedSubscriber interfaces unexpected: " + Arrays.toString(interfaces));
                return null;
            }

            // verify that the methods are as we expect them
            Method[] declaredMethods = trustedBodySubscriberInterface.getDeclaredMethods();
            for (Method method : declaredMethods) {
                // Static methods are ignored. needsExecutor with no parameters returning boolean
                // is the only instance method allowed, because it is the only method the generated
                // subscriber implements.
                if (! Modifier.isStatic(method.getModifiers())) {
                    if (method.getName().equals(NEEDS_EXECUTOR)
                            && method.getReturnType() == boolean.class
                            && method.getParameterCount() == 0) {
                        // as expected, all ok
                    } else {
                        // can't be sure we have the same methods, bail
                        ProbeErrorLogger.logMessage("TrustedSubscriber methods unexpected: " + Arrays.toString(declaredMethods));
                        return null;
                    }
                }
            }

            // Both byte arrays are produced before anything is defined, so an exception here
            // leaves no class defined, for example when the implementation has no public
            // constructor.
            byte[] factoryBytes = generateFactoryBytes(trustedBodySubscriberImpl);
            byte[] subscriberBytes = generateSubscriberBytes(trustedBodySubscriberInterface, trustedBodySubscriberImpl);

            // let the interface's module read the implementation's module
            ModuleHelper.addReads(trustedBodySubscriberInterface.getModule(), trustedBodySubscriberImpl.getModule());

            // The subscriber is defined first, so the name the factory instantiates already exists
            // in the same loader. The returned Class is not needed.
            ClassLoading.defineClass(SUBSCRIBER_CLASS.replace("/", "."), subscriberBytes, trustedBodySubscriberInterface.getClassLoader());
            Class<?> defined = ClassLoading.defineClass(FACTORY_CLASS.replace("/", "."), factoryBytes, trustedBodySubscriberInterface.getClassLoader());
            Constructor<?> constructor = defined.getConstructor();
            // addDefaultConstructor gives the factory a public no-arg constructor. The cast holds
            // because the factory is declared to implement AsyncChainer.
            return (AsyncChainer) ReflectionUtil.makeAccessible(constructor).newInstance();
        } catch (Throwable any) {
            ProbeErrorLogger.log(any);
            return null;
        }
    }

    /**
     * Builds the subscriber class. It extends the implementation, implements the trusted
     * interface, copies the implementation's first public constructor and adds needsExecutor.
     */
    private static byte[] generateSubscriberBytes(Class<?> bodySubscriberInterface, Class<?> bodySubscriberImpl) {
        String interfaceName = Type.getInternalName(bodySubscriberInterface);
        ClassWriter builder = new ClassWriter(1);
        // class file version 49, access public final super
        builder.visit(49, 49, SUBSCRIBER_CLASS,
                null,
                Type.getInternalName(bodySubscriberImpl),
                new String[]{interfaceName});
        addSubscriberConstructor(builder, bodySubscriberImpl);

        MethodVisitor codeEmitter = builder.visitMethod(1, NEEDS_EXECUTOR, "()Z", null, null); // public
        codeEmitter.visitCode();
        codeEmitter.visitVarInsn(25, 0); // ALOAD this
        // The generated class declares no field, so this GETFIELD resolves through the superclass.
        // The implementation must have a field named delegate of type BodySubscriber that the
        // subclass can see.
        codeEmitter.visitFieldInsn(180, SUBSCRIBER_CLASS, "delegate", "Ljava/net/http/HttpResponse$BodySubscriber;"); // GETFIELD
        // The delegate is held as a plain BodySubscriber. The cast throws ClassCastException at
        // call time if the delegate does not implement the trusted interface.
        codeEmitter.visitTypeInsn(192, interfaceName); // CHECKCAST
        codeEmitter.visitMethodInsn(185, interfaceName,
                NEEDS_EXECUTOR, "()Z", true); // INVOKEINTERFACE
        codeEmitter.visitInsn(172); // IRETURN

        codeEmitter.visitMaxs(0, 0);
        codeEmitter.visitEnd();
        builder.visitEnd();

        return builder.toByteArray();
    }

    /**
     * Generates a constructor with the same descriptor as the implementation's constructor at
     * index 0 of getConstructors. It loads every parameter and passes it unchanged to that
     * constructor.
     */
    private static void addSubscriberConstructor(ClassWriter builder, Class<?> bodySubscriberImpl) {
        Constructor<?>[] constructors = bodySubscriberImpl.getConstructors();
        // With no public constructor this throws an index exception, which the catch in
        // newTrustedSubscriber turns into null. generateFactoryBytes also takes index 0, and both
        // calls must yield the same constructor.
        Type constructorType = Type.getType(constructors[0]);
        String constructorDescriptor = constructorType.getDescriptor();
        MethodVisitor codeEmitter = builder.visitMethod(1, INIT_NAME, constructorDescriptor, null, null); // public
        codeEmitter.visitCode();
        codeEmitter.visitVarInsn(25, 0); // ALOAD this
        // Slots advance by each argument's size. For the descriptor (JLjava/lang/Object;)V, the
        // long is loaded from slot 1 and takes two slots, so the object is loaded from slot 3.
        int index = 1; // skip this
        Type[] argumentTypes = constructorType.getArgumentTypes();
        for (Type arg : argumentTypes) {
            codeEmitter.visitVarInsn(arg.getOpcode(21), index); // load opcode derived from ILOAD
            index += arg.getSize();
        }

        codeEmitter.visitMethodInsn(183, Type.getInternalName(bodySubscriberImpl), INIT_NAME, constructorDescriptor, false); // INVOKESPECIAL
        codeEmitter.visitInsn(177); // RETURN

        codeEmitter.visitMaxs(0, 0);
        codeEmitter.visitEnd();
    }

    /**
     * Builds the factory class, which extends Object and implements AsyncChainer with a method
     * that creates and returns a new subscriber from its arguments.
     */
    private static byte[] generateFactoryBytes(Class<?> bodySubscriberImpl) {
        ClassWriter builder = new ClassWriter(1);
        // class file version 49, access public final super
        builder.visit(49, 49,
                FACTORY_CLASS, null,
                OBJECT_CLASS, new String[]{Type.getInternalName(AsyncChainer.class)});

        addDefaultConstructor(builder);

        // Relies on AsyncChainer declaring a single method. With more than one, the order of
        // getDeclaredMethods is not specified.
        Method method = AsyncChainer.class.getDeclaredMethods()[0];
        Type methodType = Type.getType(method);
        Type constructorType = Type.getType(bodySubscriberImpl.getConstructors()[0]);

        MethodVisitor codeEmitter = builder.visitMethod(1, method.getName(), methodType.getDescriptor(), null, null); // public
        codeEmitter.visitCode();

        // NEW followed by DUP leaves two references: INVOKESPECIAL consumes one and ARETURN
        // returns the other.
        codeEmitter.visitTypeInsn(187, SUBSCRIBER_CLASS); // NEW, reserve for return
        codeEmitter.visitInsn(89); // DUP for constructor call

        // copy all our args
        int slot = 1;
        Type[] methodArgs = methodType.getArgumentTypes();
        Type[] constructorArgs = constructorType.getArgumentTypes();
        // Arguments map onto the constructor's parameters by position, so the constructor needs at
        // least as many parameters as the method. Slot 0 is this and is never loaded. A method
        // parameter of type Object passed to a constructor parameter of type BodySubscriber gets a
        // CHECKCAST to BodySubscriber.
        for (int i = 0; i < methodArgs.length; i++) {
            codeEmitter.visitVarInsn(methodArgs[i].getOpcode(21), slot); // load opcode derived from ILOAD
            slot += methodArgs[i].getSize();
            if (! methodArgs[i].equals(constructorArgs[i])) { // need a cast
                codeEmitter.visitTypeInsn(192, constructorArgs[i].getInternalName()); // CHECKCAST
            }
        }

        // This uses the implementation's constructor descriptor, which addSubscriberConstructor
        // copied into the subscriber, so the call matches that generated constructor.
        codeEmitter.visitMethodInsn(183, SUBSCRIBER_CLASS,
                INIT_NAME, constructorType.getDescriptor(), false); // INVOKESPECIAL

        codeEmitter.visitInsn(176); // ARETURN

        codeEmitter.visitMaxs(0, 0);
        codeEmitter.visitEnd();

        builder.visitEnd();
        return builder.toByteArray();
    }

    /**
     * Public no-arg constructor that only calls Object's. newTrustedSubscriber finds it through
     * getConstructor() to create the factory.
     */
    private static void addDefaultConstructor(ClassWriter builder) {
        MethodVisitor init = builder.visitMethod(1, INIT_NAME, INIT_DESCRIPTOR, null, null); // public
        init.visitCode();

        init.visitVarInsn(25, 0); // ALOAD this
        init.visitMethodInsn(183, OBJECT_CLASS, INIT_NAME, INIT_DESCRIPTOR, false); // INVOKESPECIAL
        init.visitInsn(177); // RETURN

        init.visitMaxs(0, 0);
        init.visitEnd();
    }
}
