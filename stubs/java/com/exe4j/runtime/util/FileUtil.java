/*
 * Stand-in for the maker's launcher runtime class com.exe4j.runtime.util.FileUtil, which cannot be had.
 * Only the member the project calls.
 */
package com.exe4j.runtime.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Copies the file, replacing the target if it exists.
     */
    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
