package com.zendeno.cli;

import net.n3.nanoxml.IXMLElement;

/**
 * Facts about the process that lists the JVMs (jpenable --attach-list), so the reader can tell which JVMs it could see.
 */
public class ListingInfo {

    private String userName;
    private boolean privileged;
    private String javaVersion;

    public ListingInfo collect() {
        userName = ProcessHandle.current().info().user().orElse(System.getProperty("user.name"));
        privileged = "root".equals(userName) || userName.endsWith("\\SYSTEM");
        javaVersion = System.getProperty("java.version");
        return this;
    }

    /**
     * Sets the facts as attributes of the element.
     */
    public void writeTo(IXMLElement element) {
        element.setAttribute("listingUser", userName);
        element.setAttribute("listingPrivileged", String.valueOf(privileged));
        element.setAttribute("listingJavaVersion", javaVersion);
    }
}
