/*
 * Holds serialized telemetry script definitions and turns them into live telemetries when read.
 * write stores the definition list through FileBundle. read replaces the list, loads each script
 * class with the system class loader, wraps it in a ScriptTelemetry and hands the whole set to
 * Sampler. Each ScriptDefinition adds a display name and description after its FileBundle data.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.io.ActionInputStream;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.bundle.FileBundle;
import com.zendeno.agent.scripts.TelemetryScript;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptTelemetries extends com.zendeno.agent.io.BufferedSerializable {
    private List<ScriptDefinition> definitions = new ArrayList<ScriptDefinition>();

    @Override
    protected void write(DataOutput out) throws IOException {
        FileBundle.writeAll(out, definitions);
    }

    @Override
    public void read(ActionInputStream in, int version) throws IOException {
        definitions.clear();
        FileBundle.readAll(in, definitions, ScriptDefinition.class);
        List<ScriptTelemetry> scriptTelemetries = new ArrayList<ScriptTelemetry>();
        for (ScriptDefinition scriptDefinition : definitions) {
            try {
                // A load failure, including a class that is not a TelemetryScript, is printed and
                // skipped, so the remaining scripts still load.
                TelemetryScript script = (TelemetryScript) SessionLoader.loadScript(scriptDefinition.getName(), ClassLoader.getSystemClassLoader());
                scriptTelemetries.add(new ScriptTelemetry(scriptDefinition.name, scriptDefinition.description, script));
            } catch (Throwable e) {
                System.err.println("ZendeNo> could not load telemetry script class");
                e.printStackTrace();
            }
        }
        // Runs even when every load failed, in which case it passes an empty list.
        Sampler.updateScriptTelemetries(scriptTelemetries);
    }

    public List<ScriptDefinition> getDefinitions() {
        return definitions;
    }

    static public class ScriptDefinition extends FileBundle {
        private final String name;
        private final String description;

        public ScriptDefinition(String className, File[] sourcefiles, String name, String description) throws IOException {
            super(className, sourcefiles);
            this.name = name;
            this.description = description;
        }

        /**
         * Reads name and description after the base data, in the same order that writeTo writes
         * them.
         */
        public ScriptDefinition(DataInput in) throws IOException {
            super(in);
            this.name = in.readUTF();
            this.description = in.readUTF();
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);
            out.writeUTF(name);
            out.writeUTF(description);
        }
    }
}
