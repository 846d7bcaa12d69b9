package com.zendeno.app;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Locations of the installed program.
 */
public class AppPaths {

    /**
     * The install directory is the folder that holds the program's jar file, found from the code source of this class.
     * The native libraries are below it in bin/&lt;platform&gt;.
     */
    public static File getInstallDir() {
        try {
            File codeSource = new File(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return codeSource.getAbsoluteFile().getParentFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
