/*
 * Holds the shared writer that trigger output goes to, and sets it from the events element's
 * logTarget. The choices are a file, stderr, or standard output for any other value or a missing
 * element. Every writer used flushes on each println.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TriggerLog {
    private static final PrintWriter DEFAULT_OUT = new PrintWriter(System.out, true);
    private static PrintWriter fileOut;
    
    /**
     * Public and reassigned by init; callers read it at each write, so they pick up the current
     * target.
     */
    public static PrintWriter out = DEFAULT_OUT;

    public static void init(XMLElement eventsNode) {
        PrintWriter previousFile = fileOut;
        if (eventsNode != null) {
            String logTarget = eventsNode.getStringAttribute("logTarget");
            if ("file".equals(logTarget)) {
                String logFile = eventsNode.getStringAttribute("logFile");
                if (logFile == null || logFile.length() <= 0) {
                    out = DEFAULT_OUT;
                } else {
                    try {
                        // FileWriter given only a name replaces an existing file; if opening
                        // fails, the stack trace is printed and out keeps its previous writer.
                        out = new PrintWriter(new FileWriter(logFile), true);
                        fileOut = out;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("stderr".equals(logTarget)) {
                out = new PrintWriter(System.err, true);
            } else {
                out = DEFAULT_OUT;
            }
        } else {
            out = DEFAULT_OUT;
        }
        if (previousFile != null && previousFile != out) {
            previousFile.close();
            if (fileOut == previousFile) {
                fileOut = null;
            }
        }
    }
}
