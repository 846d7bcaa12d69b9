/*
 * Runs a helper process that does one of three things, chosen by its arguments: it copies and
 * installs a file, calls the static main of a named helper tool, or connects to a loopback port
 * and executes serialized commands. In the last case it runs them until it reads a null. Logging
 * is controlled by a system property, and a value other than "true" or "false" names a file that
 * main sends stdout and stderr to before dispatching. When a mode returns or throws, main removes
 * the Windows service it was launched as, unless that is disabled, then exits with status 0.
 */
package com.zendeno.elevation;

import com.exe4j.runtime.WinLauncher;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.app.AppPaths;
import com.zendeno.attach.HelperTools.HelperTool;
import com.zendeno.attach.NativeLibraryLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;

/**
 * Helper process that executes commands received over a local socket,
 * copies and installs files or runs a helper tool.
 */
public class HelperService {
    public static final String LOG_SERVICE_PROPERTY = "zendeno.logService";
    public static final String LOG_SERVICE_PASS_THROUGH_PROPERTY = "zendeno.logServicePassThrough";

    public static final String COPY_AND_INSTALL_COMMAND = "copy-and-install";
    public static final String RUN_HELPER_TOOL_COMMAND = "run-helper-tool";

    /**
     * True for every property value except "false": "true" logs to the console, while a path such
     * as "helper.log" also sets logFile.
     */
    public static final boolean loggingEnabled;

    private static final Object LOCK = new Object() {};
    private static File logFile;

    static {
        final String value = System.getProperty(LOG_SERVICE_PROPERTY, "false");
        loggingEnabled = !value.equals("false");
        if (loggingEnabled && ! value.equals("true")) {
            logFile = new File(value);
        } else {
            logFile = null;
        }
    }

    private static void logNativeLibraryDirectory() {
        File libLocation = NativeLibraryLocator.getLibraryDir(AppPaths.getInstallDir());
        logMessage("Initialized with native library directory " + libLocation);
    }

    /**
     * Needs the port in args[0] and a second argument for CommandChannel.open; with fewer it exits
     * with status 1, skipping service removal. A non-numeric port throws NumberFormatException,
     * which main logs.
     */
    private static void runConnection(String[] args) throws IOException, ClassNotFoundException {
        logMessage("Starting");
        if (args.length < 2) {
            logMessage("Need connection arguments");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);
        logMessage("Using port " + port);
        logNativeLibraryDirectory();

        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);

        logMessage("Socket connected");

        CommandChannel channel = CommandChannel.open(socket, args[1]);

        serveCommands(channel);
    }

    /**
     * Creating the ObjectInputStream blocks until the peer's stream header arrives, so the peer
     * must open its output stream first.
     */
    static void serveCommands(CommandChannel channel) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(channel.getInputStream());
        ObjectOutputStream out = new ObjectOutputStream(channel.getOutputStream());
        logMessage("Created streams");
        Object o = in.readObject();
        logMessage("Read command " + o);
        // Each command gets exactly one reply, its result or the Throwable it raised, so one
        // failure does not end the session; a null object ends the loop and closes both streams.
        while (o != null) {
            try {
                // An object that is not a RemoteCommand fails here with ClassCastException, which
                // is sent back as the reply.
                RemoteCommand command = (RemoteCommand)o;
                Object result = command.execute();
                logMessage("Returning result " + result);
                out.writeObject(result);
                // Runs after the result is written, so anything finish writes follows the result
                // on the stream.
                command.finish(out);
            } catch (Throwable t) {
                logMessage("Returning throwable " + t);
                logThrowable(t);
                out.writeObject(t);
            }
            o = in.readObject();
            logMessage("Read command " + o);
        }
        in.close();
        out.close();
    }

    public static void logMessage(String s) {
        if (loggingEnabled) {
            // The shared lock keeps a line and its flush from interleaving with output from other
            // threads.
            synchronized (LOCK) {
                System.out.println("[" + new Date() + "] " + s);
                System.out.flush();
            }
        }
    }

    public static void logThrowable(Throwable t) {
        if (loggingEnabled) {
            synchronized (LOCK) {
                t.printStackTrace(System.out);
                System.out.flush();
            }
        }
    }

    private static void uninstallServiceIfNeeded() {
        // Removal is attempted only when running as a service and zendeno.noServiceUninstallation
        // is not true; errors are logged, not thrown.
        if (WinLauncher.isService() && !Boolean.getBoolean("zendeno.noServiceUninstallation")) {
            final String launchName = System.getProperty("exe4j.launchName");
            if (launchName != null) {
                logMessage("Uninstalling service " + launchName);
                try {
                    Win32Services.uninstallService(launchName);
                } catch (Throwable t) {
                    logMessage("Service uninstallation error: " + t);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        try {
            // Redirecting first lets later log output reach the file; if opening it fails, logging
            // stays on the console.
            if (logFile != null) {
                try {
                    PrintStream printStream = new PrintStream(new FileOutputStream(logFile), true);
                    System.setOut(printStream);
                    System.setErr(printStream);
                } catch (Throwable t) {
                    logThrowable(t);
                }
            }
            // For example, run-helper-tool T a b looks up T and calls its main with [a, b].
            if (args.length == 3 && COPY_AND_INSTALL_COMMAND.equals(args[0])) {
                FileInstaller.install(args[1], args[2]);
            } else if (args.length > 1 && RUN_HELPER_TOOL_COMMAND.equals(args[0])) {
                HelperTool tool = HelperTool.valueOf(args[1]);
                Method main = tool.mainClass.getMethod("main", String[].class);
                // The array is wrapped in Object[] so invoke passes it as the single String[]
                // argument, not as separate arguments.
                main.invoke(null, new Object[] { Arrays.copyOfRange(args, 2, args.length) });
            } else {
                runConnection(args);
            }
        } catch (Throwable t) {
            logThrowable(t);
        }
        uninstallServiceIfNeeded();
        System.exit(0);
    }
}
