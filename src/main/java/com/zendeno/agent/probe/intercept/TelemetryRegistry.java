/*
 * Collects telemetry entries into groups keyed by their Telemetry value and writes them into
 * MetaDataImpl. applyTo picks one format per group and derives two scales: the scale shown in the
 * metadata, and the scale each entry applies to its values. It records every entry as a custom
 * telemetry line and returns the entries in group order.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelemetryRegistry {
    private static final int DEFAULT_SCALE = 2;

    /**
     * LinkedHashMap keeps the groups in first-registration order, which is the order in which
     * applyTo emits them.
     */
    private final Map<String, List<TelemetryEntry>> telemetryGroups = new LinkedHashMap<String, List<TelemetryEntry>>();

    public void register(TelemetryEntry telemetryEntry) {
        Telemetry telemetry = telemetryEntry.getTelemetry();
        List<TelemetryEntry> group = telemetryGroups.get(telemetry.value());
        if(group == null) {
            group = new ArrayList<TelemetryEntry>();
            telemetryGroups.put(telemetry.value(), group);
        }
        group.add(telemetryEntry);
    }

    public Collection<TelemetryEntry> applyTo(MetaDataImpl metaData) {
        List<TelemetryEntry> recordedTelemetries = new ArrayList<TelemetryEntry>();
        for(List<TelemetryEntry> telemetryEntries : telemetryGroups.values()) {
            TelemetryFormat groupTelemetryFormat = null;
            String groupTelemetryAlias = null;
            boolean groupIsFloating = false;
            
            for(TelemetryEntry telemetryEntry : telemetryEntries) {
                Telemetry telemetry = telemetryEntry.getTelemetry();

                TelemetryFormat currentFormat = telemetry.format();
                // The first entry sets the format and any later non-plain entry replaces it, so a
                // group uses its last non-plain format, or the first entry's format if all entries
                // are plain.
                if(groupTelemetryFormat == null || !telemetryEntry.hasPlainFormat()) {
                    groupTelemetryFormat = currentFormat;
                }
                // A single floating entry makes the whole group floating.
                if(!groupIsFloating) {
                    groupIsFloating = telemetryEntry.isFloating();
                }
                groupTelemetryAlias = telemetry.value();
            }

            // adjustedScale goes into the metadata, and realGroupScale is applied to each entry's
            // values.
            int adjustedScale = 0;
            int realGroupScale = 0;
            if(groupTelemetryFormat != null) {
                metaData.startTelemetryGroup(groupTelemetryAlias, groupTelemetryFormat.stacked(), false);
                if(groupIsFloating) {
                    // Example: a floating PERCENT group with scale -1 gets adjustedScale 2 and
                    // realGroupScale 3, so its entries multiply by 1000.
                    if(groupTelemetryFormat.scale() < 0 && groupTelemetryFormat.value() == TelemetryUnit.PERCENT) {
                        adjustedScale = 2;
                        realGroupScale = 2 - groupTelemetryFormat.scale();
                    }
                    else {
                        // Example: a floating group with scale 1 gets adjustedScale 3 and
                        // realGroupScale 2, so its entries multiply by 100.
                        adjustedScale = DEFAULT_SCALE + groupTelemetryFormat.scale();
                        realGroupScale = DEFAULT_SCALE;
                    }
                }
                else {
                    // Integer groups keep their declared scale in the metadata, while their
                    // entries use scale 0 and multiplier 1.
                    adjustedScale = groupTelemetryFormat.scale();
                }
                
            }
            for(TelemetryEntry telemetryEntry : telemetryEntries) {
                telemetryEntry.setScale(realGroupScale);
                Telemetry telemetry = telemetryEntry.getTelemetry();
                // This holds whenever the group has an entry, since the first entry always sets
                // the format.
                assert groupTelemetryFormat != null;
                // The line label falls back to the group key when the annotation's line is empty.
                metaData.addCustomTelemetry(telemetry.line().length() == 0 ? telemetry.value() : telemetry.line(),
                        toUnit(groupTelemetryFormat.value()), adjustedScale, "", false);
                recordedTelemetries.add(telemetryEntry);
            }
        }
        
        // The telemetry flag is set only when getTelemetryCount is above zero.
        metaData.telemetry(metaData.getTelemetryCount() > 0);
        
        return recordedTelemetries;
    }

    /**
     * Any unit not listed falls through to PLAIN.
     */
    private static Unit toUnit(TelemetryUnit value) {
        switch (value) {
            case BYTES:
                return Unit.BYTES;
            case MICROSECONDS:
                return Unit.MICROSECONDS;
            case MILLISECONDS:
                return Unit.MILLISECONDS;
            case PER_SECOND:
                return Unit.PER_SECOND;
            case PERCENT:
                return Unit.PERCENT;
            case PLAIN:
            default:
                return Unit.PLAIN;
        }
    }
}
