/*
 * Holds one telemetry value source: its Telemetry annotation, whether its format is plain, and the
 * method that supplies the value, given up front or looked up by name later. TelemetryRegistry
 * groups entries and calls setScale, after which getMultiplier gives the factor that turns a value
 * into a fixed-point number. The static helpers classify value types as numeric or floating and a
 * format as plain.
 */
package com.zendeno.agent.probe.intercept;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.reflect.MethodFilter;
import com.zendeno.agent.util.ReflectionUtil;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.lang.reflect.Method;
import java.math.BigDecimal;

public class TelemetryEntry {
    
    private final Telemetry telemetry;
    private final boolean plainFormat;
    protected final String methodName;
    private final Type valueType;
    
    private int scale = 0;
    private int multiplier = 1;
    
    /**
     * Cached lookup result; null until resolved and again after resetMethod.
     */
    protected Method method;

    public TelemetryEntry(Telemetry telemetry, boolean plainFormat, String methodName, Type valueType) {
        this.telemetry = telemetry;
        this.plainFormat = plainFormat;
        this.methodName = methodName;
        this.valueType = valueType;
    }

    public TelemetryEntry(Telemetry telemetry, boolean plainFormat, Method method) {
        this(telemetry, plainFormat, method.getName(), Type.getReturnType(method));
        // With the method preset, resolveMethod returns it without any lookup.
        this.method = method;
    }

    public boolean hasPlainFormat() {
        return plainFormat;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    /**
     * The multiplier becomes 10 to the power of scale: scale 2 gives 100, while 0 or a negative
     * scale gives 1 because the loop does not run.
     */
    public void setScale(int scale) {
        this.scale = scale;

        int multiplier = 1;
        for(int i=0; i<scale; i++) {
            multiplier *= 10;
        }
        this.multiplier = multiplier;
    }

    public int getScale() {
        return scale;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public boolean isFloating() {
        return isFloatingType(valueType);
    }
    
    /**
     * Clears the cache so the next resolveMethod looks up methodName again, for example in a
     * different class.
     */
    public void resetMethod() {
        method = null;
    }

    /**
     * Looks up a public no-argument method named methodName, including inherited ones, and caches
     * it only if MethodFilter accepts it as a telemetry method. A missing or rejected method, or a
     * null class, yields null, and the lookup is tried again on the next call.
     */
    public Method resolveMethod(Class<?> clazz) {
        if(method == null) {
            if(clazz != null) {
                try {
                    Method method = clazz.getMethod(methodName);
                    if(MethodFilter.isTelemetryMethod(method)) {
                        this.method = ReflectionUtil.makeAccessible(method);
                    }
                }
                catch (NoSuchMethodException ignored) {
                }
            }
        }
        return method;
    }


    private static final Type doubleType = Type.getType(Double.class);
    private static final Type floatType = Type.getType(Float.class);
    private static final Type integerType = Type.getType(Integer.class);
    private static final Type shortType = Type.getType(Short.class);
    private static final Type longType = Type.getType(Long.class);
    private static final Type byteType = Type.getType(Byte.class);
    private static final Type bigDecimalType = Type.getType(BigDecimal.class);

    /**
     * Primitive and boxed double and float, plus BigDecimal, count as floating; integer types do
     * not.
     */
    private static boolean isFloatingType(Type type) {
        return type.equals(Type.DOUBLE_TYPE) ||
                type.equals(Type.FLOAT_TYPE) ||
                type.equals(doubleType) ||
                type.equals(floatType) ||
                type.equals(bigDecimalType);
    }

    /**
     * Accepts primitive and boxed int, long, short, byte, float and double, plus BigDecimal; char,
     * boolean and their boxes are rejected.
     */
    public static boolean isNumericType(Type type) {
        return type.equals(Type.INT_TYPE) ||
                type.equals(Type.LONG_TYPE) ||
                type.equals(Type.SHORT_TYPE) ||
                type.equals(Type.BYTE_TYPE) ||
                type.equals(Type.FLOAT_TYPE) ||
                type.equals(Type.DOUBLE_TYPE) ||
                type.equals(bigDecimalType) ||
                type.equals(integerType) ||
                type.equals(longType) ||
                type.equals(byteType) ||
                type.equals(shortType) ||
                type.equals(floatType) ||
                type.equals(doubleType);
    }

    /**
     * Plain means unit PLAIN, scale 0 and not stacked; any other setting makes the format
     * non-plain.
     */
    public static boolean isPlainFormat(TelemetryFormat telemetryFormat) {
        return telemetryFormat.value() == TelemetryUnit.PLAIN && telemetryFormat.scale() == 0 && !telemetryFormat.stacked();
    }
}
