/*
 * Holds the RMI probe's four options: split, split type, record client and record server, each
 * starting from its default. They are read from XML either through loadFrom, which also runs the
 * base loader, or through readFrom, which uses the base class's attribute helpers. writeTo passes
 * each default alongside its value. equals and hashCode cover all four options.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiProbeSettings extends ProbeConfiguration {

    private static final String SPLIT_ATTR = "split";
    private static final String SPLIT_TYPE_ATTR = "splitType";
    private static final String RECORD_CLIENT_ATTR = "recordClient";
    private static final String RECORD_SERVER_ATTR = "recordServer";

    public static final boolean DEFAULT_SPLIT = true;

    public static final SplitType DEFAULT_SPLIT_TYPE = SplitType.IP;

    private static final boolean DEFAULT_RECORD_CLIENT = true;
    private static final boolean DEFAULT_RECORD_SERVER = true;

    private boolean split = DEFAULT_SPLIT;
    private SplitType splitType = DEFAULT_SPLIT_TYPE;
    private boolean recordClient = DEFAULT_RECORD_CLIENT;
    private boolean recordServer = DEFAULT_RECORD_SERVER;

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public SplitType getSplitType() {
        return splitType;
    }

    public void setSplitType(SplitType splitType) {
        this.splitType = splitType;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    @Override
    public void loadFrom(XMLElement element) throws IOException {
        super.loadFrom(element);
        // The split attribute falls back to the current value as text. An unmatched split type,
        // such as the fallback, makes SplitType.parse keep the current type.
        applySplit(element.getStringAttribute(SPLIT_ATTR, Boolean.toString(split)), element.getStringAttribute(SPLIT_TYPE_ATTR, ""));
        recordClient = element.getBooleanAttribute(RECORD_CLIENT_ATTR, recordClient);
        recordServer = element.getBooleanAttribute(RECORD_SERVER_ATTR, recordServer);
    }

    @Override
    public void readFrom(Object xmlElement) {
        applySplit(getStringAttribute(xmlElement, SPLIT_ATTR, Boolean.toString(split)), getStringAttribute(xmlElement, SPLIT_TYPE_ATTR, ""));
        recordClient = getBooleanAttribute(xmlElement, RECORD_CLIENT_ATTR, recordClient);
        recordServer = getBooleanAttribute(xmlElement, RECORD_SERVER_ATTR, recordServer);
    }

    /**
     * A leading digit means the split value also names the type: "2" gives split true and
     * IP_AND_PORT through its alias, while "0" gives split false and, with no match, keeps the
     * current type. Any other text goes through Boolean.parseBoolean, so only "true", ignoring
     * case, enables split.
     */
    private void applySplit(String split, String splitType) {
        if (split.length() > 0 && Character.isDigit(split.charAt(0))) {
            // a numeric value also selects the split type
            this.split = split.charAt(0) != '0';
            splitType = split;
        } else {
            this.split = Boolean.parseBoolean(split);
        }
        this.splitType = SplitType.parse(splitType, this.splitType);
    }

    @Override
    public void writeTo(Object xmlElement) {
        setBooleanAttribute(xmlElement, SPLIT_ATTR, split, DEFAULT_SPLIT);
        // The type is written by its name, never its numeric alias.
        setStringAttribute(xmlElement, SPLIT_TYPE_ATTR, splitType.getName(), DEFAULT_SPLIT_TYPE.getName());
        setBooleanAttribute(xmlElement, RECORD_CLIENT_ATTR, recordClient, DEFAULT_RECORD_CLIENT);
        setBooleanAttribute(xmlElement, RECORD_SERVER_ATTR, recordServer, DEFAULT_RECORD_SERVER);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RmiProbeSettings)) {
            return false;
        }

        final RmiProbeSettings rmiProbeSettings = (RmiProbeSettings) o;

        if (recordClient != rmiProbeSettings.recordClient) {
            return false;
        }
        if (recordServer != rmiProbeSettings.recordServer) {
            return false;
        }
        if (split != rmiProbeSettings.split) {
            return false;
        }
        if (splitType != rmiProbeSettings.splitType) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same four fields that equals compares, in a fixed order with the usual
        // factor of 31.
        result = splitType.hashCode();
        result = 31 * result + (split ? 1 : 0);
        result = 31 * result + (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }
}
