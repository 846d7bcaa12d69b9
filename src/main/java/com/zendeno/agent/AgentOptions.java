package com.zendeno.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The agent's option string as jpenable builds it and as it follows -agentpath:&lt;library&gt;=: comma-separated
 * name=value pairs and flags.
 * <ul>
 * <li>GUI mode: port=&lt;n&gt;, address=&lt;ip&gt;</li>
 * <li>offline mode with a config file: offline, id=&lt;session id&gt;, config=&lt;path&gt;</li>
 * <li>config-less offline mode: offline with the automated recording snapshot=&lt;path&gt;,
 * recording=&lt;cpu:allocation:probes&gt;, duration=&lt;time&gt;, delay=&lt;time&gt; (times like 30s, 10m, 1h; a plain
 * number counts seconds)</li>
 * <li>debugAttach, forceIPv6</li>
 * </ul>
 * jar=&lt;path&gt; is read by the native library only; other names are passed over, also callTreeMode, lineNumbers,
 * profile, compact and ignore that jpenable passes: the session config that the agent reads has no form for them.
 */
class AgentOptions {
    int port;
    String address;
    boolean offline;
    String configFile;
    int sessionId = -1;
    String snapshot;
    List<String> recording;
    long durationSeconds = -1, delaySeconds = -1;
    boolean debugAttach, forceIPv6;

    /**
     * @throws IllegalArgumentException for a number or a time that cannot be read
     */
    static AgentOptions parse(String options) {
        AgentOptions result = new AgentOptions();
        if (options == null) {
            return result;
        }
        for (String token : options.split(",")) {
            int eq = token.indexOf('=');
            String name = (eq < 0 ? token : token.substring(0, eq)).trim();
            String value = eq < 0 ? null : token.substring(eq + 1);
            try {
                result.set(name, value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid value of " + name + ": " + value);
            }
        }
        return result;
    }

    private void set(String name, String value) {
        if (value == null) {
            if (name.equals("offline")) {
                offline = true;
            } else if (name.equals("debugAttach")) {
                debugAttach = true;
            } else if (name.equals("forceIPv6")) {
                forceIPv6 = true;
            }
        } else if (name.equals("port")) {
            port = Integer.parseInt(value.trim());
        } else if (name.equals("address")) {
            address = value;
        } else if (name.equals("id")) {
            sessionId = Integer.parseInt(value.trim());
        } else if (name.equals("config")) {
            configFile = value;
        } else if (name.equals("snapshot")) {
            snapshot = value;
        } else if (name.equals("recording")) {
            recording = new ArrayList<>(Arrays.asList(value.split(":")));
        } else if (name.equals("duration")) {
            durationSeconds = parseSeconds(value);
        } else if (name.equals("delay")) {
            delaySeconds = parseSeconds(value);
        }
    }

    private static long parseSeconds(String time) {
        time = time.trim();
        long factor = 1;
        if (time.endsWith("s")) {
            time = time.substring(0, time.length() - 1);
        } else if (time.endsWith("m")) {
            factor = 60;
            time = time.substring(0, time.length() - 1);
        } else if (time.endsWith("h")) {
            factor = 3600;
            time = time.substring(0, time.length() - 1);
        }
        return Long.parseLong(time) * factor;
    }

    boolean hasAutoRecording() {
        return snapshot != null || recording != null || durationSeconds >= 0 || delaySeconds >= 0;
    }

    /**
     * The session of a config-less offline start, as a config document with the single session 0. Its automated
     * recording is a JVM start trigger: wait for the delay, start the recordings (telemetry and threads always; cpu
     * when no recording list is given), and after the duration stop them and save the snapshot, or save it at JVM
     * exit when there is no duration.
     *
     * @throws IllegalArgumentException for a recording name that is neither cpu, allocation nor a probe
     */
    String buildSessionXml() {
        StringBuilder actions = new StringBuilder();
        StringBuilder onExit = new StringBuilder();
        if (hasAutoRecording()) {
            boolean cpu = recording == null, allocation = false;
            List<String> probes = new ArrayList<>();
            for (String type : recording == null ? new ArrayList<String>() : recording) {
                if (type.equals("cpu")) {
                    cpu = true;
                } else if (type.equals("allocation")) {
                    allocation = true;
                } else if (!type.isEmpty()) {
                    probes.add(probeClassName(type));
                }
            }
            String types = "<telemetry enabled=\"true\"/><thread enabled=\"true\"/>"
                    + (cpu ? "<cpu enabled=\"true\" resetData=\"true\"/>" : "")
                    + (allocation ? "<allocation enabled=\"true\" resetData=\"true\"/>" : "");
            if (delaySeconds > 0) {
                actions.append(sleep(delaySeconds));
            }
            actions.append("<startRecording>").append(types).append("</startRecording>");
            for (String probe : probes) {
                actions.append("<startProbeRecording name=\"").append(probe).append("\" events=\"true\"/>");
            }
            String save = "<saveSnapshot file=\"" + escape(snapshot == null ? "" : snapshot) + "\"/>";
            if (durationSeconds >= 0) {
                actions.append(sleep(durationSeconds)).append("<stopRecording>").append(types).append("</stopRecording>");
                for (String probe : probes) {
                    actions.append("<stopProbeRecording name=\"").append(probe).append("\"/>");
                }
                actions.append(save);
            } else {
                onExit.append("<jvmStop><actions>").append(save).append("</actions></jvmStop>");
            }
        }
        return "<config><sessions><session id=\"0\"><triggers>"
                + (actions.length() > 0 ? "<jvmStart><actions>" + actions + "</actions></jvmStart>" : "")
                + onExit + "</triggers></session></sessions></config>";
    }

    private static String sleep(long seconds) {
        return "<sleep time=\"" + seconds + "\" timeUnit=\"s\"/>";
    }

    /**
     * A probe of the recording list, by one of the names of AgentProbeNames or by its class name.
     */
    private static String probeClassName(String name) {
        for (BuiltinProbe probe : BuiltinProbe.values()) {
            if (name.equals(probe.getClassName())) {
                return name;
            }
            for (String alias : AgentProbeNames.getAliases(probe)) {
                if (name.equals(alias)) {
                    return probe.getClassName();
                }
            }
        }
        throw new IllegalArgumentException("unknown recording type " + name);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
