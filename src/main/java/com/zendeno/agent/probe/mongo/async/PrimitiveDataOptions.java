/*
 * Holds the keepPrimitiveData flag and moves it in and out of an XML element and an opaque object
 * through the inherited attribute helpers. loadFrom lets the superclass load its own state first
 * and only then reads the flag. readFrom and writeTo touch only this flag and never call the
 * superclass. Every read passes the current value as the fallback.
 */
package com.zendeno.agent.probe.mongo.async;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class PrimitiveDataOptions extends ProbeConfiguration {
    /**
     * Passed to setBooleanAttribute as the default, and it matches the field's initial value of
     * false.
     */
    private static final boolean DEFAULT_KEEP_PRIMITIVE_DATA = false;
    private static final String KEEP_PRIMITIVE_DATA_KEY = "keepPrimitiveData";

    private boolean keepPrimitiveData = false;

    public boolean isKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    public void setKeepPrimitiveData(boolean value) {
        keepPrimitiveData = value;
    }

    @Override
    public void loadFrom(XMLElement element) throws IOException {
        super.loadFrom(element);

        keepPrimitiveData = element.getBooleanAttribute("keepPrimitiveData", keepPrimitiveData);
    }

    @Override
    public void readFrom(Object obj) {
        keepPrimitiveData = getBooleanAttribute(obj, "keepPrimitiveData", keepPrimitiveData);
    }

    @Override
    public void writeTo(Object obj) {
        setBooleanAttribute(obj, "keepPrimitiveData", keepPrimitiveData, DEFAULT_KEEP_PRIMITIVE_DATA);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        } else {
            // Only keepPrimitiveData is compared, so two instances that differ only in inherited
            // state are still equal.
            PrimitiveDataOptions options = (PrimitiveDataOptions) other;return keepPrimitiveData == options.keepPrimitiveData;
        }

    }

    @Override
    public int hashCode() {
        // Returns 1 for true and 0 for false, which stays consistent with equals because that flag
        // is the only state compared.
        return keepPrimitiveData ? 1 : 0;
    }
}
