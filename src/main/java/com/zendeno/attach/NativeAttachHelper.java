package com.zendeno.attach;

import com.zendeno.agent.util.JavaVersion;

/**
 * Attach support on Windows that depends on the native helper library.
 * All methods are only supported on Windows.
 */
class NativeAttachHelper {
    static final int FLAG_SIGN_BIT = 0x80000000;
    static final int FLAG_BIT_30 = 0x40000000;
    static final int FLAG_BIT_29 = 0x20000000;
    static final int FLAG_BIT_28 = 0x10000000;

    private static native long canAccessFile0(int pid, String file, int checks);

    static int getPid() {
        ensureWindows();
        return getPid0();
    }

    private static native int getPid0();

    /**
     * Lets the native library check the access of a process to a file.
     *
     * @param pid the process
     * @param file the file to check
     * @param checks the access rights to check
     * @return the result of the native check
     */
    static long canAccessFile(int pid, String file, int checks) {
        ensureWindows();
        return canAccessFile0(pid, file, checks);
    }

    private static void ensureWindows() {
        if (!JavaVersion.isWindows()) {
            throw new UnsupportedOperationException("only supported on Windows");
        }
        Win32Helper.ensureLoaded();
    }

    private static native long start0(int pid, String commandLine, String[] outputs);

    static StartAsUserResult startAsUser(int pid, String commandLine) {
        ensureWindows();
        String[] outputs = new String[2];
        long errorCode = start0(pid, commandLine, outputs);
        return new StartAsUserResult(errorCode, outputs[0], outputs[1]);
    }

    private static native boolean setEnvironmentVariable0(String name, String value);

    static boolean setEnvironmentVariable(String name, String value) {
        ensureWindows();
        return setEnvironmentVariable0(name, value);
    }

    public static class StartAsUserResult {
        public final long errorCode;
        public final String stdout;
        public final String stderr;

        public StartAsUserResult(long errorCode, String stdout, String stderr) {
            this.errorCode = errorCode;
            this.stdout = stdout != null ? stdout : "";
            this.stderr = stderr != null ? stderr : "";
        }

        @Override
        public String toString() {
            return "StartAsUserResult{" +
                    "errorCode=" + Long.toHexString(errorCode) +
                    ", stdout='" + stdout + '\'' +
                    ", stderr='" + stderr + '\'' +
                    '}';
        }
    }

}
