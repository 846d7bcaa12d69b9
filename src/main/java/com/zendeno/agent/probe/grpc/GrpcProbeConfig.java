/*
 * Holds the two gRPC recording switches, both true by default, and moves them to and from an XML
 * element or a helper object under the attributes recordClient and recordServer. GrpcProbe copies
 * them in setConfiguration.
 */
package com.zendeno.agent.probe.grpc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class GrpcProbeConfig extends ProbeConfiguration {

    private static final String CLIENT_ATTRIBUTE = "recordClient";
    private static final String SERVER_ATTRIBUTE = "recordServer";

    private static final boolean DEFAULT_CLIENT_RECORDING = true;
    private static final boolean DEFAULT_SERVER_RECORDING = true;

    private boolean clientRecording = DEFAULT_CLIENT_RECORDING;
    private boolean serverRecording = DEFAULT_SERVER_RECORDING;

    public boolean getClientRecording() {
        return clientRecording;
    }

    public void setClientRecording(boolean clientRecording) {
        this.clientRecording = clientRecording;
    }

    public boolean getServerRecording() {
        return serverRecording;
    }

    public void setServerRecording(boolean serverRecording) {
        this.serverRecording = serverRecording;
    }

    @Override
    public void loadFrom(XMLElement xmlElement) throws IOException {
        super.loadFrom(xmlElement);
        clientRecording = xmlElement.getBooleanAttribute(CLIENT_ATTRIBUTE, clientRecording);
        serverRecording = xmlElement.getBooleanAttribute(SERVER_ATTRIBUTE, serverRecording);
    }

    @Override
    public void readFrom(Object helper) {
        clientRecording = getBooleanAttribute(helper, CLIENT_ATTRIBUTE, clientRecording);
        serverRecording = getBooleanAttribute(helper, SERVER_ATTRIBUTE, serverRecording);
    }

    @Override
    public void writeTo(Object helper) {
        setBooleanAttribute(helper, CLIENT_ATTRIBUTE, clientRecording, true);
        setBooleanAttribute(helper, SERVER_ATTRIBUTE, serverRecording, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GrpcProbeConfig that = (GrpcProbeConfig)o;

        if (clientRecording != that.clientRecording) return false;
        return serverRecording == that.serverRecording;
    }

    @Override
    public int hashCode() {
        // Uses only the two flags, as equals does, so equal configs hash alike. The four flag
        // combinations map to 0, 1, 31 and 32.
        int result = 31 * (clientRecording ? 1 : 0) + (serverRecording ? 1 : 0);
        return result;
    }
}
