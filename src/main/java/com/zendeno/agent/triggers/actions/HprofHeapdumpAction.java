/*
 * Saves a heap snapshot through the runtime support and can gzip it afterwards. The action form
 * always writes an uncompressed file named from its configuration. triggerHprofDump is also public
 * for callers that want compression and need the resulting path. When the runtime cannot dump, a
 * warning suited to the JVM kind is printed instead. dump deletes any old file first and logs
 * before and after the actual dump.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.RuntimeSupportHolder;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.logging.Logger;
import com.zendeno.agent.util.logging.LoggerHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class HprofHeapdumpAction extends TriggerAction {
    public static final String DEFAULT_FILE_NAME = "";
    public static final boolean DEFAULT_FULL_GC = true;
    public static final boolean DEFAULT_NUMBER = false;

    private String fileName;
    private boolean fullGc;
    private boolean number;

    public HprofHeapdumpAction(XMLElement config) {
        // The configured name, empty by default, is passed on unchanged;
        // TriggerUtil.getSnapshotFilename works out the final name together with the number flag.
        fileName = config.getStringAttribute("file", DEFAULT_FILE_NAME);
        fullGc = config.getBooleanAttribute("fullGc", DEFAULT_FULL_GC);
        number = config.getBooleanAttribute("number", DEFAULT_NUMBER);
    }

    @Override
    public void execute(boolean immediate) {
        triggerHprofDump(LoggerHolder.logger, fileName, fullGc, number, false);
    }

    /**
     * Returns the path of the written file, or null when dumping is unsupported or any step
     * throws. With compress, the dump first goes to a file ending in .dat and the returned path is
     * a temp .hpz file in the agent temp dir; without it, both names are the same.
     */
    public static String triggerHprofDump(Logger logger, String snapshotFileName, boolean fullGc, boolean number, boolean compress) {
        if (RuntimeSupportHolder.getInstance().isHeapDumpSupported()) {
            try {
                String resultFileName = TriggerUtil.getSnapshotFilename(snapshotFileName, getTempSuffix(compress), number);
                String targetFileName;
                if (compress) {
                    // createTempFile creates the file right away under a unique jhd-prefixed name.
                    File tempFile = File.createTempFile("jhd", ".hpz", AgentEnvironment.getTempDir());
                    targetFileName = tempFile.getAbsolutePath();
                } else {
                    targetFileName = resultFileName;
                }

                // The dump always goes to resultFileName, even when a compressed temp file is the
                // final target.
                dump(logger, resultFileName, fullGc);

                // the uncompressed dump is gzipped into the temp file and then removed
                if (compress) {
                    FileOutputStream fos = new FileOutputStream(targetFileName);
                    try {
                        GZIPOutputStream gos = new GZIPOutputStream(fos);
                        OutputStream os = new BufferedOutputStream(gos);
                        InputStream is = new BufferedInputStream(new FileInputStream(resultFileName));
                        try {
                            TriggerUtil.pumpStream(is, os);
                        } finally {
                            is.close();
                        }
                        // Closing the buffered stream flushes it and closes the GZIPOutputStream
                        // beneath, which writes the gzip trailer; until then the temp file is
                        // incomplete.
                        os.close();
                    } finally {
                        fos.close();
                    }

                    File indexFile = new File(resultFileName);
                    indexFile.delete();
                }
                return targetFileName;
            } catch (Throwable t) {
                // One level of cause is unwrapped so the printed trace shows the underlying error.
                if (t.getCause() != null) {
                    t = t.getCause();
                }
                System.err.println("ZendeNo> Error saving heap snapshot:");
                t.printStackTrace();
                return null;
            }
        } else {
            printVmTypeWarning();
            return null;
        }
    }

    private static void printVmTypeWarning() {
        if (JavaVersion.isIbmJvm()) {
            System.err.println("ZendeNo> *****************************************************");
            System.err.println("ZendeNo> WARNING: Could not save HPROF or PHD snapshot. ");
            System.err.println("ZendeNo> Only available on Java 6+ HotSpot VMs and OpenJ9 VMs.");
            System.err.println("ZendeNo> *****************************************************");
        } else {
            System.err.println("ZendeNo> ************************************************");
            System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
            System.err.println("ZendeNo> Only available on Java 6+ HotSpot VMs.");
            System.err.println("ZendeNo> ************************************************");
        }
    }

    public static void dump(String fileName, boolean fullGc) throws Exception {
        dump(LoggerHolder.logger, fileName, fullGc);
    }

    /**
     * Any existing file is removed first so the dump writes to a fresh path; the Done line is
     * logged only if dumpHeap returns without throwing.
     */
    public static void dump(Logger logger, String fileName, boolean fullGc) throws Exception {
        File indexFile = new File(fileName);
        indexFile.delete();
        logger.log("Saving heap snapshot '" + fileName + "' ... ");
        RuntimeSupportHolder.getInstance().dumpHeap(fileName, fullGc);
        logger.log("Done.");
    }

    /**
     * Example: gzipped always yields .dat whatever the JVM; otherwise an IBM JVM gets .phd and any
     * other JVM gets .hprof.
     */
    public static String getTempSuffix(boolean gzipped) {
        if (gzipped) {
            return ".dat";
        }
        if (JavaVersion.isIbmJvm()) {
            return ".phd";
        }
        return ".hprof";
    }
}
