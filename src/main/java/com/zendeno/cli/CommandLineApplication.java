package com.zendeno.cli;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.AttachVm;
import com.zendeno.attach.Messages;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmDiscovery;
import com.zendeno.cli.options.CommandLineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Base of the command-line programs (jpdump, jpenable, jpcontroller): option parsing with -h/--help, the console,
 * choosing a local JVM, error output and exit codes. A program's main calls {@link #launch}.
 * <p>
 * Exit codes: 0 for success (and for the usage or a cancelled question), 1 for errors, also for a wrong command line.
 */
public abstract class CommandLineApplication {

    /** Which JVMs {@link #selectVm} offers. */
    public enum VmFilter {
        /** JVMs that the profiling agent is not loaded into yet */
        UNPROFILED,
        /** JVMs with the profiling agent */
        PROFILED,
        /** all JVMs that can be attached to */
        ALL
    }

    protected final TerminalConsole console = new TerminalConsole(System.in, System.out);

    /** Debug output on stderr, switched on with -Dzendeno.debugAttach=true. */
    protected boolean debug = Boolean.getBoolean("zendeno.debugAttach");

    protected abstract void printUsage();

    protected abstract CommandLineOptions getOptions();

    protected abstract void run() throws UserCanceledException;

    protected abstract String getProgramName();

    /**
     * Parses the command line and runs the program.
     */
    public static void launch(CommandLineApplication application, String[] args) {
        try {
            application.parseArguments(args, application.getOptions());
        } catch (CommandLineOptions.OptionException e) {
            System.err.println(Messages.getString("option.error.console", application.getProgramName(), e.getMessage()));
            application.abort();
        } catch (IOException e) {
            application.handleException(e);
        }
        try {
            application.run();
        } catch (UserCanceledException e) {
            application.terminate();
        }
    }

    /**
     * Reads the command line into the options; prints the usage for -h or --help.
     */
    protected <P extends CommandLineOptions> void parseArguments(String[] args, P options) throws IOException {
        options.parse(args);
        if (options.isHelpRequested()) {
            printUsage();
        }
    }

    /**
     * Called first when a program runs: prints the header on an interactive terminal.
     */
    protected void initialize() {
        if (System.console() != null) {
            console.println("ZendeNo " + getProgramName());
            console.println();
        }
    }

    /**
     * @return whether the Windows notes of the usage are requested on another platform (-Dzendeno.windowsHelp=true)
     */
    protected boolean isWindowsHelpRequested() {
        return Boolean.getBoolean("zendeno.windowsHelp");
    }

    protected void exit(int exitCode) {
        System.out.flush();
        System.err.flush();
        System.exit(exitCode);
    }

    /** Exits with success. */
    protected void terminate() {
        exit(0);
    }

    /** Exits with an error. */
    protected void abort() {
        exit(1);
    }

    protected void printError(String message) {
        System.out.flush();
        System.err.println(Messages.getString("error.prefix.console", message));
        System.err.flush();
    }

    protected void printWarning(String message) {
        console.println(Messages.getString("warning.prefix.console", message));
    }

    protected void printSuccess(String message) {
        console.println(message);
    }

    protected void debugLog(String message) {
        if (debug) {
            System.err.println("[debug] " + message);
            System.err.flush();
        }
    }

    /**
     * Prints the error and exits with an error.
     */
    protected void handleException(Throwable throwable) {
        String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        printError(Messages.getString("unexpected.error.console", message));
        if (debug) {
            throwable.printStackTrace();
        }
        abort();
    }

    /**
     * Tells the user what keeps a JVM from being attached to.
     */
    protected void printAttachHints(AttachVm vm) {
        console.println(Messages.getString("attach.hint.same.user.console"));
        if (vm != null) {
            Collection<String> options = vm.getVmOptionsToRemove();
            if (!options.isEmpty()) {
                console.println(Messages.getString("attach.hint.options.0.console", String.join(" ", options)));
            }
        }
    }

    /**
     * @return the name of the user who runs the process, null if not known
     */
    protected String getUserName(int pid) {
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        return process.isPresent() ? process.get().info().user().orElse(null) : null;
    }

    /**
     * @return the local JVMs that this process can attach to
     */
    protected Iterable<AttachVm> getProfilableVms(VmDiscovery.SessionScope scope) {
        List<AttachVm> result = new ArrayList<>();
        for (VmDescriptor vm : getAllVms(scope)) {
            if (vm instanceof AttachVm) {
                result.add((AttachVm)vm);
            }
        }
        return result;
    }

    protected List<VmDescriptor> getAllVms(VmDiscovery.SessionScope scope) {
        return VmDiscovery.findVms(scope);
    }

    /**
     * Chooses a local JVM: the one with the pid, or one the user selects from a list. Exits with an error if there is
     * no JVM with the pid or it does not pass the filter.
     * @param pid the pid from the command line, null to ask
     * @return the JVM, null if there is none to choose from
     */
    protected AttachVm selectVm(VmFilter filter, Integer pid) throws UserCanceledException {
        List<AttachVm> candidates = new ArrayList<>();
        for (AttachVm vm : getProfilableVms(VmDiscovery.SessionScope.CURRENT_SESSION_ONLY)) {
            if (pid != null && vm.getPid() == pid) {
                if (!matches(filter, vm)) {
                    printError(Messages.getString(filter == VmFilter.UNPROFILED ? "jvm.already.profiled.0.console" : "jvm.not.profiled.0.console", String.valueOf(pid)));
                    abort();
                }
                return vm;
            }
            if (matches(filter, vm)) {
                candidates.add(vm);
            }
        }
        if (pid != null) {
            printError(Messages.getString("no.jvm.with.pid.0.console", String.valueOf(pid)));
            abort();
            return null;
        }
        if (candidates.isEmpty()) {
            console.println(Messages.getString(filter == VmFilter.UNPROFILED ? "no.unprofiled.jvms.found.console" :
                filter == VmFilter.PROFILED ? "no.profiled.jvms.found.console" : "no.jvms.found.console"));
            return null;
        }
        String[] labels = new String[candidates.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = candidates.get(i).getDisplayName();
        }
        int index = console.askOption(Messages.getString("select.jvm.console"), labels, null, -1, false, true);
        return candidates.get(index);
    }

    private static boolean matches(VmFilter filter, AttachVm vm) {
        switch (filter) {
            case UNPROFILED:
                return !vm.isProfiled();
            case PROFILED:
                return vm.isProfiled();
            default:
                return true;
        }
    }
}
