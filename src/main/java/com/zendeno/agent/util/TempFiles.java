/*
 * Names the files kept in a snapshot's analysis directory, which is the snapshot path with
 * ".analysis" appended, and deletes directory trees. check.dat acts as the marker file. An
 * analysis counts as present only when both main.dat and check.dat exist, and deleteAnalysis
 * removes a directory only when check.dat is in it.
 */
package com.zendeno.agent.util;

import java.io.File;

public class TempFiles
{
    public static final String MAIN_FILE = "main.dat";
    public static final String INITIAL_FILE = "initial.dat";
    public static final String CHECK_FILE = "check.dat";
    public static final String ANALYSIS_SUFFIX = ".analysis";
    public static final String INSTANCES_FILE = "instances.dat";
    public static final String SETS_FILE = "sets.dat";
    public static final String MAP_FILE = "map.dat";
    public static final String OUTGOING_FILE = "outgoing.dat";
    public static final String OUTGOING_OFF_FILE = "outgoing.off";
    public static final String OUTGOING_ORIG_FILE = "outgoing.orig";
    public static final String ADDRESS_FILE = "address.dat";
    public static final String RETAINED_FILE = "retained.dat";
    public static final String UNCOMPRESSED_FILE = "uncompressed.dat";

    public static void deleteAnalysis(File snapshotFile)
    {
        if (snapshotFile == null) return;

        File analysisDirectory = new File(snapshotFile.getAbsolutePath() + ANALYSIS_SUFFIX);
        if (!analysisDirectory.isDirectory()) return;
        File checkFile = new File(analysisDirectory, "check.dat");
        if (checkFile.isFile())
        {
            deleteRecursively(analysisDirectory);
        }
    }

    public static boolean hasAnalysis(File snapshotFile)
    {
        // Unlike deleteAnalysis, this does not accept null and throws NullPointerException for it.
        File analysisDirectory = new File(snapshotFile.getAbsolutePath() + ANALYSIS_SUFFIX);
        if (!analysisDirectory.isDirectory()) return false;

        File mainFile = new File(analysisDirectory, "main.dat");
        if (!mainFile.exists()) return false;

        File checkFile = new File(analysisDirectory, "check.dat");
        return checkFile.exists();
    }

    public static void deleteContents(File f)
    {
        File[] files = f.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, which leaves nothing to
        // delete.
        if (files == null) return;
        for (File file : files)
        {
            if (file.isDirectory())
            {
                deleteRecursively(file);
                file.delete();
            }
            else
            {
                file.delete();
            }
        }
    }

    public static boolean deleteRecursively(File f)
    {
        // Contents are deleted first because File.delete only removes empty directories. The
        // result reports only whether f itself was deleted; failures below it are ignored.
        deleteContents(f);
        return f.delete();
    }

}
