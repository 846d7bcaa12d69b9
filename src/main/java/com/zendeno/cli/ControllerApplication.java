/*
 * Command-line controller that connects to a profiled JVM, either remotely over JMX at host:port
 * or locally by attaching to a chosen or given pid, and then drives the RemoteController MBean.
 * parseArguments fills host, port or pid. run picks the connection type from whether host is set,
 * and connectToMBean stores the connection in remoteController before waiting for the MBean to
 * register. The session then runs interactively through SessionInitializer, or from a command
 * script through RecordingSetup. The class also serves as the connection's credential prompt and
 * as its JMX notification listener. The disconnecting and failed flags, set in shutDown and
 * connectToMBean, decide whether a closed connection ends the run through abort or terminate.
 */
package com.zendeno.cli;

import com.ejt.framework.util.args.ArgOption;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.Messages;
import com.zendeno.attach.AttachVm;
import com.zendeno.attach.jmx.Credentials;
import com.zendeno.attach.jmx.CredentialProvider;
import com.zendeno.attach.jmx.LocalConnection;
import com.zendeno.attach.jmx.RecordingSetup;
import com.zendeno.attach.jmx.RemoteConnection;
import com.zendeno.attach.jmx.RemoteJmxConnection;
import com.zendeno.attach.jmx.SessionInitializer;
import com.zendeno.cli.options.CommandLineOptions;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.remote.JMXConnectionNotification;

public class ControllerApplication extends CommandLineApplication implements CredentialProvider, NotificationListener {
    /**
     * Upper bound, in one-second polls, on waiting for the MBean to register; it can be overridden
     * with the system property zendeno.maxWait and defaults to 20.
     */
    private static final int MAX_WAIT_SECONDS = Integer.getInteger("zendeno.maxWait", 20);

    /**
     * Set by connectToMBean before any MBean lookup, so shutDown and the cancel handler in run can
     * close it even when the lookup fails.
     */
    private RemoteConnection remoteController;
    /**
     * Set by shutDown before closing, so the CLOSED notification this causes is treated as
     * expected instead of as a lost connection.
     */
    private boolean disconnecting;
    private boolean failed;
    private String host;
    private int port;
    private Integer pid;

    private class ControllerOptions extends CommandLineOptions {
        private boolean nonInteractive;
        private String commandFile;

        public boolean isNonInteractive() {
            return nonInteractive;
        }

        public String getCommandFile() {
            return commandFile;
        }

        @Override
        public void parse(String[] args) {
            // Both options are registered before super.parse runs, so the parser recognizes them
            // when it reads args.
            ArgOption nonInteractiveOpt = flagOption('n', "non-interactive");
            ArgOption commandFileOpt = stringOption('f', "command-file");
            super.parse(args);
            nonInteractive = toBoolean(getValue(nonInteractiveOpt));
            commandFile = (String) getValue(commandFileOpt);
            // A command file is only read in non-interactive mode, so giving -f without -n is
            // rejected.
            if (!nonInteractive && commandFile != null) {
                fail("cannot specify --command-file without --non-interactive.");
            }
        }
    }

    private ControllerOptions options = new ControllerOptions();

    @Override
    protected void printUsage() {
        console.println(Messages.getFormatOrDefault("jpcontroller.usage", "Usage: jpcontroller [options] [host:port | pid]\n" +
                "\n" +
                "* if no argument is given, jpcontroller attempts to discover local JVMs that\n" +
                "   are being profiled\n" +
                "* if a single number is specified, jpcontroller attempts to connect to the JVM\n" +
                "   with process ID [pid]. If that JVM is not profiled, jpcontroller cannot\n" +
                "   connect. In that case, use the jpenable utility first.\n" +
                "* otherwise, jpcontroller connects to \"host:port\", where port is the value\n" +
                "   that has been specified in the VM parameter -Dzendeno.jmxServerPort=[port]\n" +
                "   for the profiled JVM.\n" +
                "\n" +
                "The following options are available:\n" +
                "  -n --non-interactive      Run an automated session where a list of commands\n" +
                "                            is read from stdin.\n" +
                "  -f --command-file=<PATH>  Read commands from a file instead of stdin. Only\n" +
                "                            applicable together with --non-interactive.\n" +
                "\n" +
                "Syntax for non-interactive commands:\n" +
                "  See the javadoc for RemoteControllerMBean ({0,comment:URL}) for a\n" +
                "  list of operations. Parameters are separated by spaces and must be quoted if\n" +
                "  they contain spaces. For example:\n" +
                "\n" +
                "{1,comment:example}\n" +
                "\n" +
                "  The sleep <seconds> command pauses for the specified number of seconds.\n" +
                "  Empty lines and lines starting with # are ignored.")
            .format("https://bit.ly/2DimDN5",

                "    addBookmark \"Hello world\"\n" +
                "    startCPURecording true\n" +
                "    startProbeRecording builtin.JdbcProbe true true\n" +
                "    sleep 10\n" +
                "    stopCPURecording\n" +
                "    stopProbeRecording builtin.JdbcProbe\n" +
                "    saveSnapshot /path/to/snapshot.jps"));
        console.println();
        terminate();
    }

    @Override
    protected CommandLineOptions getOptions() {
        return options;
    }

    @Override
    protected <P extends CommandLineOptions> void parseArguments(String[] args, P options) throws IOException {
        super.parseArguments(args, options);
        String[] restArgs = options.getRemainingArgs();
        // At most one positional argument is allowed; with none, host and pid stay null and run
        // offers VM selection.
        if (restArgs.length > 1) {
            printUsage();
            exit(1);
        }
        else if (restArgs.length == 1) {
            String arg = restArgs[0];
            try {
                // Worked cases: ":8849" gives host "localhost" and port 8849. "a:b:c" splits into
                // three parts and "host:" into one, because split drops the trailing empty string,
                // so both print usage. "1234" without a colon becomes the pid.
                if (arg.indexOf(':') > -1) {
                    String[] parts = arg.split(":");
                    if (parts.length != 2) {
                        printUsage();
                        exit(1);
                    }
                    host = parts[0];
                    if (host.isEmpty()) {
                        host = "localhost";
                    }
                    port = Integer.parseInt(parts[1]);
                }
                else {
                    pid = Integer.parseInt(arg);
                }
            } catch (NumberFormatException e) {
                printUsage();
                exit(1);
            }
        }
    }

    @Override
    protected void run() throws UserCanceledException {
        initialize();
        AttachVm targetVm = null;
        ObjectInstance apiMBean;
        try {
            if (host != null) {
                try {
                    // The application itself is passed in every collaborator slot, supplying both
                    // credential prompting and connection notifications.
                    apiMBean = connectToMBean(new RemoteJmxConnection(host, port, this, this, this));
                } catch (IOException e) {
                    printError(Messages.getString("no.connection.to.0.console", host + ":" + port));
                    console.more(Messages.getString("rmi.ip.address.hint.console"));
                    apiMBean = null;
                    abort();
                }
            }
            else {
                // A null pid leaves the choice among profiled local JVMs to selectVm; a null
                // result means nothing was chosen and is handled as a cancellation.
                targetVm = selectVm(VmFilter.PROFILED, pid);
                if (targetVm == null) {
                    throw new UserCanceledException();
                }
                apiMBean = connectToMBean(new LocalConnection(targetVm, this, this, this));
            }

            printSuccess(Messages.getString("connection.successful.console"));
            console.println();

            // These defaults are kept for remote connections and whenever reading the port or
            // heartbeat from the local VM fails.
            int targetPort = 70;
            int targetHeartBeat = 0;

            try {
                if (targetVm != null) {
                    try {
                        // The inner catch keeps a malformed port from skipping the heartbeat read
                        // below, while the outer catch covers a failing heartbeat read.
                        if (targetVm.getPort() != null) {
                            targetPort = Integer.parseInt(targetVm.getPort());
                        }
                    }
                    catch (Exception e) {}
                    targetHeartBeat = targetVm.getHeartBeat();
                }
            }
            catch (Exception e) {
            }

            MBeanServerConnection mBeanServerConnection = remoteController.getConnection();
            // In non-interactive mode the command file is passed through as given, which may be
            // null when -f was not used.
            if (options.isNonInteractive()) {
                RecordingSetup.run(apiMBean, mBeanServerConnection, options.getCommandFile());
            }
            else {
                SessionInitializer.run(apiMBean, mBeanServerConnection, targetPort, targetHeartBeat);
            }

            shutDown();
        } catch (UserCanceledException e) {
            console.println();
            console.println(Messages.getString("canceled.console"));
            // If the cancellation came after a connection was stored, it is closed through
            // shutDown; otherwise there is nothing to close.
            if (remoteController != null) {
                shutDown();
            } else {
                terminate();
            }
        } catch (IOException e) {
            // IOExceptions here come from a local attach or the MBean lookup, so attach hints for
            // the chosen VM are printed before the generic handling.
            printAttachHints(targetVm);
            handleException(e);
        } catch (OperationsException e) {
            handleException(e);
        } catch (RuntimeException e) {
            handleException(e);
        }
    }

    private ObjectInstance connectToMBean(RemoteConnection connection) throws IOException, OperationsException, UserCanceledException {
        remoteController = connection;
        MBeanServerConnection mBeanServerConnection = connection.getConnection();
        ObjectName name = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        // The MBean may register only after the agent finishes starting, so an unregistered name
        // is polled instead of failing at once.
        if (!mBeanServerConnection.isRegistered(name)) {
            console.setStatusMessage(Messages.getString("mbean.not.found.waiting.0.seconds.console", MAX_WAIT_SECONDS));
            int i = 0;
            try {
                // Polls once per second; an interrupted sleep still counts as one iteration, so
                // the loop runs at most MAX_WAIT_SECONDS times.
                while (!mBeanServerConnection.isRegistered(name) && i < MAX_WAIT_SECONDS) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    i++;
                }
            } finally {
                console.setIndeterminateProgress(false);
            }
            if (!mBeanServerConnection.isRegistered(name)) {
                printError(Messages.getString("mbean.not.registered.console"));
                console.more(Messages.getString("nowait.option.warning.console"));
                // Marks the run as failed, so the CLOSED notification raised by shutDown leads to
                // abort instead of terminate.
                failed = true;
                shutDown();
            }
        }
        return mBeanServerConnection.getObjectInstance(name);
    }

    @Override
    public Credentials getCredentials() {
        console.println(Messages.getString("mbean.requires.authorization.console"));
        try {
            // Both prompts default to an empty string; cancelling either one returns null instead
            // of credentials.
            String userName = console.askString(Messages.getString("user.name.console"), "");
            String password = console.askPassword(Messages.getString("password.console"), "");
            return new Credentials(userName, password);
        } catch (UserCanceledException ex) {
            return null;
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        // Other notification types are ignored; only a failed or closed connection ends the run.
        if (type.equals(JMXConnectionNotification.FAILED) || type.equals(JMXConnectionNotification.CLOSED)) {
            if (!disconnecting) {
                printError(Messages.getString("connection.lost.console"));
            }
            try {
                // The short pause comes before deciding between abort and terminate.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A deliberate disconnect without failure terminates; a lost connection or a failed
            // MBean wait aborts.
            if (!disconnecting || failed) {
                abort();
            } else {
                terminate();
            }
        }
    }

    /**
     * Closing the connection should trigger a CLOSED notification, which reaches
     * handleNotification with disconnecting already set. The 5-second sleep gives it time to
     * arrive, and the termination error and abort below are reached only after that wait.
     */
    private void shutDown() {
        disconnecting = true;
        remoteController.close();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        printError(Messages.getString("mbean.server.termination.error"));
        abort();
    }

    public static void main(String[] args) throws UserCanceledException {
        launch(new ControllerApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpcontroller";
    }
}
