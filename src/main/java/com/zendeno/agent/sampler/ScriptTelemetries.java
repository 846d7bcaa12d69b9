package com.zendeno.agent.sampler;

import com.zendeno.agent.action.ActionInputStream;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.script.CompiledScript;
import com.zendeno.agent.scripts.TelemetryScript;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptTelemetries extends com.zendeno.agent.action.Action {
    private List<ScriptDefinition> definitions = new ArrayList<ScriptDefinition>();

    @Override
    protected void write(DataOutput out) throws IOException {
        CompiledScript.writeList(out, definitions);
    }

    @Override
    public void read(ActionInputStream in, int version) throws IOException {
        definitions.clear();
        CompiledScript.readList(in, definitions, ScriptDefinition.class);
        List<ScriptTelemetry> scriptTelemetries = new ArrayList<ScriptTelemetry>();
        for (ScriptDefinition scriptDefinition : definitions) {
            try {
                TelemetryScript script = (TelemetryScript) SessionLoader.loadScript(scriptDefinition.getClassData(), ClassLoader.getSystemClassLoader());
                scriptTelemetries.add(new ScriptTelemetry(scriptDefinition.name, scriptDefinition.description, script));
            } catch (Throwable e) {
                System.err.println("ZendeNo> could not load telemetry script class");
                e.printStackTrace();
            }
        }
        Sampler.updateScriptTelemetries(scriptTelemetries);
    }

    public List<ScriptDefinition> getDefinitions() {
        return definitions;
    }

    static public class ScriptDefinition extends CompiledScript {
        private final String name;
        private final String description;

        public ScriptDefinition(String className, File[] sourcefiles, String name, String description) throws IOException {
            super(className, sourcefiles);
            this.name = name;
            this.description = description;
        }

        public ScriptDefinition(DataInput in) throws IOException {
            super(in);
            this.name = in.readUTF();
            this.description = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            super.write(out);
            out.writeUTF(name);
            out.writeUTF(description);
        }
    }
}
