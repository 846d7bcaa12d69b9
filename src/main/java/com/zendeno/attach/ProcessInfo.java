package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * A process of the operating system, as listed by {@link ProcessLister}.
 */
public class ProcessInfo {

    private final int processId;
    private final String command;
    private final String arguments;
    private final String user;

    public ProcessInfo(int processId, String command, String arguments, String user) {
        this.processId = processId;
        this.command = command;
        this.arguments = arguments;
        this.user = user;
    }

    public int getProcessId() {
        return processId;
    }

    public IXMLElement toXmlElement() {
        XMLElement element = new XMLElement("process");
        element.setAttribute("pid", String.valueOf(processId));
        element.setAttribute("command", command);
        if (arguments != null) {
            element.setAttribute("arguments", arguments);
        }
        if (user != null) {
            element.setAttribute("user", user);
        }
        return element;
    }
}
