/*
 * Runs a daemon thread that samples JVM telemetry once per second and hands each sample to native
 * code, along with the values of user-defined MBean and script telemetry lines. On its first run
 * it registers the built-in descriptors of a TelemetryProvider natively. Custom lines arrive later
 * through updateConfig or setTelemetries, which replace the static lists under their locks and
 * re-register their descriptions. Each doSampling call receives the provider's values, the custom
 * lines' values in the order their descriptions were registered, and any pending error reports.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.AttachManager;
import com.zendeno.agent.io.BinaryInputStream;
import com.zendeno.agent.config.ConfigKeys;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.mbean.AttributePathParser;
import com.zendeno.agent.mbean.MBeanInstaller;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.scripts.TelemetryScript;
import com.zendeno.agent.triggers.ThresholdManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.ServerRegistrar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.management.ObjectName;

public class Sampler extends Thread {

    /**
     * Cleared by the first run, so the built-in descriptions are registered natively only once,
     * even if another Sampler is started later.
     */
    private static boolean firstInit = true;

    private static native long doSampling(long heapUsed, long memoryCommitted, long values[], long mbeanData[], long telemetryData[], Object errorReport[]);
    private static native void initDescriptions(String descriptions[], int types[], long maxValues[], long maximumHeap, int telemetryType);

    static native long getSystemCpuMillis();
    static native long getProcessCpuMillis();

    /**
     * Converts a reading to a fixed-point long. Doubles and floats are multiplied by scale and
     * truncated, BigDecimal moves its decimal point right by loadShift, and other numbers multiply
     * their long value by scale. With scale 10000, 0.25 becomes 2500; a BigDecimal 1.25 with
     * loadShift 2 becomes 125.
     */
    public static long getTelemetryValue(Number number, int scale, int loadShift) {
        long value;
        if (number instanceof Double || number instanceof Float) {
            value = (long)((number.doubleValue()) * scale);
        } else if (number instanceof BigDecimal) {
            value = ((BigDecimal)number).movePointRight(loadShift).longValue();
        } else {
            value = number.longValue() * scale;
        }
        return value;
    }

    /**
     * Uses the MXBean-based provider when java.lang.management.MemoryUsage can be loaded. If the
     * lookup throws anything, it falls back to the base provider, whose own descriptions are only
     * the CPU loads.
     */
    private static TelemetryProvider initDataProvider() {
        try {
            Class.forName("java.lang.management.MemoryUsage");
            return new MXBeanTelemetryProvider();
        }
        catch (Throwable fa) {
            return new TelemetryProvider();
        }
    }

    /**
     * Shared by every Sampler thread; its descriptions define the layout of the first value array
     * passed to doSampling.
     */
    private static final TelemetryProvider additionalTelemetryProvider = initDataProvider();

    /**
     * Current custom lines. Each list also serves as the lock that keeps sampling, error
     * collection and replacement from interleaving.
     */
    private static final List<MBeanTelemetry> mBeanTelemetries = new ArrayList<MBeanTelemetry>();
    private static final List<ScriptTelemetry> scriptTelemetries = new ArrayList<ScriptTelemetry>();

    /**
     * Daemon, so this thread never keeps the JVM alive on its own; it runs at maximum thread
     * priority.
     */
    public Sampler(String threadName) {
        super(threadName);
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
        // Defaults to a 2000 ms start delay only when not in attach mode, on Unix, and with JBoss
        // detected; otherwise the default is 0. The zendeno.sampleDelay system property overrides
        // either default.
        int sampleDelay = Integer.getInteger("zendeno.sampleDelay", !AttachManager.attachMode && JavaVersion.isUnix() && isJBoss() ? 2000 : 0);
        if (sampleDelay > 0) {
            try {
                Thread.sleep(sampleDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Builds the provider's description list before the first collectValues call, which sizes
        // its array from that list.
        if (firstInit) {
            firstInit = false;
            initAllDescriptions();
        }

        // Zeroing the last sample time makes the first load values 0; that sample only records the
        // CPU baselines.
        additionalTelemetryProvider.reset();

        Runtime runtime = Runtime.getRuntime();

        // the loop never ends; Throwable is caught so that the thread keeps sampling
        int sleepCount = 1;
        while (true) {
            try {
                long[] additionalData = additionalTelemetryProvider.collectValues(true);

                long heapUsed = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                int heapPercent = -1;
                long maxMemory = runtime.maxMemory();
                // Example: total 512 MB, free 128 MB and max 1024 MB give (512-128)*100/1024 = 37
                // percent. With no heap limit the percent stays -1.
                if (maxMemory != Long.MAX_VALUE)
                    heapPercent = (int)((heapUsed - freeMemory) * 100 / maxMemory);

                // The native call consumes this sample; a return of -1 skips the probe sampling
                // below.
                long agentTime = doSampling(heapUsed, freeMemory, additionalData, getMBeanData(), getScriptData(), getMBeanErrors());

                // Thresholds see the heap percent and the provider's last process load percent,
                // which is -1 while unknown.
                ThresholdManager.check(heapPercent, additionalTelemetryProvider.getProcessLoadPercent());

                // Probe sampling holds the Java collector's telemetryTimes lock, so it cannot run
                // alongside other code synchronized on that object.
                synchronized (ProbeHandler.getJavaCollector().telemetryTimes) {
                    if (agentTime != -1)
                        ProbeHandler.doSampling(agentTime);
                }
            } catch (Throwable thr) {
                // A failed iteration still waits one second and ticks the registrar, so an error
                // neither changes the cadence nor skips a tick.
                try {
                    Thread.sleep(1000);
                    sleepCount = ServerRegistrar.tick(sleepCount);
                } catch (Throwable thr2) {
                }
                continue;
            }
            try {
                Thread.sleep(1000);
                sleepCount = ServerRegistrar.tick(sleepCount);
            } catch (Throwable thr) {
            }
        }
    }

    /**
     * Detects JBoss from the launch command or from either of two JBoss system properties.
     */
    private static boolean isJBoss() {
        return System.getProperty("sun.java.command", "").toLowerCase().contains("jboss") ||
               System.getProperty("jboss.modules.system.pkgs") != null ||
               System.getProperty("org.jboss.boot.log.file") != null;
    }

    /**
     * Maps an unlimited heap (Long.MAX_VALUE) to -1 for the native descriptions.
     */
    private static long getMaximumHeap() {
        long maximumHeap = Runtime.getRuntime().maxMemory();
        if (maximumHeap == Long.MAX_VALUE)
            maximumHeap = -1;
        return maximumHeap;
    }

    private long[] getMBeanData() {
        return getData(mBeanTelemetries);
    }

    private long[] getScriptData() {
        return getData(scriptTelemetries);
    }

    /**
     * Returns null for an empty list, otherwise one sample per line in list order. Holding the
     * list's lock stops a concurrent replacement from changing the size or order during the loop.
     */
    private static long[] getData(List<? extends Telemetry2> telemetries) {
        synchronized(telemetries) {
            if (telemetries.isEmpty())
                return null;

            long values[] = new long[telemetries.size()];
            for (int i=0; i<values.length; i++) {
                values[i] = telemetries.get(i).sample();
            }
            return values;
        }
    }

    /**
     * Gathers unreported status changes, first from script lines and then from MBean lines. They
     * are packed as three parallel arrays of full names, status counts and report texts, or null
     * is returned when nothing is pending. Each change is handed out once, because collectErrors
     * marks the line reported.
     */
    static Object[] getMBeanErrors() {
        List<TelemetryError> errors = null;
        synchronized(scriptTelemetries) {
            for (int i=0; i<scriptTelemetries.size(); i++) {
                errors = scriptTelemetries.get(i).collectErrors(errors);
            }
        }
        synchronized(mBeanTelemetries) {
            for (int i=0; i<mBeanTelemetries.size(); i++) {
                errors = mBeanTelemetries.get(i).collectErrors(errors);
            }
        }

        if (errors == null || errors.isEmpty())
            return null;

        String names[] = new String[errors.size()];
        int error[] = new int[errors.size()];
        String errorReports[] = new String[errors.size()];
        for (int i=0; i<errors.size(); i++) {
            TelemetryError telemetryError = errors.get(i);
            names[i] = telemetryError.getName();
            error[i] = telemetryError.getStatus().count();
            errorReports[i] = telemetryError.getErrorReport();
        }

        return new Object[] {names, error, errorReports};
    }

    /**
     * Makes every line whose status is not NONE report again on the next getMBeanErrors call.
     */
    static void resetErrorReport() {
        synchronized (scriptTelemetries) {
            for (ScriptTelemetry scriptTelemetry : scriptTelemetries) {
                scriptTelemetry.resetReport();
            }
        }
        synchronized (mBeanTelemetries) {
            for (MBeanTelemetry mBeanTelemetry : mBeanTelemetries) {
                mBeanTelemetry.resetReport();
            }
        }
    }

    /**
     * Copies each descriptor's name, id and value into parallel arrays for the native side, with
     * telemetry type 0. Nothing is registered when the provider has no descriptions.
     */
    private void initAllDescriptions() {
        List<TelemetryDescriptor> descriptions = additionalTelemetryProvider.getDescriptions();
        if (descriptions.size() > 0) {
            String names[] = new String[descriptions.size()];
            int types[] = new int[descriptions.size()];
            long maxValues[] = new long[descriptions.size()];

            for (int i=0; i<descriptions.size(); i++) {
                TelemetryDescriptor descriptor = descriptions.get(i);
                names[i] = descriptor.name;
                types[i] = descriptor.id;
                maxValues[i] = descriptor.value;
            }

            initDescriptions(names, types, maxValues, getMaximumHeap(), 0);
        }
    }

    public static long getAvailablePermGen() {
        return additionalTelemetryProvider.getAvailablePermGen();
    }

    /**
     * Only a customTelemetries child triggers a reload; any Throwable is printed rather than
     * propagated.
     */
    public static void updateConfig(XMLElement config) {
        try {
            XMLElement settings = ConfigKeys.getChildElement(config, "customTelemetries");
            if (settings != null) {
                readCustomTelemetries(settings.getChildren());
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Builds fresh lists and then replaces both current lists, so a configuration without lines
     * clears them. Telemetries without a name are skipped. A scriptLine needs a compiled script
     * class, loaded through the system class loader. An mbeanLine needs a beanName and an
     * attributePath, and is read only when open MBeans are supported. A line that fails is printed
     * and left out without affecting the others.
     */
    private static void readCustomTelemetries(Vector telemetries) throws IOException {
        List<MBeanTelemetry> mbeanTelemetries = new ArrayList<MBeanTelemetry>();
        List<ScriptTelemetry> scriptTelemetries = new ArrayList<ScriptTelemetry>();

        for (int i = 0; i < telemetries.size(); i++) {
            XMLElement telemetry = (XMLElement) telemetries.get(i);

            String telemetryName = telemetry.getStringAttribute("name", "");
            if (telemetryName.length() > 0) {
                Vector vector = telemetry.getChildren();
                for (int j = 0; j < vector.size(); j++) {
                    XMLElement telemetryLine = (XMLElement) vector.get(j);
                    String lineName = telemetryLine.getStringAttribute("name", "");

                    if (telemetryLine.getName().equals("scriptLine")) {
                        String scriptClassName = ConfigKeys.getCompiledClassName(telemetryLine, "script");
                        if (scriptClassName != null && scriptClassName.length() > 0) {
                            try {
                                TelemetryScript script = (TelemetryScript) SessionLoader.loadScript(scriptClassName, ClassLoader.getSystemClassLoader());
                                ScriptTelemetry scriptTelemetry = new ScriptTelemetry(telemetryName, lineName, script);
                                scriptTelemetries.add(scriptTelemetry);
                            } catch (Throwable thrown) {
                                System.err.println("ZendeNo> could not load telemetry script class");
                                thrown.printStackTrace();
                            }
                        }
                    } else if (MBeanInstaller.openMBeanSupported) {
                        if (telemetryLine.getName().equals("mbeanLine")) {
                            String beanName = telemetryLine.getStringAttribute("beanName", "");
                            String attributePath = telemetryLine.getStringAttribute("attributePath", "");
                            if (beanName.length() > 0 && attributePath.length() > 0) {
                                try {
                                    String[] parse = AttributePathParser.splitPath(attributePath);
                                    MBeanTelemetry mBeanTelemetry = new MBeanTelemetry(telemetryName, lineName,
                                            ObjectName.getInstance(beanName), parse);
                                    mbeanTelemetries.add(mBeanTelemetry);
                                } catch (Throwable thrown) {
                                    System.err.println("ZendeNo> could not add mbean telemetry");
                                    thrown.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        updateMbeanTelemetries(mbeanTelemetries);
        updateScriptTelemetries(scriptTelemetries);
    }

    /**
     * Replaces only the MBean lines, using definitions whose object name, attribute path and
     * settings are all non-empty. The object name becomes the telemetry name and the attribute
     * name the line name. The attribute path is parsed as the ObjectName, and the settings are
     * split into the attribute path.
     */
    public static void updateTelemetries(TelemetryDefinitions telemetries) {
        List<MBeanTelemetry> telemetries2 = new ArrayList<MBeanTelemetry>();
        for (TelemetryDefinitions.TelemetryDefinition telemetry : telemetries.getDefinitions()) {
            if (telemetry.getObjectName().length() > 0 && telemetry.getAttributePath().length() > 0 && telemetry.getSettings().length() > 0) {
                try {
                    String[] path = AttributePathParser.splitPath(telemetry.getSettings());
                    MBeanTelemetry telemetry2 = new MBeanTelemetry(telemetry.getObjectName(), telemetry.getAttributeName(),
                            ObjectName.getInstance(telemetry.getAttributePath()), path);
                    telemetries2.add(telemetry2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        updateMbeanTelemetries(telemetries2);
    }

    /**
     * Clearing, adding and native registration happen under one lock, so getData never samples a
     * list whose order differs from the registered descriptions. These lines register with type
     * 11.
     */
    private static void updateMbeanTelemetries(List<MBeanTelemetry> telemetries2) {
        synchronized (mBeanTelemetries) {
            // clear old
            mBeanTelemetries.clear();    
            // set new definitions
            mBeanTelemetries.addAll(telemetries2);
            // register the descriptions natively
            initCustomDescriptions(telemetries2, 11);
        }        
    }

    /**
     * Registers each line under its tab-joined full name, with the given type and -1 as its
     * maximum value.
     */
    private static void initCustomDescriptions(List<? extends Telemetry2> definitions, int telemetryType) {
        String names[] = new String[definitions.size()];
        int types[] = new int[definitions.size()];
        long maxValues[] = new long[definitions.size()];
        for (int i = 0; i < definitions.size(); i++) {
            names[i] = definitions.get(i).getFullName();
            types[i] = telemetryType;
            maxValues[i] = -1;
        }
        initDescriptions(names, types, maxValues, getMaximumHeap(), telemetryType);
    }

    /**
     * Same replacement as for the MBean lines, under the script list's lock and with type 12.
     */
    static void updateScriptTelemetries(List<ScriptTelemetry> scriptTelemetries2) {
        synchronized (scriptTelemetries) {
            // clear old
            scriptTelemetries.clear();
            // set new definitions
            scriptTelemetries.addAll(scriptTelemetries2);
            // register the descriptions natively
            initCustomDescriptions(scriptTelemetries2, 12);
        }
    }

    /**
     * Decodes script telemetry definitions from the bytes and returns null in every case.
     */
    static byte[] setScriptTelemetries(byte data[]) throws IOException {
        ScriptTelemetries scriptTelemetries = new ScriptTelemetries();
        scriptTelemetries.read(new BinaryInputStream(new ByteArrayInputStream(data)), 66);
        return null;
    }

    /**
     * Does nothing when open MBeans are unsupported; otherwise decodes definitions from the bytes
     * and replaces the MBean lines. Returns null either way.
     */
    static byte[] setTelemetries(byte data[]) throws IOException {
        if (!MBeanInstaller.openMBeanSupported)
            return null;

        TelemetryDefinitions telemetries = new TelemetryDefinitions();
        telemetries.read(new BinaryInputStream(new ByteArrayInputStream(data)), 66);
        updateTelemetries(telemetries);
        return null;
    }

    /**
     * Describes one built-in value: its name, the type id passed natively, and its maximum value,
     * which is -1 for both load entries.
     */
    public static class TelemetryDescriptor {
        String name;
        int id;
        long value;

        public TelemetryDescriptor(String name, int id, long value) {
            this.name = name;
            this.id = id;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public long getValue() {
            return value;
        }
    }

}
