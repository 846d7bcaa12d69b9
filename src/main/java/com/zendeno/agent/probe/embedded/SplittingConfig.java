/*
 * Probe configuration with one extra boolean, splitting, which defaults to true; PayloadProbe
 * copies it into its static flag when this type is applied.
 */
package com.zendeno.agent.probe.embedded;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class SplittingConfig extends ProbeConfiguration {
    private static final String SPLITTING_KEY = "splitting";

    private static final boolean DEFAULT_SPLITTING = true;

    private boolean splitting = DEFAULT_SPLITTING;

    public boolean getSplitting() {
        return splitting;
    }

    public void setSplitting(boolean splitting) {
        this.splitting = splitting;
    }

    @Override
    public void loadFrom(XMLElement element) throws IOException {
        super.loadFrom(element);

        // The current value is the fallback, so a missing attribute keeps the prior setting.
        splitting = element.getBooleanAttribute(SPLITTING_KEY, splitting);
    }

    @Override
    public void readFrom(Object bean) {
        splitting = getBooleanAttribute(bean, SPLITTING_KEY, splitting);
    }

    @Override
    public void writeTo(Object bean) {
        setBooleanAttribute(bean, SPLITTING_KEY, splitting, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SplittingConfig that = (SplittingConfig) o;

        if (splitting != that.splitting) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Gives 1 or 0, consistent with equals comparing only the flag.
        return (splitting ? 1 : 0);
    }

}
