/*
 * Stand-in for the maker's launcher runtime class com.exe4j.runtime.WinLauncher, which cannot be had.
 * Only the member that the project calls: isService().
 */
package com.exe4j.runtime;

public class WinLauncher {

    /**
     * The real launcher answers whether its Windows executable was started as a Windows service. Here no such launcher
     * starts the JVM, so it never runs as one of its services (and never does off Windows).
     */
    public static boolean isService() {
        return false;
    }
}
