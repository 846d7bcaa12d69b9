package com.zendeno.agent.probe.custom;

import com.zendeno.agent.InterceptionRegistry;
import com.zendeno.agent.probe.ProbeManager;
import com.zendeno.agent.probe.callee.ProbeClassGenerator;
import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.injected.ContextHolder;
import com.zendeno.agent.probe.injected.pool.PoolClassGeneratorCache;
import com.zendeno.agent.probe.injected.scan.ClassPathScanner;
import com.zendeno.agent.probe.injected.scan.ProbeClassReader;
import com.zendeno.agent.probe.intercept.ProbeConfigException;
import com.zendeno.agent.probe.intercept.ProbeDefinition;

import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The probes that users write: embedded probe classes get their probe id here when they are first used
 * (reflect.ProbeRegistry), and the injected probe classes on the probe path are scanned, checked and turned into
 * generated classes here.
 */
public class CustomProbeRegistry {

    private static final AtomicInteger nextProbeId = new AtomicInteger(1);

    /**
     * Sequential ids, one for each registered user probe.
     */
    public static int allocateProbeId() {
        return nextProbeId.getAndIncrement();
    }

    /**
     * The class file of a probe class, read through its class loader; null if it cannot be found.
     */
    public static InputStream openClassFile(Class<?> probeClass) {
        String resource = probeClass.getName().replace('.', '/') + ".class";
        ClassLoader loader = probeClass.getClassLoader();
        return loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
    }

    /**
     * Scans the jars and directories of the probe path for classes annotated with the injected probe API, and for
     * each one generates its callee, hook interface and context classes (see callee.ProbeClassGenerator). The probe
     * classes are loaded by a class loader over the probe path. A class whose annotations are invalid is reported
     * with the error of ProbeDefinition and left out.
     *
     * @return one probe context for each probe, named by the probe class
     */
    public static List<ProbeContext2> loadProbes(String probePath) {
        ClassPathScanner scanner = new ClassPathScanner(probePath, Collections.<String>emptySet());
        ClassLoader loader = new URLClassLoader(scanner.getUrls(), CustomProbeRegistry.class.getClassLoader());
        InterceptionRegistry.setCustomProbeLoader(loader);
        PoolClassGeneratorCache cache = new PoolClassGeneratorCache(loader);

        List<ProbeContext2> contexts = new ArrayList<ProbeContext2>();
        for (ProbeClassReader reader : new TreeMap<String, ProbeClassReader>(scanner.getClasses()).values()) {
            String className = reader.getClassName().replace('/', '.');
            try {
                ProbeDefinition definition = new ProbeDefinition(reader.getClassName(), reader, loader);
                ContextHolder probe = new ProbeClassGenerator(definition, ProbeClassGenerator.nextId(), loader, cache).createProbe();
                probe.initialize(definition, allocateProbeId());

                int id = definition.getMetaData().isPayload() ? ProbeManager.nextPayloadId() : ProbeContext2.NO_METADATA_ID;
                ProbeContext2 context = new ProbeContext2(className, EventKey.class, probe, id);
                context.getEventWriter().setCustom(true);
                context.getEventWriter().setProbeName(context.getTargetName());
                contexts.add(context);
            } catch (ProbeConfigException e) {
                System.err.println("ZendeNo> Error: the probe " + className + " is not valid:");
                System.err.println("ZendeNo> " + e.getMessage());
            } catch (Throwable t) {
                System.err.println("ZendeNo> Error: could not load the probe " + className);
                System.err.println("ZendeNo> " + t);
                t.printStackTrace();
            }
        }
        return contexts;
    }
}
