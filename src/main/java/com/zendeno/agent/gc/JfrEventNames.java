/*
 * Names of the JDK Flight Recorder events the GC backend subscribes to, grouped into single GC
 * events, flag events and GC configuration events. It also has helpers that build field-key
 * prefixes and classify the 'when' value of summary events.
 */
package com.zendeno.agent.gc;

public class JfrEventNames {

  private static final String jdkPrefix = "jdk.";

  public static final String GARBAGE_COLLECTION = "jdk.GarbageCollection";
  public static final String METASPACE_SUMMARY = "jdk.MetaspaceSummary";
  public static final String GC_HEAP_SUMMARY = "jdk.GCHeapSummary";

  public static final String GC_PHASE_PAUSE_LEVEL1 = "jdk.GCPhasePauseLevel1";
  public static final String GC_PHASE_PAUSE_LEVEL2 = "jdk.GCPhasePauseLevel2";
  public static final String GC_PHASE_PAUSE_LEVEL3 = "jdk.GCPhasePauseLevel3";
  public static final String GC_PHASE_PAUSE_LEVEL4 = "jdk.GCPhasePauseLevel4";
  public static final String GC_REFERENCE_STATISTICS = "jdk.GCReferenceStatistics";
  public static final String GC_PHASE_PAUSE = "jdk.GCPhasePause";

  public static final String OLD_GARBAGE_COLLECTION = "jdk.OldGarbageCollection";
  public static final String YOUNG_GARBAGE_COLLECTION = "jdk.YoungGarbageCollection";

  /**
   * Builds keys such as jdk.GCConfiguration/ followed by a field name in the backend's extra
   * values map.
   */
  public static String withSlash(String eventName) {
    return eventName + "/";
  }

  /**
   * Each of these events carries name, value and origin fields, which FlagValueCache stores under
   * the flag name.
   */
  public static final String[] FLAG_EVENTS = {"jdk.BooleanFlag", "jdk.DoubleFlag", "jdk.IntFlag", "jdk.LongFlag",
      "jdk.StringFlag", "jdk.UnsignedIntFlag", "jdk.UnsignedLongFlag"};

  public static final String[] GC_CONFIGURATION_EVENTS = {"jdk.GCHeapConfiguration", "jdk.GCConfiguration",
      "jdk.YoungGenerationConfiguration", "jdk.GCSurvivorConfiguration", "jdk.GCTLABConfiguration"};

  /**
   * Checks whether <code>when</code> denotes a phase before GC.
   *
   * @param when The 'when' value of a GC event.
   * @return <code>true</code> if <code>when</code> denotes a phase before GC, otherwise <code>false</code>
   */
  public static boolean isBeforePhase(String when) {
    // Handles null; any value starting with Before, matched case-sensitively, counts as before GC.
    return when != null && when.startsWith("Before");
  }

}
