/*
 * Attaches a profiling agent to a running local JVM from the command line, or serves as a helper
 * that lists JVMs, dumps heaps and controls JFR recordings for a caller that reads its output.
 * run() checks the parsed options in a fixed order and sends control to a single mode: the
 * machine-readable modes each print one XML element to standard output, while the default
 * interactive mode picks an unprofiled VM, asks for GUI or offline mode and loads the agent with a
 * comma-separated option string. The Options inner class parses and cross-checks the arguments and
 * forces no-input behaviour for every machine-readable mode. OfflineOptions collects offline
 * settings from the arguments and from prompts and renders them into the agent option string.
 */
package com.zendeno.cli;

import com.ejt.framework.util.PortUtil;
import com.ejt.framework.util.args.ArgOption;
import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.agent.BuiltinProbe;
import com.zendeno.agent.AgentProbeNames;
import com.zendeno.attach.AgentNotInitializedException;
import com.zendeno.attach.AgentNotLoadedException;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AttachVm;
import com.zendeno.attach.CommercialVmException;
import com.zendeno.attach.ExternalVm;
import com.zendeno.attach.Messages;
import com.zendeno.attach.ProcessInfo;
import com.zendeno.attach.ProcessLister;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmDiscovery;
import com.zendeno.attach.Win32Helper;
import com.zendeno.attach.jfr.JfrInfo;
import com.zendeno.attach.jfr.JfrSettings;
import com.zendeno.attach.util.DumpFiles;
import com.zendeno.attach.util.FileOwner;
import com.zendeno.attach.util.PosixFiles;
import com.zendeno.cli.options.CommandLineOptions;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.common.ProbeOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

/**
 * Started by main through launch; all behaviour comes from run(), which reads the options parsed
 * into the options field and then calls exit with the resulting code.
 */
public class EnableApplication extends CommandLineApplication {
    /**
     * Attribute names of the XML elements printed by the reporting methods. Those methods write
     * the same names as string literals rather than through these constants, so renaming a
     * constant alone does not change the output.
     */
    public static final String JAVA_HOME_ATTR = "myJavaHome";
    public static final String EXCEPTION_CLASS_ATTR = "exceptionClass";
    public static final String EXCEPTION_MESSAGE_ATTR = "exceptionMessage";
    public static final String EXCEPTION_ERRORS_ATTR = "exceptionAdditionalErrors";
    public static final String EXCEPTION_LIB_DIR_ATTR = "exceptionNativeLibDirectory";
    public static final String DISABLE_FLAGS_ATTR = "disableFlags";
    public static final String USER_NAME_ATTR = "userName";
    public static final String PORT_ATTR = "port";
    public static final String IPV6_ATTR = "ipv6";
    public static final String FILE_NAME_ATTR = "fileName";
    public static final String FILE_LENGTH_ATTR = "fileLength";
    public static final String SUCCESS_ATTR = "success";
    public static final String VM_FOUND_ATTR = "vmFound";
    /**
     * The same text is printed as a lone line by profileSession before it starts reading custom
     * JFR settings from standard input.
     */
    public static final String XML_PREFIX = "<?xml";
    /**
     * Name of the root element written by reportAttributes, reportException and queryVmFound;
     * listJvms uses "jvms" instead.
     */
    private static final String ATTACH_ELEMENT = "attach";
    private static final String SAMPLING_MODE = "sampling";
    private static final String INSTRUMENTATION_MODE = "instrumentation";
    private static final String ASYNC_MODE = "async";
    /**
     * One-letter keys offered next to the call-tree choices in askCallTreeMode; the chosen index,
     * not the key, decides the returned mode.
     */
    private static final String SAMPLING_CODE = "s";
    private static final String INSTRUMENTATION_CODE = "i";
    private static final String ASYNC_CODE = "a";
    private static final String RECORDING_OPTION = "recording";
    private static final String SNAPSHOT_OPTION = "snapshot";
    private static final String DURATION_OPTION = "duration";
    private static final String DELAY_OPTION = "delay";
    private static final String PROFILE_OPTION = "profile";
    private static final String IGNORE_OPTION = "ignore";
    private static final String CPU_TYPE = "cpu";
    private static final String ALLOCATION_TYPE = "allocation";
    private static final String ALLOC_TYPE = "alloc";
    /**
     * Built once during class initialisation from the aliases of every built-in probe except
     * ALL_CUSTOM; isKnownRecordingType uses its keys to accept probe names in --recording.
     */
    private static final Map<String, BuiltinProbe> AGENT_PROBES = buildProbeMap();
    /**
     * wrapList uses the same eight-space indent and 100-character limit, written there as
     * literals.
     */
    private static final String INDENT = "        ";
    private static final int MAX_LINE_LENGTH = 100;
    /**
     * Lines on standard input that enclose the custom JFR settings read by readJfrSettings; each
     * must match a whole line exactly.
     */
    public static final String JFR_SETTINGS_START_MARKER = "---ZENDENO_JFR_SETTINGS_START---";
    public static final String JFR_SETTINGS_END_MARKER = "---ZENDENO_JFR_SETTINGS_END---";
    /**
     * Reported as exceptionClass instead of the real class name when the failure is a
     * CommercialVmException.
     */
    public static final String COMMERCIAL_SUFFIX = "_commercial";
    /**
     * Filled by Options.parse and read by every mode; run() relies on its fields to pick which
     * single mode executes.
     */
    private Options options = new Options();

    public EnableApplication() {
        super();
    }

    @Override
    protected void printUsage() {
        // The placeholder in the usage text is filled with usageText(), the wrapped list of
        // canonical recording type names.
        console.println(Messages.getFormatOrDefault("jpenable.usage", "Usage: jpenable [options]\n\njpenable starts the profiling agent in a selected local JVM, so you can connect\nto it from a different computer. If the ZendeNo GUI is running locally, you\ncan attach directly from the ZendeNo GUI instead of running this executable.\n\n* if no argument is given, jpenable attempts to discover local JVMs that\n  are not being profiled yet and asks for all the required input on the command\n  line.\n* with the following arguments, you can partially or completely supply the\n  entire user input on the command line:\n\n  -d  --pid=<PID>     The PID of the JVM that should be profiled\n  -n  --noinput       Do not ask for user input under any circumstances\n  -h  --help          Show this help\n      --options=<OPT> Debugging options passed to the agent\n\n  GUI mode: (default)\n  -g  --gui           The ZendeNo GUI will be used to attach to the JVM\n  -p  --port=<nnnnn>  The port on which the profiling agent should listen for\n                      a connection from the ZendeNo GUI\n  -a  --address=<IP>  The address the profiling agent should listen on. Without\n                      this parameter, attaching is only possible from localhost.\n                      Use 0.0.0.0 to listen on all addresses\n\n  Offline mode:\n  -o  --offline       The JVM will be profiled in offline mode\n  -c  --config=<PATH> Path to the config file with the profiling settings\n  -i  --id=<ID>       ID of the session in the config file. Not required, if\n                      the config file holds only a single session.\n\n  Config-less offline session settings:\n    --call-tree-mode=<sampling|instr|async>\n        Call tree collection mode\n    --profile=<LIST>\n        Profiled packages or classes, separated with '':''\n    --compact=<LIST>\n        Compact packages or classes, separated with '':''\n    --ignore=<LIST>\n        Ignored packages or classes, separated with '':''\n    --line-numbers=<true|false>\n        Record line numbers\n\n  Config-less offline automated recording:\n    --snapshot=<PATH>\n        Save an automated recording snapshot to this path\n    --recording=<LIST>\n        Data types to record, separated with '':''. Threads and telemetry are\n        always recorded. Defaults to cpu. Values:\n{0,comment:recording values}\n    --duration=<TIME>\n        Recording duration, for example 30s, 10m or 1h. Without this option,\n        recording continues until the JVM terminates.\n    --delay=<TIME>\n        Delay before recording starts, for example 10s or 1m.\n\nNote that the JVM has to be running as the same user as jpenable, otherwise\nZendeNo cannot connect to it.").format(usageText()));
        // The Windows-only note is also printed on other systems when isWindowsHelpRequested()
        // reports true.
        if (JavaVersion.isWindows() || isWindowsHelpRequested()) {
            console.print(Messages.getStringOrDefault("jpenable.windows.usage", "An exception are Windows services running under the local system account if you\nlist them interactively with jpenable."));
        }

        console.println();
        terminate();
    }

    @Override
    protected String getProgramName() {
        return "jpenable";
    }

    @Override
    protected CommandLineOptions getOptions() {
        return this.options;
    }

    @Override
    protected void run() throws UserCanceledException {
        // The checks below run in priority order and only the first option that is set takes
        // effect, so for example --attach-list wins over --jfr-start when both are given.
        initialize();
        debugLog("Debugging attach (v2)");
        int exitCode = 0;
        // Declared outside the try so the agent-failure handlers can still print the VM options to
        // remove for the selected VM; it stays null in every machine-readable mode.
        AttachVm session = null;

        try {
            if (this.options.attachList) {
                this.listJvms();
            } else if (this.options.attachUi != null) {
                this.attachPort();
            } else if (this.options.attachHprofUi != null) {
                this.dumpHeap();
            } else if (this.options.jfrStart != null) {
                this.profileSession();
            } else if (this.options.jfrDump != null) {
                this.dumpJfrRecording();
            } else if (this.options.jfrStop != null) {
                this.dumpJfr();
            } else if (this.options.jfrInfo != null) {
                this.queryVmFound();
            } else if (this.options.jfrUnlock != null) {
                this.queryAgentSuccess();
            } else {
                // Only VMs that are not yet profiled are offered; a given --pid narrows the
                // choice. A null result means nothing was selected and the run ends with exit code
                // 0.
                session = selectVm(CommandLineApplication.VmFilter.UNPROFILED, this.options.pid);
                if (session != null) {
                    if (debug) {
                        debugLog("Attaching to JVM:");
                        // The debug dump goes to standard error so standard output is left for the
                        // console dialogue.
                        new XMLWriter(System.err).write(session.toXml(), true);
                        System.err.flush();
                    }

                    // With --noinput the class sharing warnings are printed but the attach goes
                    // ahead without asking.
                    if (session.isClassSharingEnabled()) {
                        console.println(Messages.getString("class.sharing.warning.console"));
                        console.println(Messages.getString("class.sharing.crash.warning.console"));
                        console.println(Messages.getString("class.sharing.resolution.hint.console"));
                        if (!this.options.noInput && !console.askProceedCancel(Messages.getString("proceed.attach.anyway.console"), false)) {
                            terminate();
                        }
                    }

                    ProfilingMode mode = this.chooseMode();
                    // OFFLINE is the last case, so the missing break after attachOffline has no
                    // effect.
                    switch (mode) {
                        case GUI:
                            this.attachGui(session);
                            break;
                        case OFFLINE:
                            this.attachOffline(session);
                    }
                }
            }
        } catch (AgentNotInitializedException notInitialized) {
            printError(Messages.getString("agent.not.initialized", new Object[]{notInitialized.getMessage()}));
            reportRemoveOptions(session);
            exitCode = 1;
        } catch (AgentNotLoadedException notLoaded) {
            printError(Messages.getString("agent.not.loaded") + " " + notLoaded.getMessage());
            reportRemoveOptions(session);
            exitCode = 1;
        } catch (AgentNotSupportedException notSupported) {
            printError(Messages.getString("agent.not.supported", new Object[]{notSupported.getMessage()}));
            reportRemoveOptions(session);
            exitCode = 1;
        } catch (UserCanceledException canceled) {
        } catch (Throwable t) {
            handleException(t);
        }

        exit(exitCode);
    }

    /**
     * Handles --jfr-unlock. The success attribute is false both when no VM has the PID and when
     * unlocking reports false; vmFound tells the two apart. The session is passed to
     * reportException so its VM options to remove can be included.
     */
    private void queryAgentSuccess() {
        int pid = this.options.jfrUnlock;
        AttachVm session = null;

        try {
            boolean success = false;
            session = this.findSession(pid);
            if (session != null) {
                success = session.unlockCommercialFeatures();
            }

            reportAttributes(session, new String[]{"success", String.valueOf(success)});
        } catch (Throwable t) {
            this.reportException(t, session, pid);
        }

    }

    /**
     * Handles --jfr-info. The element is built here rather than through reportAttributes because
     * it may carry the JFR info as a child element; with no matching VM only vmFound="false" is
     * printed.
     */
    private void queryVmFound() {
        int pid = this.options.jfrInfo;

        try {
            AttachVm session = this.findSession(pid);
            JfrInfo info = null;
            if (session != null) {
                info = session.getJfrInfo();
            }

            XMLElement element = new XMLElement("attach");
            element.setAttribute("vmFound", String.valueOf(session != null));
            if (info != null) {
                element.addChild(info.createElement());
            }

            printXml(element);
            exit(0);
        } catch (Throwable t) {
            this.reportException(t, null, pid);
        }

    }

    /**
     * Handles --jfr-start. The reported fileName attribute stays an empty string; errors are
     * reported without a session, so no disableFlags attribute appears.
     */
    private void profileSession() {
        int pid = this.options.jfrStart;

        try {
            String fileName = "";
            AttachVm session = this.findSession(pid);
            if (session != null) {
                String settings = null;
                if (this.options.jfrCustomSettings) {
                    // The prefix line is printed and flushed before the blocking read of standard
                    // input, so a caller reading this output sees it before the settings have to
                    // be sent.
                    System.out.println("<?xml");
                    System.out.flush();
                    settings = readJfrSettings();
                }

                // The local named options shadows the field here, which is why the arguments are
                // read through this.options.
                JfrSettings options = new JfrSettings(settings, this.options.jfrBaseSettings, this.options.jfrMaxSize);
                session.startJfrRecording(this.options.jfrDumpOnExit, options);
            }

            reportAttributes(session, new String[]{"fileName", fileName});
        } catch (Throwable t) {
            this.reportException(t, null, pid);
        }

    }

    /**
     * Handles --jfr-stop. findInstance also matches VMs that are not AttachVm instances, and the
     * first argument to createJfrDumpFile is false exactly when the VM is an ExternalVm.
     */
    private void dumpJfr() {
        int pid = this.options.jfrStop;

        try {
            File file = null;
            VmDescriptor session = this.findInstance(pid);
            if (session != null) {
                file = DumpFiles.createJfrDumpFile(!(session instanceof ExternalVm), session.getPid(), session.getDumpLocation(), this.options.attachFile);
                session.stopJfrRecording(file.getAbsolutePath());
            }

            this.reportJfrFile(session, file);
        } catch (Throwable t) {
            this.reportException(t, null, pid);
        }

    }

    /**
     * Handles --jfr-dump, which only works on attachable VMs; jfrRecording is passed as given and
     * may be null when --jfr-recording is absent.
     */
    private void dumpJfrRecording() {
        int pid = this.options.jfrDump;

        try {
            File file = null;
            AttachVm session = this.findSession(pid);
            if (session != null) {
                file = DumpFiles.createJfrDumpFile(true, session.getPid(), session.getDumpLocation(), this.options.attachFile);
                session.dumpJfrRecording(file.getAbsolutePath(), this.options.jfrRecording);
            }

            this.reportJfrFile(session, file);
        } catch (Throwable t) {
            this.reportException(t, null, pid);
        }

    }

    /**
     * Checks the dump file, optionally moves it to --attach-file, sets its owner and reports path
     * and length. With no VM found the file is null and the report shows fileName "" and
     * fileLength -1.
     */
    private void reportJfrFile(VmDescriptor session, File file) throws IOException {
        long length = -1L;
        String path = "";
        if (file != null) {
            path = file.getAbsolutePath();
            // A missing or empty dump is turned into an IOException, which the callers report
            // through reportException instead of a success element.
            if (!file.isFile()) {
                throw new IOException("jfr dump file " + file + " not found");
            }

            length = file.length();
            if (length == 0L) {
                throw new IOException("jfr dump file " + file + " empty");
            }

            if (this.options.attachFile != null) {
                File targetFile = new File(this.options.attachFile);
                // Comparing canonical paths keeps the code from deleting the dump itself when it
                // was already created at the requested path, for example when --attach-file points
                // at the same file through a relative path.
                if (!targetFile.getCanonicalFile().equals(file.getCanonicalFile())) {
                    // File.renameTo is platform dependent and may fail when the target exists, so
                    // the target is removed first; if the rename still fails the dump is copied
                    // and the source removed, or scheduled for deletion on exit when it cannot be
                    // deleted now.
                    targetFile.delete();
                    if (!file.renameTo(targetFile)) {
                        FileUtil.copyFile(file, targetFile);
                        if (!file.delete() && file.isFile()) {
                            file.deleteOnExit();
                        }
                    }

                    // From here on the report describes the moved file, so fileName and fileLength
                    // refer to the --attach-file location.
                    file = targetFile;
                    path = file.getAbsolutePath();
                }
            }

            if (this.options.attachUser != null && PosixFiles.supported) {
                // 384 is octal 0600: read and write for the owner only
                FileOwner.setOwner(file, 384, this.options.attachUser, this.options.attachGroup == null ? -1 : this.options.attachGroup);
            }
        }

        reportAttributes(session, new String[]{"fileName", String.valueOf(path), "fileLength", String.valueOf(length)});
    }

    /**
     * Skips input up to the start marker, then joins the following lines with no separator until
     * the end marker or end of input. For example lines "<a>", "<b/>", "</a>" give "<a><b/></a>".
     * If the start marker never arrives the result is an empty string.
     */
    private static String readJfrSettings() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));

        String line;
        while((line = reader.readLine()) != null && !line.equals("---ZENDENO_JFR_SETTINGS_START---")) {
            ;
        }

        StringBuilder builder = new StringBuilder();

        while((line = reader.readLine()) != null && !line.equals("---ZENDENO_JFR_SETTINGS_END---")) {
            builder.append(line);
        }

        return builder.toString();
    }

    /**
     * Prints attach hints for the VM, then the VM options the VM reports as needing removal, one
     * per line, under a heading; nothing is listed when there is no session or the collection is
     * empty.
     */
    private void reportRemoveOptions(AttachVm session) {
        printAttachHints(session);
        if (session != null) {
            Collection<String> flags = session.getVmOptionsToRemove();
            if (!flags.isEmpty()) {
                console.println(Messages.getString("remove.vm.options.console"));

                for (String s : flags) {
                    console.println(s);
                }
            }
        }

    }

    /**
     * Handles --attach-hprof-ui. With --attach-file the heap is written straight there; otherwise
     * a file created by DumpFiles only supplies the name, the heap goes to that name plus the VM's
     * heap dump extension, and the placeholder is deleted in the finally block whether or not the
     * dump worked.
     */
    private void dumpHeap() {
        int pid = this.options.attachHprofUi;

        try {
            String path = "";
            long length = -1L;
            AttachVm session = this.findSession(pid);
            if (session != null) {
                String targetFileName = this.options.attachFile;
                File dumpFile;
                if (targetFileName != null) {
                    dumpFile = new File(targetFileName);
                    session.dumpHeap(dumpFile.getAbsolutePath(), this.options.attachHprofAll);
                } else {
                    File file = DumpFiles.createHeapDumpFile(session.getPid(), session.getDumpLocation(), null);
                    dumpFile = new File(file.getParentFile(), file.getName() + session.getHeapDumpExtension());

                    try {
                        session.dumpHeap(dumpFile.getAbsolutePath(), this.options.attachHprofAll);
                    } finally {
                        if (!file.delete() && file.isFile()) {
                            file.deleteOnExit();
                        }

                    }
                }

                // A missing dump, or an empty one which is deleted first, becomes an IOException
                // reported through reportException.
                if (!dumpFile.isFile()) {
                    throw new IOException("heap dump file does not exist");
                }

                if (dumpFile.length() == 0L) {
                    dumpFile.delete();
                    throw new IOException("heap dump file is empty");
                }

                path = dumpFile.getAbsolutePath();
                length = dumpFile.length();
                if (this.options.attachUser != null && PosixFiles.supported) {
                    // 384 is octal 0600: read and write for the owner only
                    FileOwner.setOwner(dumpFile, 384, this.options.attachUser, this.options.attachGroup == null ? -1 : this.options.attachGroup);
                }
            }

            reportAttributes(session, new String[]{"fileName", String.valueOf(path), "fileLength", String.valueOf(length)});
        } catch (Throwable t) {
            this.reportException(t, null, pid);
        }

    }

    /**
     * Handles --attach-ui: loads the agent on a free port found by PortUtil and reports the port
     * and whether IPv6 is in use.
     */
    private void attachPort() {
        int pid = this.options.attachUi;
        AttachVm session = null;

        try {
            boolean ipv6 = false;
            int port = 0;
            session = this.findSession(pid);
            if (session != null) {
                port = PortUtil.findFreePort();
                String attachOptions = this.options.options;
                // When IPv6 is preferred, forceIPv6 is appended unless already present as a
                // substring, so "" becomes "forceIPv6" and "a=1" becomes "a=1,forceIPv6"; ipv6 is
                // also reported true when the user supplied forceIPv6 without that preference.
                if (IpSettings.isIpv6Preferred()) {
                    if (!attachOptions.contains("forceIPv6")) {
                        if (!attachOptions.isEmpty()) {
                            attachOptions = attachOptions + ",";
                        }

                        attachOptions = attachOptions + "forceIPv6";
                    }

                    ipv6 = true;
                } else if (attachOptions.contains("forceIPv6")) {
                    ipv6 = true;
                }

                session.loadAgent(port, this.addDebugOption(attachOptions));
            }

            reportAttributes(session, "port", String.valueOf(port), "ipv6", String.valueOf(ipv6));
        } catch (Throwable t) {
            this.reportException(t, session, pid);
        }

    }

    /**
     * Takes attribute name/value pairs; an odd count throws IllegalArgumentException. For {"port",
     * "8849", "ipv6", "false"} pairCount is 2 and two attributes are set after vmFound, which is
     * true only for a non-null session.
     */
    private void reportAttributes(VmDescriptor session, String... attributes) throws IOException {
        if (attributes.length % 2 != 0) {
            throw new IllegalArgumentException(Arrays.toString(attributes));
        } else {
            XMLElement element = new XMLElement("attach");
            element.setAttribute("vmFound", String.valueOf(session != null));
            int pairCount = attributes.length / 2;

            for(int i = 0; i < pairCount; ++i) {
                element.setAttribute(attributes[i * 2], attributes[i * 2 + 1]);
            }

            printXml(element);
            exit(0);
        }
    }

    /**
     * Writes an XML declaration line, then the element, then flushes, so each report is a complete
     * document on standard output.
     */
    public static void printXml(XMLElement element) throws IOException {
        System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        (new XMLWriter(System.out)).write(element, true);
        System.out.flush();
    }

    /**
     * Scans profilable VMs across all sessions and returns refresh() of the first one whose PID
     * matches, or null when none does.
     */
    private AttachVm findSession(int pid) throws AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        for (AttachVm session : this.getProfilableVms(VmDiscovery.SessionScope.ALL_SESSIONS)) {
            if (session.getPid() == pid) {
                return session.refresh();
            }
        }

        return null;
    }

    /**
     * Like findSession, but over all VMs; only AttachVm instances are refreshed, other descriptors
     * are returned as found.
     */
    private VmDescriptor findInstance(int pid) throws AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        for (VmDescriptor session : this.getAllVms(VmDiscovery.SessionScope.ALL_SESSIONS)) {
            if (session.getPid() == pid) {
                if (session instanceof AttachVm) {
                    return ((AttachVm) session).refresh();
                }
                return session;
            }
        }

        return null;
    }

    /**
     * Prints the failure as an attach element carrying the exception class, message, native
     * library directory, additional errors, VM options to remove and the owning user name when
     * known. An IOException while printing skips exit(0) and leads to exit(1).
     */
    private void reportException(Throwable throwable, AttachVm session, int pid) {
        try {
            XMLElement element = new XMLElement("attach");
            String className = throwable.getClass().getName();
            if (throwable instanceof CommercialVmException) {
                className = "_commercial";
            }

            element.setAttribute("exceptionClass", className);
            String message = throwable.getMessage();
            // A null message is reported as the text "<empty message>" so the attribute is always
            // present.
            element.setAttribute("exceptionMessage", message != null ? message : "<empty message>");
            if (throwable instanceof AgentNotLoadedException) {
                AgentNotLoadedException nle = (AgentNotLoadedException)throwable;
                if (nle.getNativeLibDirectory() != null) {
                    element.setAttribute("exceptionNativeLibDirectory", nle.getNativeLibDirectory().getAbsolutePath());
                }

                if (!nle.getAdditionalErrors().isEmpty()) {
                    StringBuilder collectedErrors = new StringBuilder();

                    // Each additional error is followed by a newline, so ["a", "b"] becomes
                    // "a\nb\n".
                    for (String err : nle.getAdditionalErrors()) {
                        collectedErrors.append(err).append("\n");
                    }

                    element.setAttribute("exceptionAdditionalErrors", collectedErrors.toString());
                }
            }

            if (session != null) {
                // Collecting the options to remove is best effort: any failure is ignored so the
                // exception report is still printed.
                try {
                    Collection<String> flags = session.getVmOptionsToRemove();
                    if (!flags.isEmpty()) {
                        StringBuilder options = new StringBuilder();

                        // Options are joined with single spaces, so ["-X1", "-X2"] becomes "-X1
                        // -X2".
                        for (String o : flags) {
                            if (options.length() > 0) {
                                options.append(" ");
                            }

                            options.append(o);
                        }

                        element.setAttribute("disableFlags", options.toString());
                    }
                } catch (Throwable t) {
                }
            }

            // getUserName is asked with the PID, so this also works when no session was found.
            String userName = getUserName(pid);
            if (userName != null && !userName.isEmpty()) {
                element.setAttribute("userName", userName);
            }

            printXml(element);
            exit(0);
        } catch (IOException e) {
            ;
        }

        exit(1);
    }

    /**
     * Handles --attach-list: prints a jvms element with the Java home, the data from ListingInfo,
     * one child per VM in the current session, then one child per other process whose PID is not
     * already listed.
     */
    private void listJvms() {
        List<VmDescriptor> sessions = this.getAllVms(VmDiscovery.SessionScope.CURRENT_SESSION_ONLY);

        try {
            XMLElement element = new XMLElement("jvms");
            element.setAttribute("myJavaHome", System.getProperty("java.home"));
            ListingInfo factory = new ListingInfo();
            factory.collect().writeTo(element);
            Set<Integer> seenPids = new HashSet();

            for (VmDescriptor session : sessions) {
                seenPids.add(session.getPid());
                element.addChild(session.toXml());
            }

            try {
                for (ProcessInfo process : ProcessLister.listProcesses(null, false)) {
                    // HashSet.add returns false for a PID already present, so a process that was
                    // already listed as a VM is not added twice.
                    if (seenPids.add(process.getProcessId())) {
                        element.addChild(process.toXmlElement());
                    }
                }
            } catch (Throwable t) {
                ;
            }

            printXml(element);
        } catch (IOException e) {
            handleException(e);
        }

    }

    /**
     * Asks only when neither --gui nor --offline is set and input is allowed; choice 0 is GUI,
     * anything else offline. Without a flag and with --noinput it would fall to GUI, but
     * Options.parse already rejects that combination.
     */
    private EnableApplication.ProfilingMode chooseMode() throws UserCanceledException {
        EnableApplication.ProfilingMode mode;
        if (!this.options.gui && !this.options.offline && !this.options.noInput) {
            int option = console.askOption(Messages.getString("select.profiling.mode.console"), new String[]{Messages.getString("profiling.mode.gui.console"), Messages.getString("profiling.mode.offline.console")}, null, 0, false, true);
            mode = option == 0 ? EnableApplication.ProfilingMode.GUI : EnableApplication.ProfilingMode.OFFLINE;
        } else if (this.options.offline) {
            mode = EnableApplication.ProfilingMode.OFFLINE;
        } else {
            mode = EnableApplication.ProfilingMode.GUI;
        }

        return mode;
    }

    /**
     * Gets the port first, then loads the agent with the user options plus address; the progress
     * indicator is reset in finally even when loading throws.
     */
    private void attachGui(AttachVm session) throws UserCanceledException, IOException, AgentNotInitializedException, AgentNotLoadedException, AgentNotSupportedException {
        int port = this.askPort();
        console.setStatusMessage(Messages.getString("loading.profiling.agent.console"));

        try {
            session.loadAgent(port, this.addDebugOption(this.buildGuiOptions()));
        } finally {
            console.setIndeterminateProgress(false);
        }

        console.println(Messages.getString("use.gui.to.connect.on.port.0", new Object[]{String.valueOf(port)}));
    }

    /**
     * Appends debugAttach only in debug mode, with a comma when needed: "" becomes "debugAttach"
     * and "a=1" becomes "a=1,debugAttach".
     */
    private String addDebugOption(String options) {
        if (debug) {
            if (!options.isEmpty()) {
                options = options + ",";
            }

            options = options + "debugAttach";
            debugLog("Options: " + options);
        }

        return options;
    }

    private String buildGuiOptions() {
        String options = this.options.options.trim();
        String address = this.options.address.trim();
        if (!address.isEmpty()) {
            if (!options.isEmpty()) {
                options = options + ",";
            }

            options = options + "address=" + address;
        }

        return options;
    }

    /**
     * A --port value is returned as given without a range check. Otherwise a free port is offered
     * as default and the question repeats until a number from 1 to 65535 is entered; a non-numeric
     * answer leaves port at 0, which triggers the warning and another round.
     */
    private int askPort() throws UserCanceledException {
        if (this.options.port != null) {
            return this.options.port;
        } else {
            String defaultPortStr = String.valueOf(PortUtil.findFreePort());
            int port = 0;

            do {
                try {
                    port = Integer.parseInt(console.askString(Messages.getString("enter.profiling.port.2.console"), defaultPortStr));
                } catch (NumberFormatException e) {
                    ;
                }

                if (port < 1 || port > 65535) {
                    printWarning(Messages.getString("invalid.input.for.port.console"));
                    port = 0;
                }
            } while(port == 0);

            return port;
        }
    }

    /**
     * Builds an option string that starts with "offline", then either the config session as
     * ",id=<id>,config=<path>" or the inline settings, then the user's --options, and loads the
     * agent with port 0. Example: "offline,id=12,config=/tmp/c.xml,foo".
     */
    private void attachOffline(AttachVm session) throws UserCanceledException, AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        StringBuilder builder = new StringBuilder();
        builder.append("offline");
        boolean autoRecordingConfigured = false;
        if (this.shouldUseConfigFile()) {
            EnableApplication.ConfigSession configSession = this.chooseConfigSession();
            builder.append(",id=").append(configSession.sessionId).append(",config=");
            // On Windows the short path name is used when it can be obtained; any failure falls
            // back to the full path.
            if (JavaVersion.isWindows()) {
                try {
                    builder.append(Win32Helper.getShortPathName(configSession.configPath));
                } catch (Throwable t) {
                    builder.append(configSession.configPath);
                }
            } else {
                builder.append(configSession.configPath);
            }
        } else {
            EnableApplication.OfflineOptions offlineOptions = this.collectOfflineOptions();
            offlineOptions.appendSettings(builder);
            autoRecordingConfigured = offlineOptions.hasAutoRecording();
        }

        if (!this.options.options.isEmpty()) {
            builder.append(",");
            builder.append(this.options.options);
        }

        console.setStatusMessage(Messages.getString("loading.profiling.agent.console"));

        try {
            session.loadAgent(0, this.addDebugOption(builder.toString()));
        } finally {
            console.setIndeterminateProgress(false);
        }

        // The closing message depends on whether inline settings included automated recording,
        // which is only tracked on the inline branch.
        if (autoRecordingConfigured) {
            console.println(Messages.getString("automated.recording.configured.console"));
        } else {
            console.println(Messages.getString("use.jpcontroller.to.start.recording.console"));
        }

    }

    /**
     * --config or --id always selects a config file. Otherwise the question is asked only when
     * input is allowed and no inline offline option was given, and the default answer is no.
     */
    private boolean shouldUseConfigFile() throws UserCanceledException {
        if (this.options.config == null && this.options.id == null) {
            return !this.options.noInput && !this.options.hasInlineOffline() ? console.askYesNo(Messages.getString("use.config.file.for.offline.console"), false) : false;
        } else {
            return true;
        }
    }

    /**
     * Starts from the command-line values; with --noinput they are returned unchanged. Otherwise
     * only settings still missing are asked for, and compact and ignore lists are asked only when
     * the profiled list is non-empty.
     */
    private EnableApplication.OfflineOptions collectOfflineOptions() throws UserCanceledException {
        EnableApplication.OfflineOptions offlineOptions = this.options.toOfflineOptions();
        if (this.options.noInput) {
            return offlineOptions;
        } else {
            console.println(Messages.getString("offline.session.options.console"));
            if (offlineOptions.callTreeMode == null) {
                offlineOptions.callTreeMode = this.askCallTreeMode();
            }

            if (offlineOptions.lineNumbers == null) {
                offlineOptions.lineNumbers = console.askYesNo(Messages.getString("record.line.numbers.console"), false);
            }

            if (!offlineOptions.hasSamplingFilters()) {
                offlineOptions.profilePackages = this.askPackageList(Messages.getString("enter.profile.packages.console"));
                if (!offlineOptions.profilePackages.isEmpty()) {
                    offlineOptions.profileEnabled = true;
                    offlineOptions.compactPackages = this.askPackageList(Messages.getString("enter.compact.packages.console"));
                    offlineOptions.compactEnabled = !offlineOptions.compactPackages.isEmpty();
                    offlineOptions.ignorePackages = this.askPackageList(Messages.getString("enter.ignore.packages.console"));
                    offlineOptions.ignoreEnabled = !offlineOptions.ignorePackages.isEmpty();
                }
            }

            this.offerAutoRecording(offlineOptions);
            return offlineOptions;
        }
    }

    /**
     * The yes/no question is skipped when inline recording options already exist. A snapshot file
     * is then required, and types, duration and delay are asked only when not given; an empty
     * duration or delay answer is stored as "" and later left out of the option string.
     */
    private void offerAutoRecording(EnableApplication.OfflineOptions offlineOptions) throws UserCanceledException {
        boolean offerAutoRecordingQuestion = offlineOptions.hasAutoRecording();
        if (!offerAutoRecordingQuestion) {
            offerAutoRecordingQuestion = console.askYesNo(Messages.getString("record.automatically.console"), false);
        }

        if (offerAutoRecordingQuestion) {
            console.println(Messages.getString("automated.recording.options.console"));

            while(offlineOptions.snapshotFile == null || offlineOptions.snapshotFile.isEmpty()) {
                offlineOptions.snapshotFile = console.askFile(Messages.getString("enter.snapshot.file.console"), "").trim();
                if (offlineOptions.snapshotFile.isEmpty()) {
                    printWarning(Messages.getString("snapshot.file.required.console"));
                }
            }

            if (offlineOptions.recordingTypes.isEmpty()) {
                offlineOptions.recordingTypes = this.askRecordingTypes();
            }

            if (offlineOptions.duration == null) {
                offlineOptions.duration = this.askDuration(Messages.getString("enter.recording.duration.console"));
            }

            if (offlineOptions.delay == null) {
                offlineOptions.delay = this.askDuration(Messages.getString("enter.recording.delay.console"));
            }

        }
    }

    /**
     * The async choice is offered only off Windows, so the indices are 0 sampling, 1
     * instrumentation and 2 async; the default branch covers index 0.
     */
    private String askCallTreeMode() throws UserCanceledException {
        List<String> options = new ArrayList(Arrays.asList(new String[]{Messages.getString("call.tree.sampling.console"), Messages.getString("call.tree.instrumentation.console")}));
        List values = new ArrayList(Arrays.asList(new String[]{"s", "i"}));
        if (!JavaVersion.isWindows()) {
            options.add(Messages.getString("call.tree.async.console"));
            values.add("a");
        }

        int option = console.askOption(Messages.getString("call.tree.collection.type.console"), options.toArray(new String[0]), (String[])values.toArray(new String[0]), 0, false, true);
        switch(option) {
            case 1:
                return "instrumentation";
            case 2:
                return "async";
            default:
                return "sampling";
        }
    }

    /**
     * Commas are refused because the agent option string uses commas between options; entries are
     * separated with ':' and split by splitList.
     */
    private List<String> askPackageList(String prompt) throws UserCanceledException {
        while(true) {
            String input = console.askString(prompt, "");
            if (!containsComma(input)) {
                return splitList(input);
            }

            printWarning(Messages.getString("filter.list.no.commas.console"));
        }
    }

    /**
     * CPU defaults to yes and allocation to no, then probes are offered; the whole set of
     * questions repeats until at least one type is selected.
     */
    private List<String> askRecordingTypes() throws UserCanceledException {
        while(true) {
            List<String> types = new ArrayList();
            if (console.askYesNo(Messages.getString("record.cpu.data.console"), true)) {
                types.add("cpu");
            }

            if (console.askYesNo(Messages.getString("record.allocation.data.console"), false)) {
                types.add("allocation");
            }

            types.addAll(this.askProbes());
            if (!types.isEmpty()) {
                return types;
            }

            printWarning(Messages.getString("select.at.least.one.recording.type.console"));
        }
    }

    /**
     * Selected indices refer to the array from customizableProbes, so each is mapped back through
     * that same array to the agent probe name; a null selection gives an empty list.
     */
    private List<String> askProbes() throws UserCanceledException {
        ProbeOption[] probes = customizableProbes();
        String[] options = new String[probes.length];

        for(int i = 0; i < probes.length; ++i) {
            options[i] = probes[i].getDisplayName();
        }

        int[] selectedProbes = console.askMultipleSelection(Messages.getString("select.recording.probes.console") + "\n", options, null, new int[0], true);
        List<String> types = new ArrayList();
        if (selectedProbes != null) {
            for (int index : selectedProbes) {
                types.add(AgentProbeNames.getName(probes[index].getAgentProbe()));
            }
        }

        return types;
    }

    /**
     * Returns every ProbeOption whose agent probe is not ALL_CUSTOM, in enum order; askProbes
     * depends on this order matching the displayed list.
     */
    private static ProbeOption[] customizableProbes() {
        List<ProbeOption> probes = new ArrayList();

        for (ProbeOption probe : ProbeOption.values()) {
            if (probe.getAgentProbe() != BuiltinProbe.ALL_CUSTOM) {
                probes.add(probe);
            }
        }

        return probes.toArray(new ProbeOption[0]);
    }

    /**
     * An empty answer is accepted and returned as ""; anything else must pass isDuration or the
     * question repeats.
     */
    private String askDuration(String prompt) throws UserCanceledException {
        while(true) {
            String duration = console.askString(prompt, "").trim();
            if (duration.isEmpty() || isDuration(duration)) {
                return duration;
            }

            printWarning(Messages.getString("invalid.recording.time.console"));
        }
    }

    /**
     * Repeats until a readable config file yields a session id, or stops after one pass with
     * --noinput. A missing or unparseable file clears configPath and retries; an unknown --id
     * falls through to normal selection; zero sessions, or several sessions with --noinput, end
     * the loop with sessionId still null, which leads to abort().
     */
    private EnableApplication.ConfigSession chooseConfigSession() throws UserCanceledException {
        String sessionId = null;

        String configPath;
        do {
            configPath = this.askConfigPath();
            File file = new File(configPath);
            if (!file.exists()) {
                printWarning(Messages.getString("specified.file.does.not.exist.console"));
                configPath = null;
            } else {
                List<EnableApplication.SessionInfo> sessions;
                try {
                    sessions = this.parseSessions(file);
                } catch (Exception e) {
                    printWarning(Messages.getString("file.not.a.config.file.console"));
                    configPath = null;
                    continue;
                }

                if (this.options.id != null) {
                    if (this.findSessionWithId(sessions, this.options.id) != null) {
                        sessionId = this.options.id;
                        break;
                    }

                    printWarning(Messages.getString("session.with.id.0.does.not.exist.console", new Object[]{this.options.id}));
                }

                int sessionCount = sessions.size();
                if (sessionCount == 0) {
                    printWarning(Messages.getString("no.sessions.in.config.file.console"));
                } else {
                    // A single session is used directly; several sessions are offered by name with
                    // their ids as keys and no default choice.
                    if (sessionCount != 1) {
                        if (this.options.noInput) {
                            printWarning(Messages.getString("specify.id.argument.console"));
                            break;
                        }

                        List<String> sessionNames = new ArrayList();
                        List<String> sessionIds = new ArrayList();

                        for (EnableApplication.SessionInfo session : sessions) {
                            sessionNames.add(session.name);
                            sessionIds.add(session.id);
                        }

                        int option = console.askOption(Messages.getString("choose.session.id.console"), sessionNames.toArray(new String[0]), sessionIds.toArray(new String[0]), -1, false, true);
                        sessionId = sessionIds.get(option);
                        break;
                    }

                    console.println(Messages.getString("using.single.session.console"));
                    sessionId = sessions.get(0).id;
                    break;
                }
            }
        } while(configPath == null && !this.options.noInput);

        if (configPath == null || sessionId == null) {
            abort();
        }

        // The config path is made absolute here because it is passed on inside the agent option
        // string.
        return new EnableApplication.ConfigSession(configPath != null ? new File(configPath).getAbsolutePath() : null, sessionId);
    }

    private EnableApplication.SessionInfo findSessionWithId(List<EnableApplication.SessionInfo> sessions, String id) {
        for (EnableApplication.SessionInfo session : sessions) {
            if (session.id.equals(id)) {
                return session;
            }
        }

        return null;
    }

    /**
     * Reads the config XML and returns one entry per session element under the sessions child that
     * has a non-empty id and a name; other session elements are skipped. The input stream is
     * closed in finally even if parsing throws, and parse errors propagate to chooseConfigSession.
     */
    private List<EnableApplication.SessionInfo> parseSessions(File file) throws Exception {
        List<EnableApplication.SessionInfo> sessions = new ArrayList();
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        FileInputStream in = new FileInputStream(file);
        IXMLElement rootElement;
        try {
            parser.setReader(new StdXMLReader(in));
            rootElement = (IXMLElement) parser.parse();
        } finally {
            in.close();
        }
        IXMLElement sessionsChild = rootElement.getFirstChildNamed("sessions");
        if (sessionsChild != null) {
            for (IXMLElement session : (Vector<IXMLElement>) sessionsChild.getChildrenNamed("session")) {
                String id = session.getAttribute("id", null);
                String name = session.getAttribute("name", null);
                if (id != null && !id.isEmpty() && name != null) {
                    sessions.add(new EnableApplication.SessionInfo(id, name));
                }
            }
        }

        return sessions;
    }

    /**
     * A --config value is returned every time without prompting; otherwise an explanation is shown
     * and a path is asked for with no default.
     */
    private String askConfigPath() throws UserCanceledException {
        if (this.options.config != null) {
            return this.options.config;
        } else {
            console.more(Messages.getString("session.export.explanation.console"));
            console.println();
            return console.askFile(Messages.getString("enter.path.to.config.file.console"), "");
        }
    }

    /**
     * Splits on ':' and drops blank parts after trimming, so " a : b::c " becomes [a, b, c]; null
     * gives an empty list.
     */
    private static List<String> splitList(String value) {
        List<String> result = new ArrayList();
        if (value == null) {
            return result;
        } else {
            for (String part : value.split(":")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }

            return result;
        }
    }

    /**
     * Returns the first value that is not a recognised recording type, or null when all are valid.
     */
    private static String firstInvalidOption(List<String> values) {
        for (String value : values) {
            if (!isKnownRecordingType(value)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Accepts cpu, allocation, the short form alloc, and every probe alias in AGENT_PROBES.
     */
    private static boolean isKnownRecordingType(String value) {
        return "cpu".equals(value) || "allocation".equals(value) || "alloc".equals(value) || AGENT_PROBES.containsKey(value);
    }

    private static String usageText() {
        return wrapList(allRecordingTypes());
    }

    /**
     * Lists canonical names only, cpu and allocation followed by each probe's name, for the usage
     * text; aliases such as alloc are not shown.
     */
    private static List<String> allRecordingTypes() {
        List<String> types = new ArrayList();
        types.add("cpu");
        types.add("allocation");

        for(BuiltinProbe probe : BuiltinProbe.values()) {
            if (probe != BuiltinProbe.ALL_CUSTOM) {
                types.add(AgentProbeNames.getName(probe));
            }
        }

        return types;
    }

    /**
     * Joins values with ", " on lines indented by eight spaces and ends with '.'. A value that
     * would push a line past 100 characters starts a new line without a trailing comma on the old
     * one. Example: at length 95 ", ab" fits at 99, but ", xyz" would reach 104, so "xyz" begins a
     * new indented line. An empty list gives the indent followed by ".".
     */
    private static String wrapList(List<String> values) {
        StringBuilder builder = new StringBuilder();
        StringBuilder line = new StringBuilder("        ");

        for (String value : values) {
            // A line still at exactly the indent length has no item yet, so the first value gets
            // no leading comma.
            String separator = line.length() == "        ".length() ? value : ", " + value;
            if (line.length() + separator.length() > 100) {
                builder.append(line).append('\n');
                line.setLength(0);
                line.append("        ").append(value);
            } else {
                line.append(separator);
            }
        }

        builder.append(line).append('.');
        return builder.toString();
    }

    /**
     * LinkedHashMap keeps insertion order; if two probes share an alias, the later probe
     * overwrites the earlier entry.
     */
    private static Map<String, BuiltinProbe> buildProbeMap() {
        Map<String, BuiltinProbe> probes = new LinkedHashMap();

        for(BuiltinProbe probe : BuiltinProbe.values()) {
            if (probe != BuiltinProbe.ALL_CUSTOM) {
                for (String name : AgentProbeNames.getAliases(probe)) {
                    probes.put(name, probe);
                }
            }
        }

        return probes;
    }

    /**
     * Accepts one or more ASCII digits optionally followed by s, m or h: "30", "10m" and "1h"
     * pass, while "", "m", "1.5h" and "-5s" fail. The number is never parsed, so there is no size
     * limit and no overflow.
     */
    private static boolean isDuration(String value) {
        int length = value.length();
        if (length == 0) {
            return false;
        } else {
            int numberLength = length;
            char last = value.charAt(length - 1);
            if (last >= '0' && last <= '9') {
                numberLength = length;
            } else {
                if (last != 's' && last != 'm' && last != 'h') {
                    return false;
                }

                numberLength = length - 1;
            }

            if (numberLength == 0) {
                return false;
            } else {
                for(int i = 0; i < numberLength; ++i) {
                    char character = value.charAt(i);
                    if (character < '0' || character > '9') {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Trims and maps null or blank input to null, so optional string options have a single
     * "absent" value.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        } else {
            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
    }

    private static boolean containsComma(String value) {
        // 44 is the character code of ','.
        return value != null && value.indexOf(44) >= 0;
    }

    /**
     * Flattens several colon-separated values into one list, so ["a:b", "c"] becomes [a, b, c].
     */
    private static List<String> splitAll(List<String> values) {
        List<String> result = new ArrayList();

        for (String value : values) {
            result.addAll(splitList(value));
        }

        return result;
    }

    /**
     * Joins with ':' without trailing separator; an empty list gives "".
     */
    private static String joinColon(List<String> values) {
        StringBuilder builder = new StringBuilder();

        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(":");
            }

            builder.append(value);
        }

        return builder.toString();
    }

    /**
     * Adds ",name=value" only for a non-null, non-empty value.
     */
    private static void appendOption(StringBuilder builder, String name, String value) {
        appendOptionIfSet(builder, name, value, false);
    }

    /**
     * enabled lets an empty value through, so a profile list that was given but is empty still
     * produces ",profile=", while null values are always skipped.
     */
    private static void appendOptionIfSet(StringBuilder builder, String name, String value, boolean enabled) {
        if (value != null && (enabled || !value.isEmpty())) {
            builder.append(",").append(name).append("=").append(value);
        }
    }

    /**
     * A null Boolean means not chosen and writes nothing; otherwise "true" or "false" is written.
     */
    private static void appendBooleanOption(StringBuilder builder, String name, Boolean value) {
        if (value != null) {
            appendOption(builder, name, value.toString());
        }

    }

    public static void main(String[] args) throws UserCanceledException {
        launch(new EnableApplication(), args);
    }

    /**
     * Package-visible wrapper of trimToNull, called by the Options inner class.
     */
    static String normalize(String value) {
        return trimToNull(value);
    }

    /**
     * Result of chooseConfigSession; both fields come straight from it and are written into the
     * agent option string by attachOffline.
     */
    private static class ConfigSession {
        private final String configPath;
        private final String sessionId;

        private ConfigSession(String configPath, String sessionId) {
            this.configPath = configPath;
            this.sessionId = sessionId;
        }
    }

    private static class SessionInfo {
        private final String id;
        private final String name;

        private SessionInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Session{id='" + this.id + '\'' + ", name='" + this.name + '\'' + '}';
        }
    }

    /**
     * Offline settings from arguments and prompts. A null field means not yet chosen and may be
     * asked for; each enabled flag marks a list as given even when it is empty.
     */
    private static class OfflineOptions {
        private String callTreeMode;
        private Boolean lineNumbers;
        private boolean profileEnabled;
        private List<String> profilePackages = new ArrayList();
        private boolean compactEnabled;
        private List<String> compactPackages = new ArrayList();
        private boolean ignoreEnabled;
        private List<String> ignorePackages = new ArrayList();
        private String snapshotFile;
        private List<String> recordingTypes = new ArrayList();
        private String duration;
        private String delay;

        private OfflineOptions() {
        }

        private boolean hasSamplingFilters() {
            return this.profileEnabled || this.compactEnabled || this.ignoreEnabled;
        }

        /**
         * Any snapshot, type list, duration or delay counts as automated recording, which skips
         * the yes/no question in offerAutoRecording.
         */
        private boolean hasAutoRecording() {
            return this.snapshotFile != null || !this.recordingTypes.isEmpty() || this.duration != null || this.delay != null;
        }

        /**
         * Appends options in a fixed order, each with a leading comma. Example: sampling mode,
         * line numbers true and profile [com.a] give
         * ",callTreeMode=sampling,lineNumbers=true,profile=com.a".
         */
        private void appendSettings(StringBuilder builder) {
            EnableApplication.appendOption(builder, "callTreeMode", this.callTreeMode);
            EnableApplication.appendBooleanOption(builder, "lineNumbers", this.lineNumbers);
            EnableApplication.appendOptionIfSet(builder, "profile", EnableApplication.joinColon(this.profilePackages), this.profileEnabled);
            EnableApplication.appendOptionIfSet(builder, "compact", EnableApplication.joinColon(this.compactPackages), this.compactEnabled);
            EnableApplication.appendOptionIfSet(builder, "ignore", EnableApplication.joinColon(this.ignorePackages), this.ignoreEnabled);
            EnableApplication.appendOption(builder, "snapshot", this.snapshotPath());
            EnableApplication.appendOption(builder, "recording", EnableApplication.joinColon(this.recordingTypes));
            EnableApplication.appendOption(builder, "duration", this.duration);
            EnableApplication.appendOption(builder, "delay", this.delay);
        }

        /**
         * A relative path is resolved with File.getAbsolutePath against this process's working
         * directory before it goes into the option string; null or empty values are returned
         * unchanged.
         */
        private String snapshotPath() {
            if (this.snapshotFile != null && !this.snapshotFile.isEmpty()) {
                File file = new File(this.snapshotFile);
                return file.isAbsolute() ? this.snapshotFile : file.getAbsolutePath();
            } else {
                return this.snapshotFile;
            }
        }
    }

    /**
     * Non-static inner class holding every parsed argument; run() and the mode methods read these
     * fields directly.
     */
    private class Options extends CommandLineOptions {
        private Integer pid;
        private boolean gui;
        private Integer port;
        private boolean offline;
        private String config;
        private String id;
        private boolean noInput;
        private String options = "";
        private String address = "";
        private String callTreeMode;
        private Boolean lineNumbers;
        private boolean hasProfile;
        private List<String> profilePackages = new ArrayList();
        private boolean hasCompact;
        private List<String> compactPackages = new ArrayList();
        private boolean hasIgnore;
        private List<String> ignorePackages = new ArrayList();
        private String snapshot;
        private List<String> recordingTypes = new ArrayList();
        private String duration;
        private String delay;
        private boolean attachList;
        private Integer attachUi;
        private Integer attachHprofUi;
        private boolean attachHprofAll;
        private String attachFile;
        private Integer attachUser;
        private Integer attachGroup;
        private Integer jfrStart;
        private boolean jfrDumpOnExit;
        private long jfrMaxSize;
        private String jfrBaseSettings;
        private boolean jfrCustomSettings;
        private Integer jfrStop;
        private Integer jfrDump;
        private Integer jfrRecording;
        private Integer jfrInfo;
        private Integer jfrUnlock;

        private Options() {
            super();
        }

        /**
         * Declares all options before super.parse, copies the values into fields, then checks
         * combinations. The order matters: noInput is forced for machine-readable modes only after
         * the noInput checks, so those modes need neither --gui nor --port.
         */
        @Override
        public void parse(String[] args) {
            ArgOption pidOpt = intOption('d', "pid");
            ArgOption guiOpt = flagOption('g', "gui");
            ArgOption portOpt = intOption('p', "port");
            ArgOption addressOpt = stringOption('a', "address");
            ArgOption offlineOpt = flagOption('o', "offline");
            ArgOption configOpt = stringOption('c', "config");
            ArgOption idOpt = stringOption('i', "id");
            ArgOption noInputOpt = flagOption('n', "noinput");
            ArgOption optionsOpt = longOnlyStringOption("options");
            ArgOption callTreeModeOpt = longOnlyStringOption("call-tree-mode");
            ArgOption lineNumbersOpt = longOnlyStringOption("line-numbers");
            ArgOption profileOpt = longOnlyStringOption("profile");
            ArgOption compactOpt = longOnlyStringOption("compact");
            ArgOption ignoreOpt = longOnlyStringOption("ignore");
            ArgOption snapshotOpt = longOnlyStringOption("snapshot");
            ArgOption recordingOpt = longOnlyStringOption("recording");
            ArgOption durationOpt = longOnlyStringOption("duration");
            ArgOption delayOpt = longOnlyStringOption("delay");
            ArgOption attachListOpt = longOnlyFlagOption("attach-list");
            ArgOption attachUiOpt = longOnlyIntOption("attach-ui");
            ArgOption attachHprofUiOpt = longOnlyIntOption("attach-hprof-ui");
            ArgOption attachHprofAllOpt = longOnlyFlagOption("attach-hprof-all");
            ArgOption attachFileOpt = longOnlyStringOption("attach-file");
            ArgOption attachUserOpt = longOnlyIntOption("attach-user");
            ArgOption attachGroupOpt = longOnlyIntOption("attach-group");
            ArgOption jfrStartOpt = longOnlyIntOption("jfr-start");
            ArgOption jfrMaxSizeOpt = longNumberOption("jfr-maxsize");
            ArgOption jfrDumpOnExitOpt = longOnlyFlagOption("jfr-dumponexit");
            ArgOption jfrBaseSettingsOpt = longOnlyStringOption("jfr-base-settings");
            ArgOption jfrCustomSettingsOpt = longOnlyFlagOption("jfr-custom-settings");
            ArgOption jfrStopOpt = longOnlyIntOption("jfr-stop");
            ArgOption jfrDumpOpt = longOnlyIntOption("jfr-dump");
            ArgOption jfrRecordingOpt = longOnlyIntOption("jfr-recording");
            ArgOption jfrInfoOpt = longOnlyIntOption("jfr-info");
            ArgOption jfrUnlockOpt = longOnlyIntOption("jfr-unlock");
            super.parse(args);
            this.pid = (Integer)this.getValue(pidOpt);
            this.gui = this.toBoolean(this.getValue(guiOpt));
            this.port = (Integer)this.getValue(portOpt);
            this.offline = this.toBoolean(this.getValue(offlineOpt));
            this.config = (String)this.getValue(configOpt);
            this.id = (String)this.getValue(idOpt);
            this.noInput = this.toBoolean(this.getValue(noInputOpt));
            // The empty-string field initializers are passed as defaults, so options and address
            // are compared and trimmed elsewhere without null checks.
            this.options = (String)this.getValueOrDefault(optionsOpt, this.options);
            this.address = (String)this.getValueOrDefault(addressOpt, this.address);
            this.callTreeMode = this.normalizeCallTreeMode((String)this.getValue(callTreeModeOpt));
            this.lineNumbers = this.parseBoolean((String)this.getValue(lineNumbersOpt), "--line-numbers");
            // getValues returns every occurrence of an option, so the presence flags are true even
            // for "--profile=" with nothing after it.
            List<Object> profileValues = this.getValues(profileOpt);
            List<Object> compactValues = this.getValues(compactOpt);
            List<Object> ignoreValues = this.getValues(ignoreOpt);
            this.hasProfile = !profileValues.isEmpty();
            this.hasCompact = !compactValues.isEmpty();
            this.hasIgnore = !ignoreValues.isEmpty();
            this.profilePackages = this.splitListOption(profileValues, "--profile");
            this.compactPackages = this.splitListOption(compactValues, "--compact");
            this.ignorePackages = this.splitListOption(ignoreValues, "--ignore");
            this.snapshot = EnableApplication.normalize((String)this.getValue(snapshotOpt));
            List<Object> recordingValues = this.getValues(recordingOpt);
            this.recordingTypes = this.validateList(recordingValues, "--recording");
            this.duration = this.validateDuration((String)this.getValue(durationOpt), "--duration");
            this.delay = this.validateDuration((String)this.getValue(delayOpt), "--delay");
            this.attachList = this.toBoolean(this.getValue(attachListOpt));
            this.attachUi = (Integer)this.getValue(attachUiOpt);
            this.attachHprofUi = (Integer)this.getValue(attachHprofUiOpt);
            this.attachHprofAll = this.toBoolean(this.getValue(attachHprofAllOpt));
            this.attachFile = (String)this.getValue(attachFileOpt);
            this.attachUser = (Integer)this.getValue(attachUserOpt);
            this.attachGroup = (Integer)this.getValue(attachGroupOpt);
            this.jfrStart = (Integer)this.getValue(jfrStartOpt);
            this.jfrDumpOnExit = this.toBoolean(this.getValue(jfrDumpOnExitOpt));
            this.jfrMaxSize = this.toLong(this.getValue(jfrMaxSizeOpt));
            this.jfrBaseSettings = (String)this.getValue(jfrBaseSettingsOpt);
            this.jfrCustomSettings = this.toBoolean(this.getValue(jfrCustomSettingsOpt));
            this.jfrStop = (Integer)this.getValue(jfrStopOpt);
            this.jfrDump = (Integer)this.getValue(jfrDumpOpt);
            this.jfrRecording = (Integer)this.getValue(jfrRecordingOpt);
            this.jfrInfo = (Integer)this.getValue(jfrInfoOpt);
            this.jfrUnlock = (Integer)this.getValue(jfrUnlockOpt);
            if (this.gui && this.offline) {
                this.fail("cannot specify --gui and --offline at the same time.");
            }

            if ((this.config != null || this.id != null) && this.hasInlineOffline()) {
                this.fail("cannot combine --config or --id with inline offline options.");
            }

            // Recording types, duration or delay without --snapshot is rejected, since offline
            // recording is keyed on a snapshot path.
            if (this.snapshot == null && this.hasInlineRecording()) {
                this.fail("specify --snapshot when using inline offline automated recording options.");
            }

            if (this.noInput) {
                if (!this.gui && !this.offline) {
                    this.fail("specify either --gui or --offline.");
                }

                if (this.gui && this.port == null) {
                    this.fail("Specify --port.");
                }
            }

            // Every machine-readable mode gets noInput so no question can block a caller reading
            // standard output.
            if (this.attachList || this.attachUi != null || this.attachHprofUi != null || this.jfrStart != null || this.jfrStop != null || this.jfrInfo != null || this.jfrDump != null || this.jfrUnlock != null) {
                this.noInput = true;
            }

        }

        /**
         * "instr" is accepted as a short form and turned into "instrumentation" before validation.
         */
        private String normalizeCallTreeMode(String value) {
            if ("instr".equals(value)) {
                value = "instrumentation";
            }

            return this.validateChoice(value, "--call-tree-mode", "sampling", "instrumentation", "async");
        }

        /**
         * null means the option was absent and passes through; any value not in the allowed list
         * triggers fail.
         */
        private String validateChoice(String value, String name, String... allowed) {
            if (value == null) {
                return null;
            } else {
                for (String allowedOne : allowed) {
                    if (allowedOne.equals(value)) {
                        return value;
                    }
                }

                this.fail("invalid value for " + name + ": " + value);
                return null;
            }
        }

        /**
         * Accepts true, yes or 1 and false, no or 0, compared case-sensitively; anything else
         * calls fail.
         */
        private Boolean parseBoolean(String value, String name) {
            if (value == null) {
                return null;
            } else if (!"true".equals(value) && !"yes".equals(value) && !"1".equals(value)) {
                if (!"false".equals(value) && !"no".equals(value) && !"0".equals(value)) {
                    this.fail("invalid value for " + name + ": " + value + ". Use true or false.");
                    return null;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        /**
         * Splits the values like any list option, then rejects the first unknown recording type by
         * name.
         */
        private List<String> validateList(List<Object> value, String name) {
            List<String> values = this.splitListOption(value, name);
            String invalid = EnableApplication.firstInvalidOption(values);
            if (invalid != null) {
                this.fail("invalid value for " + name + ": " + invalid);
            }

            return values;
        }

        /**
         * Each occurrence must be free of commas, then all are split on ':' and merged, so
         * "--profile=a:b --profile=c" gives [a, b, c].
         */
        private List<String> splitListOption(List<Object> values, String name) {
            List<String> stringValues = new ArrayList();

            for(Object o : values) {
                String value = (String)o;
                if (EnableApplication.containsComma(value)) {
                    this.fail(name + " values must be separated with ':' and must not contain commas.");
                }

                stringValues.add(value);
            }

            return EnableApplication.splitAll(stringValues);
        }

        /**
         * The value is trimmed first; a blank value counts as absent and returns null instead of
         * failing.
         */
        private String validateDuration(String value, String name) {
            String duration = EnableApplication.normalize(value);
            if (duration == null) {
                return null;
            } else {
                if (!EnableApplication.isDuration(duration)) {
                    this.fail("invalid value for " + name + ": " + duration + ". Use a number optionally followed by s, m or h.");
                }

                return duration;
            }
        }

        /**
         * Any call-tree mode, line-number setting or filter list given on the command line counts
         * as inline profile settings.
         */
        private boolean hasInlineProfile() {
            return this.callTreeMode != null || this.lineNumbers != null || this.hasProfile || this.hasCompact || this.hasIgnore;
        }

        private boolean hasInlineRecording() {
            return !this.recordingTypes.isEmpty() || this.duration != null || this.delay != null;
        }

        /**
         * Inline offline settings of any kind rule out --config and --id and skip the config-file
         * question.
         */
        private boolean hasInlineOffline() {
            return this.hasInlineProfile() || this.snapshot != null || this.hasInlineRecording();
        }

        /**
         * Lists are copied into new ArrayList instances, so the values gathered later by the
         * prompts stay apart from the parsed options.
         */
        private EnableApplication.OfflineOptions toOfflineOptions() {
            EnableApplication.OfflineOptions offlineOptions = new EnableApplication.OfflineOptions();
            offlineOptions.callTreeMode = this.callTreeMode;
            offlineOptions.lineNumbers = this.lineNumbers;
            offlineOptions.profileEnabled = this.hasProfile;
            offlineOptions.profilePackages = new ArrayList(this.profilePackages);
            offlineOptions.compactEnabled = this.hasCompact;
            offlineOptions.compactPackages = new ArrayList(this.compactPackages);
            offlineOptions.ignoreEnabled = this.hasIgnore;
            offlineOptions.ignorePackages = new ArrayList(this.ignorePackages);
            offlineOptions.snapshotFile = this.snapshot;
            offlineOptions.recordingTypes = new ArrayList(this.recordingTypes);
            offlineOptions.duration = this.duration;
            offlineOptions.delay = this.delay;
            return offlineOptions;
        }
    }

    /**
     * Result of chooseMode; run() loads the agent with attachGui for GUI and with attachOffline
     * for OFFLINE.
     */
    private static enum ProfilingMode {
        GUI,
        OFFLINE;
    }
}
