/*
 * Builds a probe's structural definition from a scanned probe class, all in the constructor. Each
 * method's annotations are handled in turn: telemetry methods are registered, interception
 * annotations create MethodInterceptions, AdditionalInterception adds stages to the most recent
 * earlier interception, and ControlObjectName records a method name. Configuration errors from
 * this scan are tagged with the class and method, then rethrown. Afterwards every interception's
 * signature is finalized, the split and payload summary flags are computed, payload metadata and
 * telemetries are applied to the MetaData, and the signatures are copied into an array that lines
 * up with the interceptions list.
 */
package com.zendeno.agent.probe.intercept;

import org.objectweb.asm.Type;
import com.zendeno.agent.probe.custom.ProbeTypeConfigurer;
import com.zendeno.agent.probe.callee.ProbeClassGenerator2;
import com.zendeno.agent.probe.injected.scan.AnnotationCollector.AnnotationInvocationHandler;
import com.zendeno.agent.probe.injected.scan.ProbeClassReader;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.probe.injected.ControlObjectName;
import com.zendeno.api.probe.injected.Probe;
import com.zendeno.api.probe.injected.interception.AdditionalInterception;
import com.zendeno.api.probe.injected.interception.Interception;
import com.zendeno.api.probe.injected.interception.PayloadInterception;
import com.zendeno.api.probe.injected.interception.SplitInterception;
import com.zendeno.api.probe.injected.telemetry.Telemetry;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The structural definition for a probe, containing a MetaData object and a list of MethodInterceptions of the individual injections. */
public class ProbeDefinition {

    public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";

    private final String className;
    private final ClassLoader classLoader;

    private final MetaDataImpl metaData;
    private final List<MethodInterception> interceptions = new ArrayList<MethodInterception>();
    private final List<TelemetryEntry> telemetries = new ArrayList<TelemetryEntry>();
    private final InterceptionDefinition[] signatures;
    private final String controlObjectName;
    private final boolean hasSplits, hasPayloads, hasPayloadReturns;
    /**
     * Filled lazily by loadTargetClass and reused on later calls.
     */
    private Class loadedClass;

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public ProbeDefinition(String className, ProbeClassReader classReader, ClassLoader classLoader) throws ProbeConfigException {
        this.className = className;
        this.classLoader = classLoader;

        Probe probe = classReader.getProbe();
        metaData = (MetaDataImpl) MetaDataImpl.create(probe.name());
        // An empty description leaves the metadata's default in place.
        if(!"".equals(probe.description()))
            metaData.description(probe.description());
        // Also points the annotation proxy at the probe's class loader. The returned offsets are
        // used later for the default count and duration telemetries.
        int[] defaultCountOffsets = registerCustomTypes(probe, classLoader);
        // Ids start at 1 and rise in scan order, giving target names target1, target2 and so on.
        int nextId = 1;
        String controlObjectName = null;
        // Updated only after all of a method's annotations are processed, so it always refers to
        // an interception from an earlier method.
        MethodInterception lastInterception = null;
        TelemetryRegistry telemetryRegistry = new TelemetryRegistry();

        // Method order matters, because an AdditionalInterception binds to the interception of a
        // preceding method.
        for(ProbeClassReader.MethodInfo methodInfo : classReader.getMethods()) {

            MethodInterception methodInterception = null;

            try {
                List<Annotation> annotations = methodInfo.getAnnotations();
                for(Annotation annotation : annotations) {
                    // A telemetry method must be public static, return a numeric type and take no
                    // parameters.
                    if (annotation instanceof Telemetry) {
                        checkPublicStatic(methodInfo);

                        if (!TelemetryEntry.isNumericType(methodInfo.getReturnType()))
                            throw new ProbeConfigException("telemetry method must return a number type.");
                        if (methodInfo.getArgTypes().length > 0)
                            throw new ProbeConfigException("telemetry method cannot have parameters.");

                        Telemetry telemetry = (Telemetry) annotation;

                        boolean plainFormat = TelemetryEntry.isPlainFormat(telemetry.format());

                        TelemetryEntry toBeAdded = new TelemetryEntry(telemetry, plainFormat, methodInfo.getName(), methodInfo.getReturnType());
                        telemetryRegistry.register(toBeAdded);
                    } else if(annotation instanceof Interception || annotation instanceof PayloadInterception || annotation instanceof SplitInterception) {

                        checkPublicStatic(methodInfo);
                        // At most one of the three interception annotations is allowed per method.
                        if(methodInterception != null)
                            throw new ProbeConfigException("You can only add a single annotation of the types " + Interception.class.getSimpleName() + ", " + PayloadInterception.class.getSimpleName() + " and " + SplitInterception.class.getSimpleName());

                        methodInterception = new MethodInterception(methodInfo, new InterceptionSpec(annotation), nextId++);

                        interceptions.add(methodInterception);
                    } else if(annotation instanceof AdditionalInterception) {

                        checkPublicStatic(methodInfo);
                        if(lastInterception == null)
                            throw new ProbeConfigException(AdditionalInterception.class.getSimpleName() + " requires that a previous method is annotated with " + Interception.class.getSimpleName() + ", " + PayloadInterception.class.getSimpleName() + " or " + SplitInterception.class.getSimpleName() + ".");

                        // check that the return type is valid for the previous interception
                        if(lastInterception.returnsPayload() && lastInterception.getReturnKind() == MethodInterception.ReturnKind.PAYLOAD) {
                            if(!methodInfo.getReturnType().equals(Type.VOID_TYPE) &&
                                    !methodInfo.getReturnType().equals(ProbeClassGenerator2.stringType))
                                throw new ProbeConfigException("You must return void or String for this usage of " + AdditionalInterception.class.getSimpleName());
                        } else {
                            if(!methodInfo.getReturnType().equals(Type.VOID_TYPE))
                                throw new ProbeConfigException("You must return void for this usage of " + AdditionalInterception.class.getSimpleName());
                        }

                        // The annotation's value is the invocation type. registerStage rejects a
                        // phase that is already taken or that a constructor does not allow.
                        lastInterception.registerStage(methodInfo, ((AdditionalInterception)annotation).value());
                    } else if(annotation instanceof ControlObjectName) {

                        // Checked before the public static check, so a second annotated method
                        // fails with the duplicate message first.
                        if(controlObjectName != null)
                            throw new ProbeConfigException("only one method can be annotated with " + ControlObjectName.class.getSimpleName() + ".");

                        checkPublicStatic(methodInfo);
                        if(!methodInfo.getReturnType().equals(ProbeClassGenerator2.stringType))
                            throw new ProbeConfigException(ControlObjectName.class.getSimpleName() + " method must return a String.");
                        // Requires exactly one parameter, of type Object.
                        if(methodInfo.getArgTypes().length != 1 || !methodInfo.getArgTypes()[0].equals(ProbeClassGenerator2.objectType))
                            throw new ProbeConfigException(ControlObjectName.class.getSimpleName() + " method have a single Object parameter.");

                        controlObjectName = methodInfo.getName();
                    }
                }
            } catch(ProbeConfigException e) {
                // The internal class name's slashes become dots. The origin is set on any
                // configuration error raised while handling this method, including those thrown
                // inside MethodInterception and StageDescriptor.
                e.setOrigin(className.replace('/', '.'), methodInfo);
                throw e;
            }

            if(methodInterception != null)
                lastInterception = methodInterception;
        }

        this.controlObjectName = controlObjectName;

        boolean hasPayloads = false, hasSplits = false, hasPayloadReturns = false;
        for(MethodInterception i : interceptions) {
            // Called only here, after every stage from AdditionalInterception methods has been
            // registered.
            i.finalizeSignature();

            // A non-split String or Payload return counts as both a payload and a payload return.
            // A split with payloads counts only as a payload.
            if(i.returnsPayload()) hasPayloads = hasPayloadReturns = true;
            if(i.hasSplitPayloads()) hasPayloads = true;
            if(i.isSplit()) hasSplits = true;
        }
        this.hasSplits = hasSplits;
        this.hasPayloads = hasPayloads;
        this.hasPayloadReturns = hasPayloadReturns;

        // Payload metadata and the default telemetries are added only when some interception
        // produces payloads.
        if(hasPayloads) {
            metaData.payload(true);
            metaData.payloadName(metaData.getName());
            metaData.events(probe.events());
            metaData.controlObjectView(probe.controlObjects());
            if(probe.defaultTelemetries()) {
                metaData.addCountTelemetry("Events", defaultCountOffsets, "", false);
                metaData.addAverageDurationTelemetry("Average Duration", defaultCountOffsets, "", false);
                if(metaData.isControlObjectView())
                    metaData.addOpenControlObjectTelemetry("Recorded Open Control Objects");
            }
        }

        // Telemetry methods are applied whether or not the probe has payloads.
        telemetries.addAll(telemetryRegistry.applyTo(metaData));

        // Entry i is the signature of interceptions.get(i).
        signatures = new InterceptionDefinition[interceptions.size()];
        for(int i = 0; i < signatures.length; i++)
            signatures[i] = interceptions.get(i).getSignature();
    }

    /**
     * Any Throwable becomes a ProbeConfigException. This includes a ClassCastException when the
     * probe's invocation handler is not an AnnotationInvocationHandler.
     */
    private int[] registerCustomTypes(Probe probe, ClassLoader classLoader) throws ProbeConfigException {
        try {
            // the probe annotation is a proxy, its handler must resolve enum classes with the probe's class loader
            ((AnnotationInvocationHandler) Proxy.getInvocationHandler(probe)).setClassLoader(classLoader);
            return ProbeTypeConfigurer.configureCustomTypes(metaData, probe.customTypes());
        } catch(Throwable e) {
            throw new ProbeConfigException("Could not load enum class for customTypes: " + e);
        }
    }

    private void checkPublicStatic(ProbeClassReader.MethodInfo methodInfo) throws ProbeConfigException {
        if(!Modifier.isPublic(methodInfo.getAccess()) || !Modifier.isStatic(methodInfo.getAccess()))
            throw new ProbeConfigException("annotated method must be public static");
    }

    public MetaDataImpl getMetaData() {
        return metaData;
    }

    public List<TelemetryEntry> getTelemetries() {
        return telemetries;
    }

    public InterceptionDefinition[] getSignatures() {
        return signatures;
    }

    public List<MethodInterception> getInterceptions() {
        return interceptions;
    }

    /**
     * A failed load leaves loadedClass null, so the next call tries again.
     */
    public Class loadTargetClass() throws ClassNotFoundException {
        if(loadedClass == null)
            loadedClass = classLoader.loadClass(className.replace('/', '.'));
        return loadedClass;
    }

    public String getClassName() {
        return className;
    }

    public boolean hasSplit() {
        return hasSplits;
    }

    public boolean hasPayload() {
        return hasPayloads;
    }

    public boolean hasPayloadReturn() {
        return hasPayloadReturns;
    }

    public String getControlObjectName() {
        return controlObjectName;
    }

    /**
     * Plain means the metadata has neither telemetry nor payload set.
     */
    public boolean isPlain() {
        return !metaData.isTelemetry() && !metaData.isPayload();
    }
}
