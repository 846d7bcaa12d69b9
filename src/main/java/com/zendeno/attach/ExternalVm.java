package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;

/**
 * A local JVM that belongs to another user than this process (seen when running as root or administrator).
 * The profiling agent is not loaded into it, but its JFR recording can be stopped; it writes files only where it may
 * write itself, so dump files go to its own temporary directory first.
 */
public class ExternalVm extends VmDescriptor {

    private final String user;

    public ExternalVm(int pid, String description, String user) {
        super(pid, description);
        this.user = user;
    }

    @Override
    public IXMLElement toXml() {
        IXMLElement element = super.toXml();
        element.setAttribute("external", "true");
        if (user != null) {
            element.setAttribute("user", user);
        }
        return element;
    }
}
