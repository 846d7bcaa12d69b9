/*
 * Keeps static lists of CPU and heap threshold triggers and feeds each usage sample to every
 * trigger of the matching kind. Triggers are created from cpuThreshold or heapThreshold elements
 * and registered at once, and clearTriggers empties both lists. A usage of -1 means the value
 * could not be measured. That kind is then skipped, and a warning is printed the first time, but
 * only if triggers of that kind exist. The list operations share one class lock, so registration
 * and checking never overlap.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThresholdManager {
    private static List<ThresholdTrigger> cpuTriggers = new ArrayList<ThresholdTrigger>();
    private static List<ThresholdTrigger> heapTriggers = new ArrayList<ThresholdTrigger>();
    private static boolean cpuNotAvailableWarning = false;
    private static boolean heapNotAvailableWarning = false;

    public static synchronized void clearTriggers() {
        cpuTriggers.clear();
        heapTriggers.clear();
    }

    public static synchronized ThresholdTrigger addTrigger(ThresholdTrigger thresholdTrigger, boolean isCPU) {
        if (isCPU) {
            cpuTriggers.add(thresholdTrigger);
        } else {
            heapTriggers.add(thresholdTrigger);
        }
        return thresholdTrigger;
    }

    /**
     * Any other element name returns null and registers nothing.
     */
    public static ThresholdTrigger createTrigger(XMLElement triggerEl) throws IOException {
        String elementName = triggerEl.getName();
        ThresholdTrigger trigger = null;
        if (elementName.equals("cpuThreshold")) {
            trigger = addTrigger(new ThresholdTrigger(triggerEl), true);
        } else if (elementName.equals("heapThreshold")) {
            trigger = addTrigger(new ThresholdTrigger(triggerEl), false);
        }
        return trigger;
    }

    public static synchronized void check(int heapUsage, int cpuUsage) {
        // The time is read once, so every trigger in one pass measures durations against the same
        // instant.
        long now = System.currentTimeMillis();
        if (cpuUsage == -1) {
            // The warning flags are never reset, not even by clearTriggers, so each warning
            // appears at most once per JVM.
            if (!cpuNotAvailableWarning && cpuTriggers.size() > 0) {
                cpuNotAvailableWarning = true;
                System.err.println("ZendeNo> *******************************************************************");
                System.err.println("ZendeNo> WARNING: CPU threshold triggers are not available.");
                if (JavaVersion.JAVA_MAJOR_VERSION >= 9) {
                    System.err.println("ZendeNo> JDK module java.management might not be present.");
                }
                System.err.println("ZendeNo> *******************************************************************");
            }
        } else {
            for (ThresholdTrigger trigger : cpuTriggers) {
                // Each trigger starts its actions on a thread of its own, so holding the lock here
                // does not wait for them.
                trigger.check(cpuUsage, now);
            }
        }

        if (heapUsage == -1) {
            if (!heapNotAvailableWarning && heapTriggers.size() > 0) {
                heapNotAvailableWarning = true;
                System.err.println("ZendeNo> *******************************************************************");
                System.err.println("ZendeNo> WARNING: Heap threshold triggers are not available.");
                System.err.println("ZendeNo> *******************************************************************");
            }
        } else {
            for (ThresholdTrigger trigger : heapTriggers) {
                trigger.check(heapUsage, now);
            }
        }
    }
}
