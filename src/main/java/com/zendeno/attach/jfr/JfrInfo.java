package com.zendeno.attach.jfr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * The JFR recordings of a JVM, read from the output of its JFR.check command.
 */
public class JfrInfo {

    private static final Pattern RECORDING_LINE = Pattern.compile("Recording (\\d+): name=(.*?)(?: (?:duration|maxsize|maxage)=\\S+)* \\((\\w+)\\)");

    private final boolean available;
    private final List<String[]> recordings;

    private JfrInfo(boolean available, List<String[]> recordings) {
        this.available = available;
        this.recordings = recordings;
    }

    /**
     * @param checkOutput the output of JFR.check, one line per recording:
     *                    {@code Recording 1: name=zendeno maxsize=250.0MB (running)}
     */
    public static JfrInfo parse(String checkOutput) {
        List<String[]> recordings = new ArrayList<>();
        for (String line : checkOutput.split("\\r?\\n")) {
            Matcher matcher = RECORDING_LINE.matcher(line.trim());
            if (matcher.lookingAt()) {
                recordings.add(new String[] {matcher.group(1), matcher.group(2), matcher.group(3)});
            }
        }
        return new JfrInfo(true, recordings);
    }

    /**
     * @return the info for a JVM without JFR
     */
    public static JfrInfo unavailable() {
        return new JfrInfo(false, new ArrayList<>());
    }

    public IXMLElement createElement() {
        XMLElement element = new XMLElement("jfr");
        element.setAttribute("available", String.valueOf(available));
        for (String[] recording : recordings) {
            XMLElement child = new XMLElement("recording");
            child.setAttribute("id", recording[0]);
            child.setAttribute("name", recording[1]);
            child.setAttribute("state", recording[2]);
            element.addChild(child);
        }
        return element;
    }
}
