/*
 * Serializes a list of MBean telemetry definitions as an int count followed by each entry. Each
 * TelemetryDefinition writes the object name, attribute name and attribute path as UTF strings,
 * then settings as a nullable string. Its reading constructor consumes the fields in that same
 * order.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.io.BinaryInputStream;
import com.zendeno.agent.io.PointerDataOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable list of telemetry definitions.
 */
public class TelemetryDefinitions extends com.zendeno.agent.io.BufferedSerializable {
    private List<TelemetryDefinition> definitions = new ArrayList<TelemetryDefinition>();

    public TelemetryDefinitions(List<TelemetryDefinition> definitions) {
        // Keeps the given list itself, so later changes by the caller show up in what write sends.
        this.definitions = definitions;
    }

    public TelemetryDefinitions() throws IOException {
    }

    @Override
    protected void write(DataOutput out) throws IOException {
        out.writeInt(definitions.size());
        for (TelemetryDefinition telemetryDefinition : definitions) {
            telemetryDefinition.write(out);
        }
    }

    @Override
    public void read(ActionInputStream in, int version) throws IOException {
        // A fresh list replaces the old one rather than clearing it, so a list passed to the
        // constructor or obtained from getDefinitions is left untouched.
        definitions = new ArrayList<TelemetryDefinition>();
        // A count of zero or below yields an empty list.
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            definitions.add(new TelemetryDefinition(in));
        }
    }

    public List<TelemetryDefinition> getDefinitions() {
        return definitions;
    }

    public static class TelemetryDefinition {
        /**
         * Only settings is written as nullable; the other three go through writeUTF.
         */
        private final String objectName, attributeName, attributePath, settings;

        public TelemetryDefinition(String objectName, String attributeName, String attributePath, String settings) {
            this.objectName = objectName;
            this.attributeName = attributeName;
            this.attributePath = attributePath;
            this.settings = settings;
        }

        public TelemetryDefinition(DataInput in) throws IOException {
            this.objectName = in.readUTF();
            this.attributeName = in.readUTF();
            this.attributePath = in.readUTF();
            this.settings = BinaryInputStream.readNullableString(in);
        }

        public void write(DataOutput out) throws IOException {
            out.writeUTF(objectName);
            out.writeUTF(attributeName);
            out.writeUTF(attributePath);
            PointerDataOutputStream.writeNullableString(out, settings);
        }

        public String getObjectName() {
            return objectName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getAttributePath() {
            return attributePath;
        }

        public String getSettings() {
            return settings;
        }
    }
}
