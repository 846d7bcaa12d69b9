/*
 * Holds the per-method state of complexity measurement: which script computes the value, and a map
 * from each computed value to a running count and total of call times. enter runs the script and
 * returns that value, and record adds one elapsed time under it. collect turns the map into data
 * points and empties it, grouping values into buckets when there are too many. record and collect
 * synchronise on the sample map, because many threads record while collect may run.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.util.collections.primitive.LongEntryIterator;
import com.zendeno.agent.util.collections.primitive.LongIterator;
import com.zendeno.agent.util.collections.primitive.LongMap;
import com.zendeno.agent.util.collections.primitive.LongMapImpl;

import java.util.ArrayList;
import java.util.List;

class ComplexityConfiguration {
    /**
     * These limits are read from system properties once, when the class is initialised.
     */
    private static final boolean debugComplexity = Boolean.getBoolean("zendeno.debugComplexity");
    /**
     * maxRecording caps the distinct values kept, maxDataPoints decides when collect switches to
     * buckets, and bucketCount is the target number of buckets.
     */
    private static final int maxRecording = Integer.getInteger("zendeno.maxComplexityRecording", 100000);
    private static final int maxDataPoints = Integer.getInteger("zendeno.maxComplexityDataPoints", 750);
    private static final int bucketCount = Integer.getInteger("zendeno.complexityBuckets", 500);

    private final String scriptName;
    /**
     * Holds the slot sequence passed in by ComplexityTracker, which goes to the script lookup
     * together with the name.
     */
    private final int scriptId;
    private final String className;
    private final String methodName;
    private final String signature;
    private final LongMap<Sample> samples = new LongMapImpl<Sample>();

    public ComplexityConfiguration(String scriptName, int scriptId, String className, String methodName, String sig) {
        this.scriptName = scriptName;
        this.scriptId = scriptId;
        this.className = className;
        this.methodName = methodName;
        this.signature = sig;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public long enter(Class<?> activeClass, ComplexityTracker.ScriptLookup scriptLookup, Object designator,
            Object[] args) {
        // A missing script or an exception inside it returns -1, which the caller treats as not
        // timed; the exception is printed only when zendeno.debugComplexity is set.
        ComplexityScript script = scriptLookup.resolve(scriptName, scriptId);
        if (script != null) {
            try {
                return script.enter(GlobalScriptContext.getInstance(), activeClass, designator, args);
            } catch (Throwable e) {
                if (debugComplexity) {
                    e.printStackTrace();
                }
            }
        }
        return -1L;
    }

    /**
     * Same as the array overload, but the instance and up to four arguments are passed separately.
     */
    public long enter(Class<?> activeClass, ComplexityTracker.ScriptLookup scriptLookup, Object designator,
            Object inst,
            Object arg0, Object arg1, Object arg2, Object arg3) {
        ComplexityScript script = scriptLookup.resolve(scriptName, scriptId);
        if (script != null) {
            try {
                return script.enter(GlobalScriptContext.getInstance(), activeClass, designator, inst, arg0, arg1, arg2, arg3);
            } catch (Throwable e) {
                if (debugComplexity) {
                    e.printStackTrace();
                }
            }
        }
        return -1L;
    }

    public void record(long startValue, long time) {
        synchronized (samples) {
            Sample s = samples.get(startValue);
            if (s != null) {
                s.add(time);
            } else if (samples.size() <= maxRecording) {
                samples.put(startValue, new Sample(time));
            }
        }
    }

    @Override
    public String toString() {
        return "ComplexityConfiguration{" +
                "scriptName='" + scriptName + '\'' +
                '}';
    }

    public ComplexityMethodData collect() {
        long bucketSize = 1;
        List<ComplexityDataPoint> dataPoints = new ArrayList<ComplexityDataPoint>();
        try {
            synchronized (samples) {
                // With few distinct values each becomes its own point and bucketSize stays 1; the
                // order is the map's iteration order.
                if (samples.size() <= maxDataPoints) {
                    LongEntryIterator it = samples.entryIterator();
                    while (it.hasNext()) {
                        it.advance();
                        dataPoints.add(new ComplexityDataPoint(it.key(), (Sample) it.value()));
                    }
                } else {
                    long min = Long.MAX_VALUE;
                    long max = Long.MIN_VALUE;

                    LongIterator it = samples.keys().longIterator();
                    while (it.hasNext()) {
                        long key = it.next();
                        min = Math.min(min, key);
                        max = Math.max(max, key);
                    }

                    long range = max - min;
                    // Example: values from 0 to 10000 with 500 buckets give range 10000,
                    // bucketSize round(20.0) = 20 and an array of 501 slots; value 37 falls in
                    // bucket 1, labelled 20, and 10000 in bucket 500.
                    bucketSize = Math.round((double) range / bucketCount);
                    // Example: a range of 600 gives round(1.2) = 1, which is raised to 2, so the
                    // array has 301 slots.
                    if (bucketSize < 2) {
                        bucketSize = 2;
                    }
                    ComplexityDataPoint[] bucketData = new ComplexityDataPoint[(int) (range / bucketSize + 1)];

                    LongEntryIterator entries = samples.entryIterator();
                    while (entries.hasNext()) {
                        entries.advance();
                        int bucket = (int) ((entries.key() - min) / bucketSize);
                        if (bucketData[bucket] == null) {
                            // Each bucket is labelled with its lower bound, min + bucket *
                            // bucketSize.
                            bucketData[bucket] = new ComplexityDataPoint(min + bucket * bucketSize);
                        }
                        bucketData[bucket].add((Sample) entries.value());
                    }

                    // Walking the array by index emits bucketed points in ascending value order
                    // and skips empty buckets.
                    for (ComplexityDataPoint item : bucketData) {
                        if (item != null) {
                            dataPoints.add(item);
                        }
                    }
                }
                // Clearing inside the lock means times recorded after collect go into an empty
                // map.
                samples.clear();
            }
        } catch (Throwable t) {
            // On failure the points gathered so far are still returned, and the samples may not
            // have been cleared.
            t.printStackTrace();
        }
        return new ComplexityMethodData(className, methodName, signature, bucketSize, dataPoints);
    }

    /**
     * Count and total nanosecond time for one value; it is created with the first call's time, so
     * count starts at 1.
     */
    public static class Sample {
        int count = 1;
        long total;

        public Sample(long time) {
            total = time;
        }

        public void add(long time) {
            ++count;
            total += time;
        }
    }
}
