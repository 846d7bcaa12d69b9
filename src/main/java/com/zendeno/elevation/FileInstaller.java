package com.zendeno.elevation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file to a place that may need the rights of the helper service.
 */
public class FileInstaller {

    /**
     * Copies the source file to the target path, replacing an existing file.
     */
    public static void install(String source, String target) throws IOException {
        Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
    }
}
