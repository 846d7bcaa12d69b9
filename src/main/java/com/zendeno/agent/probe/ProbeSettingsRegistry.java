/*
 * Stores per-probe capture options and tracking entries in one shared INSTANCE, and every method
 * is synchronized on it. The name "builtin.AllCustom" is special in both parts. Its options become
 * the default for probes without options of their own, and its entries are appended to every
 * probe's entry list.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeSettingsRegistry
{
  public static final ProbeSettingsRegistry INSTANCE = new ProbeSettingsRegistry();

  private ProbeOptions defaultOptions = new ProbeOptions(false, false);
  private final List<TrackingEntry> globalEntries = new ArrayList<TrackingEntry>();
  private final Map<String, ProbeOptions> optionsByName = new HashMap<String, ProbeOptions>();
  private final Map<String, List<TrackingEntry>> entriesByName = new HashMap<String, List<TrackingEntry>>();

  public synchronized ProbeOptions getOptions(String probeName) {
    ProbeOptions options = optionsByName.get(probeName);
    return options != null ? options : defaultOptions;
  }

  public synchronized void clearOptions() {
    optionsByName.clear();
  }

  /**
   * Example: setOptions("builtin.AllCustom", true, false, true) sets the default to capture
   * arguments only and drops all per-name options, so every probe falls back to that default.
   */
  public synchronized void setOptions(String probeName, boolean captureArgs, boolean captureResult, boolean overrideDontCaptureInProbesInterceptor) {
    if (probeName.equals("builtin.AllCustom")) {
      defaultOptions = new ProbeOptions(captureArgs, captureResult);
      if (overrideDontCaptureInProbesInterceptor) {
        optionsByName.clear();
      }
    } else {
      optionsByName.put(probeName, new ProbeOptions(captureArgs, captureResult));
    }
  }

  /**
   * Restores the state of a new instance: no entries, no per-name options and a default that
   * captures nothing.
   */
  public synchronized void reset() {
    defaultOptions = new ProbeOptions(false, false);
    globalEntries.clear();
    optionsByName.clear();
    entriesByName.clear();
  }

  public synchronized void addEntry(String probeName, TrackingInfo trackingInfo, boolean entryOnly, boolean exitOnly) {
    List<TrackingEntry> target;
    if (probeName.equals("builtin.AllCustom")) {
      target = globalEntries;
    } else {
      target = entriesByName.get(probeName);
      if (target == null) {
        target = new ArrayList<TrackingEntry>();
        entriesByName.put(probeName, target);
      }
    }
    target.add(new TrackingEntry(trackingInfo, entryOnly, exitOnly));
  }

  /**
   * Named entries come first, then the global ones. The result is either a new list or an
   * immutable empty list when neither kind exists, so callers never hold the registry's own lists.
   */
  public synchronized List<TrackingEntry> getEntries(String probeName) {
    List<TrackingEntry> entries = entriesByName.get(probeName);
    if (globalEntries.isEmpty() && (entries == null)) {
      return Collections.emptyList();
    }
    List<TrackingEntry> combined = new ArrayList<TrackingEntry>();
    if (entries != null) {
      combined.addAll(entries);
    }
    combined.addAll(globalEntries);
    return combined;
  }

  public static class ProbeOptions
  {
    public final boolean captureArgs;
    public final boolean captureResult;

    private ProbeOptions(boolean captureArgs, boolean captureResult) {
      this.captureArgs = captureArgs;
      this.captureResult = captureResult;
    }
  }

  public static class TrackingEntry
  {
    public final TrackingInfo info;
    public final boolean entryOnly;
    public final boolean exitOnly;

    TrackingEntry(TrackingInfo info, boolean entryOnly, boolean exitOnly) {
      this.info = info;
      this.entryOnly = entryOnly;
      this.exitOnly = exitOnly;
    }
  }
}
