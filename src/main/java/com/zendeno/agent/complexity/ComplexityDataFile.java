/*
 * Transfers the complexity method configurations as a list of file bundles and applies them when
 * read. Each MethodConfigFile is a FileBundle whose entries hold compiled script bytes and whose
 * name becomes the script name, followed by the target class, method and signature. read replaces
 * the list and lets FileBundle.readAll register the script bytes. It then hands the bundles to
 * ComplexityTracker.configureFromBundles, which installs interceptions and replaces the active
 * configurations.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.bundle.FileBundle;
import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.io.BufferedSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityDataFile extends BufferedSerializable {
    private List<MethodConfigFile> entries = new ArrayList<MethodConfigFile>();

    @Override
    protected void write(DataOutput out) throws IOException {
        FileBundle.writeAll(out, entries);
    }

    @Override
    public void read(ActionInputStream in, int protocolVersion) throws IOException {
        // Clearing first means the list afterwards holds only the bundles from this stream.
        entries.clear();
        FileBundle.readAll(in, entries, MethodConfigFile.class);

        ComplexityTracker.configureFromBundles(entries);
    }

    public List<MethodConfigFile> getEntries() {
        return entries;
    }

    public static class MethodConfigFile extends FileBundle {
        private final String className;
        private final String methodName;
        private final String signature;

        public MethodConfigFile(String name, File[] files, String className, String methodName, String signature) throws IOException {
            super(name, files);

            this.className = className;
            this.methodName = methodName;
            this.signature = signature;
        }

        public MethodConfigFile(DataInput dataInputStream) throws IOException {
            // The base fields come first in the stream, so these three strings are read after the
            // FileBundle part, matching writeTo.
            super(dataInputStream);

            className = dataInputStream.readUTF();
            methodName = dataInputStream.readUTF();
            signature = dataInputStream.readUTF();
        }

        @Override
        public void writeTo(DataOutput output) throws IOException {
            // Writes the FileBundle fields before the method identity, the order the DataInput
            // constructor expects.
            super.writeTo(output);

            output.writeUTF(className);
            output.writeUTF(methodName);
            output.writeUTF(signature);
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getSignature() {
            return signature;
        }
    }
}
