/*
 * Sorts a class's reflected methods into their class-file order, which getDeclaredMethods does not
 * guarantee. sortedDeclaredMethods reads the class bytes, lets the scanner record a running index
 * per method name and descriptor, and sorts by that index. If the class file is missing or cannot
 * be parsed, it warns on standard error and returns reflection order.
 */
package com.zendeno.agent.probe.reflect;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.zendeno.agent.probe.custom.CustomProbeRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TelemetryMethodScanner extends ClassVisitor {

    public static Method[] sortedDeclaredMethods(Class<?> probeClass) {
        Method[] unsortedMethods = probeClass.getDeclaredMethods();
        InputStream inputStream = CustomProbeRegistry.openClassFile(probeClass);
        if (inputStream == null) {
            System.err.println("ZendeNo> Warning: Could not get class file of " + probeClass.toString());
            return unsortedMethods;
        } else {
            try {
                TelemetryMethodScanner telemetryMethodScanner = new TelemetryMethodScanner();
                new ClassReader(inputStream).accept(telemetryMethodScanner, 7);
                telemetryMethodScanner.sortByClassOrder(unsortedMethods);
                return unsortedMethods;
            } catch (Throwable e) {
                System.err.println("ZendeNo> Error reading class " + probeClass.toString() + ": " + e.toString());
                return unsortedMethods;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    System.err.println("ZendeNo> Error reading class " + probeClass.toString() + ": " + closeException.toString());
                }

            }
        }
    }

    /**
     * Keyed by name plus JVM descriptor, as in getMethodIndex, so overloads get separate indexes.
     */
    private final Map<String, Integer> methodOrder = new HashMap<>();
    private int nextIndex;

    public TelemetryMethodScanner() {
        super(589824);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Returning null skips method bodies; constructors and static initializers also take
        // indexes.
        this.methodOrder.put(name + descriptor, this.nextIndex++);
        return null;
    }

    private void sortByClassOrder(Method[] methods) {
        // Example: methods declared a, b, c get 0, 1, 2, so reflection order c, a, b sorts to a,
        // b, c; Arrays.sort on objects is stable, so equal indexes keep their order.
        Arrays.sort(methods, new Comparator() {
            public int compareByIndex(Method o1, Method o2) {
                return getMethodIndex(o1) - getMethodIndex(o2);
            }

            public int compare(Object o1, Object o2) {
                return this.compareByIndex((Method) o1, (Method) o2);
            }
        });
    }

    private int getMethodIndex(Method method) {
        String methodSignature = method.getName() + Type.getMethodDescriptor(method);
        Integer index = this.methodOrder.get(methodSignature);
        // Methods with no recorded entry share index 0 and sort with the first declared method.
        return index == null ? 0 : index;
    }
}
