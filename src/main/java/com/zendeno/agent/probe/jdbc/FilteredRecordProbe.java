/*
 * Holds one boolean option, recordFiltered, defaulting to false, and moves it between XML, agent
 * configuration objects and this instance. Each load or read passes the current value as the
 * fallback, so a missing attribute keeps what was set before. Equality and hash depend only on
 * this flag.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class FilteredRecordProbe extends ProbeConfiguration {
    private static final String RECORD_FILTERED_KEY = "recordFiltered";
    private static final boolean DEFAULT_RECORD_FILTERED = false;

    private boolean recordFiltered = DEFAULT_RECORD_FILTERED;

    public boolean getRecordFiltered() {
        return recordFiltered;
    }

    public void setRecordFiltered(boolean recordFiltered) {
        this.recordFiltered = recordFiltered;
    }

    @Override
    public void loadFrom(XMLElement element) throws IOException {
        super.loadFrom(element);
        recordFiltered = element.getBooleanAttribute(RECORD_FILTERED_KEY, recordFiltered);
    }

    @Override
    public void readFrom(Object agentConfiguration) {
        recordFiltered = getBooleanAttribute(agentConfiguration, RECORD_FILTERED_KEY, recordFiltered);
    }

    @Override
    public void writeTo(Object agentConfiguration) {
        setBooleanAttribute(agentConfiguration, RECORD_FILTERED_KEY, recordFiltered, DEFAULT_RECORD_FILTERED);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilteredRecordProbe that = (FilteredRecordProbe) o;

        if (recordFiltered != that.recordFiltered) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal flags give equal hashes, 1 for true and 0 for false.
        return (recordFiltered ? 1 : 0);
    }
}
