/*
 * Loads the winhelper.dll native library from the install's library directory on first use and
 * wraps its Windows calls: an ACL check for three well-known SIDs, the Windows directory, short
 * path names and elevated process launch. Each public wrapper calls ensureLoaded first. When the
 * library is not loaded, which is always the case off Windows, the wrappers return false, null or
 * the unchanged name, and executeElevated throws.
 */
package com.zendeno.attach;

import com.zendeno.app.AppPaths;
import com.zendeno.agent.util.JavaVersion;

import java.io.File;
import java.io.IOException;

public class Win32Helper {
    /**
     * Set only after System.load succeeds, so a failed load is tried again on the next call; it is
     * guarded by the class lock through the synchronized ensureLoaded.
     */
    private static boolean loaded = false;

    public static final int EXIT_OK = 0;
    public static final int EXIT_FAILED = 1;

    private static final long FLAG_BIT_32 = 0x100000000L;
    private static final long FLAG_BIT_33 = 0x200000000L;
    private static final int ERROR_CANCELLED = 1223;

    private static final String SID_LOCAL_SYSTEM = "S-1-5-18";
    private static final String SID_AUTHENTICATED_USERS = "S-1-5-11";
    private static final String SID_EVERYONE = "S-1-1-0";

    /**
     * Returns false without touching the native library on non-Windows systems, so callers can use
     * the result as a "native calls available" test.
     */
    public static synchronized boolean ensureLoaded() {
        if (!loaded && JavaVersion.isWindows()) {
            File libDir = NativeLibraryLocator.getLibraryDir(AppPaths.getInstallDir());
            System.load(new File(libDir, "winhelper.dll").getAbsolutePath());
            loaded = true;
        }
        return loaded;
    }

    private static native String getShortPathName0(String path);
    private static native String getWindowsDirectory0();
    private static native long executeElevated0(String exe, String arguments, String directory, int show);
    private static native boolean hasAllowAceForSid0(String file, String sid);

    /**
     * Checks whether the file grants access to the local system account,
     * to authenticated users or to everyone.
     *
     * @param file the file to check
     * @return true if one of these accounts has access
     */
    public static boolean hasAccessForWellKnownSids(String file) {
        if (ensureLoaded()) {
            // Short-circuits: the later SIDs are queried only if the earlier ones have no allow
            // entry.
            return hasAllowAceForSid0(file, SID_LOCAL_SYSTEM)
                || hasAllowAceForSid0(file, SID_AUTHENTICATED_USERS)
                || hasAllowAceForSid0(file, SID_EVERYONE);
        }
        return false;
    }

    public static String getWindowsDirectory() {
        if (ensureLoaded()) {
            return getWindowsDirectory0();
        }
        return null;
    }

    public static String getShortPathName(String name) {
        // A null name skips the native call and is returned as null.
        if (name != null && ensureLoaded()) {
            try {
                return getShortPathName0(name);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return name;
    }

    public static int executeElevated(String exe, String arguments, String directory, int show) throws ElevationCancelledException, IOException {
        if(!ensureLoaded()) {
            throw new ElevationCancelledException();
        }
        // A null arguments string is passed to the native side as "".
        long status = executeElevated0(exe, arguments != null ? arguments : "", directory, show);
        // Only this exact combination counts as a cancellation; other statuses with FLAG_BIT_32 or
        // FLAG_BIT_33 set fall through to the IOException below.
        if (status == (FLAG_BIT_32 | ERROR_CANCELLED)) {
            throw new ElevationCancelledException();
        }
        if ((status & FLAG_BIT_32) != 0 || (status & FLAG_BIT_33) != 0) {
            throw new IOException("Elevation failed: " + status);
        }
        // With neither flag bit set, the native status fits in the low 32 bits and is returned as
        // the exit code.
        return (int)status;
    }

    public static class ElevationCancelledException extends Exception {
        public ElevationCancelledException() {
            super("Elevation cancelled");
        }
    }
}
