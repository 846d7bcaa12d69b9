/*
 * Stand-in for the Windows service support of the maker's installer runtime
 * (com.install4j.runtime.installer.platform.win32.Win32Services), which cannot be had.
 * Only the member that the project calls: uninstallService(String).
 */
package com.install4j.runtime.installer.platform.win32;

import java.io.IOException;

public class Win32Services {

    /**
     * Removes the Windows service with the given name with the system's service control tool ("sc delete").
     *
     * @return whether the tool reported success
     */
    public static boolean uninstallService(String serviceName) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sc", "delete", serviceName).inheritIO().start();
        return process.waitFor() == 0;
    }
}
