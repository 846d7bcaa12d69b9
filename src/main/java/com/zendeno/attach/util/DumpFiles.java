package com.zendeno.attach.util;

import java.io.File;
import java.io.IOException;

/**
 * Names of the files into which a JVM dumps its heap or a JFR recording.
 */
public class DumpFiles {

    /**
     * Creates an empty file that reserves a unique name for a heap dump. The JVM writes the dump to this name plus the
     * extension of its format; the caller deletes the placeholder afterwards.
     * @param location the directory, null for the temporary directory of this process
     * @param name the start of the file name, null for a name from the pid
     */
    public static File createHeapDumpFile(int pid, File location, String name) throws IOException {
        String prefix = name != null ? name : "heap_" + pid + "_";
        return File.createTempFile(prefix, "", existingDirectory(location));
    }

    /**
     * @param direct whether the JVM can write the file where the user wants it; then that file is returned
     * @param location the directory where the JVM can write, null for the temporary directory of this process
     * @param attachFile the file the user wants, null for none
     * @return the file the JVM writes the recording to; if it is not attachFile, the caller moves it there
     */
    public static File createJfrDumpFile(boolean direct, int pid, File location, String attachFile) throws IOException {
        if (direct && attachFile != null) {
            return new File(attachFile).getAbsoluteFile();
        }
        File file = File.createTempFile("recording_" + pid + "_", ".jfr", existingDirectory(location));
        if (!direct) {
            // the JVM may run as another user: it creates the file itself
            file.delete();
        }
        return file;
    }

    private static File existingDirectory(File location) {
        return location != null && location.isDirectory() ? location : null;
    }
}
