/*
 * Selects, from a map of VM flag values, the flags that belong to the garbage collectors switched
 * on. A fixed static table pairs each collector's enabling flag with extra flag names and an
 * optional regex. filterEnabledFlags checks each enabling flag and, when it holds Boolean.TRUE,
 * copies every input entry that the rule accepts.
 */
package com.zendeno.agent.gc;

import com.zendeno.agent.gc.data.NamedValue;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class GcFlagFilter {

   /**
    * Results from several enabled rules go into one map, and a flag accepted by two rules is
    * simply put again with the same value.
    */
   private static final GcFlagRule[] rules;

   static {
      rules = new GcFlagRule[] {
              new GcFlagRule("UseEpsilonGC", "^Epsilon.+"),
              new GcFlagRule("UseG1GC", "^G1.+", "InitiatingHeapOccupancyPercent", "ClassUnloading", "ClassUnloadingWithConcurrentMark", "UseStringDeduplication", "ParallelRefProcEnabled", "MaxGCPauseMillis", "GCPauseIntervalMillis", "UseLargePages", "UseTransparentHugePages", "UseNUMA", "AlwaysPreTouch"),
              new GcFlagRule("UseZGC", "^Z[A-Z].+", "ClassUnloading", "ClassUnloadingWithConcurrentMark", "SoftMaxHeapSize", "UseLargePages", "UseTransparentHugePages", "UseNUMA", "UseStringDeduplication", "SoftRefLRUPolicyMSPerMB", "AlwaysPreTouch"),
              new GcFlagRule("UseShenandoahGC", "^Shenandoah[A-Z].+", "ClassUnloading", "ClassUnloadingWithConcurrentMark", "SoftMaxHeapSize", "UseStringDeduplication", "UseLargePages", "UseTransparentHugePages", "UseNUMA", "SoftRefLRUPolicyMSPerMB", "AlwaysPreTouch"),
              new GcFlagRule("UseSerialGC", null),
              new GcFlagRule("UseParallelGC", "^CMS[A-Z].+", "HeapMaximumCompactionInterval", "HeapFirstMaximumCompactionCount", "UseMaximumCompactionOnSystemGC", "ParallelOldDeadWoodLimiterMean", "ParallelOldDeadWoodLimiterStdDev", "GCWorkerDelayMillis", "PSChunkLargeArrays", "HeapMaximumCompactionInterval", "UseNUMA", "AlwaysPreTouch"),
              new GcFlagRule("UseConcMarkSweepGC", "^(CMS|FLS|ParGC)[A-Z_].+", "UseCMSInitiatingOccupancyOnly", "BindCMSThreadToCPU", "CPUForCMSThread", "ParallelRefProcEnabled", "ScavengeBeforeFullGC", "AlwaysPreTouch")
      };
   }

   public static Map<String, NamedValue> filterEnabledFlags(Map<String, NamedValue> flags) {
      Map<String, NamedValue> result = new HashMap<>();
      for (GcFlagRule flag : rules) {
         NamedValue value = flags.get(flag.flagName);
         // Only a value equal to Boolean.TRUE enables a rule; a missing flag, false, or a
         // non-Boolean such as the string "true" skips it.
         if (value != null && Boolean.TRUE.equals(value.getValue())) {
            // Example: with UseG1GC=true, G1HeapRegionSize and MaxHeapSize in the input, the
            // result keeps UseG1GC (its own name is always in the set) and G1HeapRegionSize
            // (regex) but drops MaxHeapSize.
            for (Map.Entry<String, NamedValue> stringNamedValueEntry : flags.entrySet()) {
               if (flag.matches(stringNamedValueEntry.getKey())) {
                  result.put(stringNamedValueEntry.getKey(), stringNamedValueEntry.getValue());
               }
            }
         }
      }
      return result;
   }

   /**
    * Accepts a flag name if it is in the explicit name set, which always includes the enabling
    * flag, or if the whole name matches the regex; a null regex, as for UseSerialGC, limits it to
    * the names alone.
    */
   static class GcFlagRule {

      final String flagName;
      private final Set<String> names;
      private final Pattern pattern;

      public GcFlagRule(String flagName, String pattern, String... names) {
         this.flagName = flagName;
         this.pattern = pattern == null ? null : Pattern.compile(pattern);
         this.names = new HashSet<>(Arrays.asList(names));
         this.names.add(flagName);
      }

      public boolean matches(String flag) {
         if (names.contains(flag)) {
            return true;
         }
         // matches() must cover the entire name, so "^Z[A-Z].+" accepts "ZUncommit" but not a bare
         // "Z".
         return pattern != null && pattern.matcher(flag).matches();
      }
   }
}
