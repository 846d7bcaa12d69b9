package com.zendeno.agent;

import nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The option strings that jpenable passes to the agent (vmInit).
 */
class AgentOptionsTest {

    @Test
    void guiMode() {
        AgentOptions options = AgentOptions.parse("port=8850,address=0.0.0.0,forceIPv6,debugAttach");
        assertFalse(options.offline);
        assertEquals(8850, options.port);
        assertEquals("0.0.0.0", options.address);
        assertTrue(options.forceIPv6);
        assertTrue(options.debugAttach);
    }

    @Test
    void offlineWithConfigFile() {
        AgentOptions options = AgentOptions.parse("offline,id=12,config=/tmp/my dir/config.xml,jar=/opt/agent.jar");
        assertTrue(options.offline);
        assertEquals(12, options.sessionId);
        assertEquals("/tmp/my dir/config.xml", options.configFile);
        assertFalse(options.hasAutoRecording());
    }

    @Test
    void automatedRecordingWithDuration() {
        String recording = "snapshot=/tmp/a&b.jps,recording=cpu:allocation:jdbc,duration=2m,delay=10s";
        AgentOptions options = AgentOptions.parse("offline,callTreeMode=sampling,lineNumbers=true,profile=com.a:com.b,compact=,"
                + recording);
        assertEquals(Arrays.asList("cpu", "allocation", "jdbc"), options.recording);
        // jpenable's call-tree and package settings have no form in a session config: the session is the same without them
        assertEquals(AgentOptions.parse("offline," + recording).buildSessionXml(), options.buildSessionXml());

        XMLElement session = sessionOf(options);
        assertEquals("0", session.getStringAttribute("id"));
        Vector<?> actions = child(child(child(session, "triggers"), "jvmStart"), "actions").getChildren();
        assertEquals("sleep", name(actions, 0));
        assertEquals(10, ((XMLElement) actions.get(0)).getIntAttribute("time", 0));
        assertEquals("startRecording", name(actions, 1));
        assertEquals(4, ((XMLElement) actions.get(1)).getChildren().size());
        assertEquals("builtin.JdbcProbe", ((XMLElement) actions.get(2)).getStringAttribute("name"));
        assertEquals(120, ((XMLElement) actions.get(3)).getIntAttribute("time", 0));
        assertEquals("stopRecording", name(actions, 4));
        assertEquals("stopProbeRecording", name(actions, 5));
        assertEquals("/tmp/a&b.jps", ((XMLElement) actions.get(6)).getStringAttribute("file"));
    }

    @Test
    void automatedRecordingWithoutDurationSavesAtExit() {
        XMLElement triggers = child(sessionOf(AgentOptions.parse("offline,snapshot=/tmp/s.jps")), "triggers");
        Vector<?> start = child(child(triggers, "jvmStart"), "actions").getChildren();
        assertEquals(1, start.size());
        assertEquals("cpu", name(((XMLElement) start.get(0)).getChildren(), 2));
        assertEquals("/tmp/s.jps", child(child(child(triggers, "jvmStop"), "actions"), "saveSnapshot").getStringAttribute("file"));

        assertEquals(0, child(sessionOf(AgentOptions.parse("offline,callTreeMode=async")), "triggers").getChildren().size());
    }

    @Test
    void invalidValues() {
        assertThrows(IllegalArgumentException.class, () -> AgentOptions.parse("port=88a"));
        assertThrows(IllegalArgumentException.class, () -> AgentOptions.parse("offline,duration=5d"));
        assertThrows(IllegalArgumentException.class, () -> AgentOptions.parse("offline,recording=cpu:nothing").buildSessionXml());
    }

    private static XMLElement sessionOf(AgentOptions options) {
        XMLElement config = new XMLElement();
        config.parseString(options.buildSessionXml());
        return child(child(config, "sessions"), "session");
    }

    private static XMLElement child(XMLElement parent, String name) {
        for (Object child : parent.getChildren()) {
            if (((XMLElement) child).getName().equals(name)) {
                return (XMLElement) child;
            }
        }
        throw new AssertionError("no " + name + " in " + parent);
    }

    private static String name(Vector<?> elements, int index) {
        return ((XMLElement) elements.get(index)).getName();
    }
}
