/*
 * Holds the on/off switches for the JPA probe: one per supported persistence provider (Hibernate 3
 * and 4, EclipseLink 2.3, OpenJPA 2.1) and one for criteria normalization. Every switch starts at
 * its DEFAULT_ constant and can be overwritten from an XML element through loadFrom or from an
 * opaque configuration object through readFrom. writeTo copies the switches back out. equals and
 * hashCode let two configurations be compared by these five flags alone. JpaProbe.setConfiguration
 * reads isNormalizeCriteria from this class when the matching system property is not set.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JpaConfiguration extends ProbeConfiguration {

    /**
     * All five defaults are true, so a configuration that is never loaded enables every provider
     * and criteria normalization.
     */
    public static final boolean DEFAULT_HIBERNATE3 = true;
    public static final boolean DEFAULT_HIBERNATE4 = true;
    public static final boolean DEFAULT_ECLIPSELINK23 = true;
    public static final boolean DEFAULT_OPENJPA21 = true;
    public static final boolean DEFAULT_NORMALIZE_CRITERIA = true;

    /**
     * These attribute names are shared by loadFrom, readFrom and writeTo, so a value written by
     * writeTo is read back under the same key.
     */
    private static final String HIBERNATE3_ATTRIBUTE = "hibernate3";
    private static final String HIBERNATE4_ATTRIBUTE = "hibernate4";
    private static final String ECLIPSELINK23_ATTRIBUTE = "eclipseLink23";
    private static final String OPENJPA21_ATTRIBUTE = "openJpa21";
    private static final String NORMALIZE_CRITERIA_ATTRIBUTE = "normalizeCriteria";

    private boolean hibernate3Enabled = DEFAULT_HIBERNATE3;
    private boolean hibernate4Enabled = DEFAULT_HIBERNATE4;
    private boolean eclipseLink23Enabled = DEFAULT_ECLIPSELINK23;
    private boolean openJpa21Enabled = DEFAULT_OPENJPA21;
    private boolean normalizeCriteria = DEFAULT_NORMALIZE_CRITERIA;

    public boolean isOpenJpa21Enabled() {
        return openJpa21Enabled;
    }

    public void setOpenJpa21Enabled(boolean openJpa21Enabled) {
        this.openJpa21Enabled = openJpa21Enabled;
    }

    public boolean isHibernate3Enabled() {
        return hibernate3Enabled;
    }

    public void setHibernate3Enabled(boolean hibernate3Enabled) {
        this.hibernate3Enabled = hibernate3Enabled;
    }

    public boolean isHibernate4Enabled() {
        return hibernate4Enabled;
    }

    public void setHibernate4Enabled(boolean hibernate4Enabled) {
        this.hibernate4Enabled = hibernate4Enabled;
    }

    public boolean isEclipseLink23Enabled() {
        return eclipseLink23Enabled;
    }

    public void setEclipseLink23Enabled(boolean eclipseLink23Enabled) {
        this.eclipseLink23Enabled = eclipseLink23Enabled;
    }

    public boolean isNormalizeCriteria() {
        return normalizeCriteria;
    }

    public void setNormalizeCriteria(boolean normalizeCriteria) {
        this.normalizeCriteria = normalizeCriteria;
    }

    @Override
    public void loadFrom(XMLElement xml) throws IOException {
        super.loadFrom(xml);
        hibernate3Enabled = xml.getBooleanAttribute(HIBERNATE3_ATTRIBUTE, hibernate3Enabled);
        hibernate4Enabled = xml.getBooleanAttribute(HIBERNATE4_ATTRIBUTE, hibernate4Enabled);
        eclipseLink23Enabled = xml.getBooleanAttribute(ECLIPSELINK23_ATTRIBUTE, eclipseLink23Enabled);
        openJpa21Enabled = xml.getBooleanAttribute(OPENJPA21_ATTRIBUTE, openJpa21Enabled);
        normalizeCriteria = xml.getBooleanAttribute(NORMALIZE_CRITERIA_ATTRIBUTE, normalizeCriteria);
    }

    @Override
    public void readFrom(Object probeConfiguration) {
        hibernate3Enabled = getBooleanAttribute(probeConfiguration, HIBERNATE3_ATTRIBUTE, hibernate3Enabled);
        hibernate4Enabled = getBooleanAttribute(probeConfiguration, HIBERNATE4_ATTRIBUTE, hibernate4Enabled);
        eclipseLink23Enabled = getBooleanAttribute(probeConfiguration, ECLIPSELINK23_ATTRIBUTE, eclipseLink23Enabled);
        openJpa21Enabled = getBooleanAttribute(probeConfiguration, OPENJPA21_ATTRIBUTE, openJpa21Enabled);
        normalizeCriteria = getBooleanAttribute(probeConfiguration, NORMALIZE_CRITERIA_ATTRIBUTE, normalizeCriteria);
    }

    @Override
    public void writeTo(Object probeConfiguration) {
        setBooleanAttribute(probeConfiguration, HIBERNATE3_ATTRIBUTE, hibernate3Enabled, DEFAULT_HIBERNATE3);
        setBooleanAttribute(probeConfiguration, HIBERNATE4_ATTRIBUTE, hibernate4Enabled, DEFAULT_HIBERNATE4);
        setBooleanAttribute(probeConfiguration, ECLIPSELINK23_ATTRIBUTE, eclipseLink23Enabled, DEFAULT_ECLIPSELINK23);
        setBooleanAttribute(probeConfiguration, OPENJPA21_ATTRIBUTE, openJpa21Enabled, DEFAULT_OPENJPA21);
        setBooleanAttribute(probeConfiguration, NORMALIZE_CRITERIA_ATTRIBUTE, normalizeCriteria, DEFAULT_NORMALIZE_CRITERIA);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JpaConfiguration that = (JpaConfiguration) o;

        if (eclipseLink23Enabled != that.eclipseLink23Enabled) return false;
        if (hibernate3Enabled != that.hibernate3Enabled) return false;
        if (hibernate4Enabled != that.hibernate4Enabled) return false;
        if (openJpa21Enabled != that.openJpa21Enabled) return false;
        if (normalizeCriteria != that.normalizeCriteria) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (hibernate3Enabled ? 1 : 0);
        result = 31 * result + (hibernate4Enabled ? 1 : 0);
        result = 31 * result + (eclipseLink23Enabled ? 1 : 0);
        result = 31 * result + (openJpa21Enabled ? 1 : 0);
        result = 31 * result + (normalizeCriteria ? 1 : 0);
        return result;
    }
}
