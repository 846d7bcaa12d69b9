package com.zendeno.attach;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.VirtualMachine;
import com.zendeno.app.AppPaths;
import com.zendeno.attach.jfr.JfrInfo;
import com.zendeno.attach.jfr.JfrSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.n3.nanoxml.IXMLElement;

/**
 * A local JVM of the current user that can be attached to: the profiling agent can be loaded into it, and it can
 * dump its heap and record with JFR.
 */
public class AttachVm extends VmDescriptor {

    /** The base name of the native agent library (libzendenoti.so, zendenoti.dll, libzendenoti.dylib). */
    public static final String AGENT_LIBRARY_NAME = "zendenoti";

    /** VM options that keep the agent from being loaded into a running JVM, or make that unsafe. */
    private static final String[] BLOCKING_VM_OPTIONS = {"-XX:-EnableDynamicAgentLoading", "-XX:+DisableAttachMechanism", "-Xshare:on"};

    private static final int MAX_DISPLAY_LENGTH = 100;

    public AttachVm(int pid, String description) {
        super(pid, description);
    }

    /**
     * Reads the current state of the JVM.
     * @return this JVM
     */
    public AttachVm refresh() throws IOException, AgentNotSupportedException {
        readProperties();
        return this;
    }

    /**
     * @return a short name of the JVM that can be part of a file name: the simple name of its main class or jar
     */
    public String getName() {
        String description = getDescription();
        String main = description.isEmpty() ? "" : description.split("\\s+")[0];
        main = main.substring(Math.max(main.lastIndexOf('/'), main.lastIndexOf('\\')) + 1);
        if (main.toLowerCase().endsWith(".jar")) {
            main = main.substring(0, main.length() - 4);
        } else if (main.lastIndexOf('.') >= 0) {
            main = main.substring(main.lastIndexOf('.') + 1);
        }
        main = main.replaceAll("[^A-Za-z0-9_.-]", "_");
        return main.isEmpty() ? String.valueOf(getPid()) : main;
    }

    public String getDisplayName() {
        String description = getDescription();
        if (description.length() > MAX_DISPLAY_LENGTH) {
            description = description.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
        }
        return (description.isEmpty() ? Messages.getString("unknown.main.class.console") : description) + " [" + getPid() + "]";
    }

    /**
     * @return whether the profiling agent is loaded in this JVM
     */
    public boolean isProfiled() {
        String libraryName = System.mapLibraryName(AGENT_LIBRARY_NAME);
        File maps = new File("/proc/" + getPid() + "/maps");
        if (maps.canRead()) {
            try {
                return new String(Files.readAllBytes(maps.toPath()), StandardCharsets.UTF_8).contains("/" + libraryName);
            } catch (IOException ignored) {
                // fall back to the command line
            }
        }
        return getAgentPathOptions() != null;
    }

    /**
     * @return the options of the -agentpath VM option that loads the profiling agent, null if there is none
     */
    private String getAgentPathOptions() {
        String jvmArgs = getAgentProperty("sun.jvm.args");
        if (jvmArgs != null) {
            String libraryName = System.mapLibraryName(AGENT_LIBRARY_NAME);
            for (String arg : jvmArgs.split("\\s+")) {
                int pos = arg.indexOf(libraryName);
                if (arg.startsWith("-agentpath:") && pos >= 0) {
                    String rest = arg.substring(pos + libraryName.length());
                    return rest.startsWith("=") ? rest.substring(1) : "";
                }
            }
        }
        return null;
    }

    private String getAgentOption(String name) {
        String options = getAgentPathOptions();
        if (options != null) {
            for (String option : options.split(",")) {
                if (option.startsWith(name + "=")) {
                    return option.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /**
     * @return the port the profiling agent listens on, as given in the agent options; null if not known
     */
    public String getPort() {
        return getAgentOption("port");
    }

    /**
     * @return the heart beat interval in seconds from the agent options, 0 if none
     */
    public int getHeartBeat() {
        String heartBeat = getAgentOption("heartBeat");
        try {
            return heartBeat != null ? Integer.parseInt(heartBeat) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isOpenJ9() {
        String vmName = getSystemProperty("java.vm.name");
        return vmName != null && vmName.contains("OpenJ9");
    }

    public boolean isClassSharingEnabled() {
        String vmInfo = getSystemProperty("java.vm.info");
        return vmInfo != null && vmInfo.contains("sharing");
    }

    /**
     * @return the VM options of this JVM that keep the agent from being loaded
     */
    public Collection<String> getVmOptionsToRemove() {
        String jvmArgs = getAgentProperty("sun.jvm.args");
        if (jvmArgs == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String arg : jvmArgs.split("\\s+")) {
            for (String blocking : BLOCKING_VM_OPTIONS) {
                if (arg.equals(blocking)) {
                    result.add(arg);
                }
            }
        }
        return result;
    }

    /**
     * @return the file extension of heap dumps of this JVM: .hprof for HotSpot, .phd for OpenJ9
     */
    public String getHeapDumpExtension() {
        return isOpenJ9() ? ".phd" : ".hprof";
    }

    /**
     * @return whether the heap dump can include objects that are no longer referenced
     */
    public boolean supportsUnreferencedObjects() {
        return !isOpenJ9();
    }

    /**
     * Dumps the heap of the JVM (HotSpotDiagnosticMXBean.dumpHeap). The JVM writes the file, which must not exist yet.
     * @param all true to include objects that are no longer referenced, false for live objects only
     */
    public void dumpHeap(String path, boolean all) throws IOException, AgentNotSupportedException {
        // the JVM only writes files with the extension .hprof
        File file = new File(path);
        File hprofFile = path.endsWith(".hprof") ? file : new File(path + ".hprof");
        invokeMBean("com.sun.management:type=HotSpotDiagnostic", "dumpHeap", new Object[] {hprofFile.getPath(), !all},
            String.class.getName(), boolean.class.getName());
        if (hprofFile != file && !hprofFile.renameTo(file)) {
            throw new IOException("cannot rename " + hprofFile + " to " + file);
        }
    }

    /**
     * Starts a JFR recording named {@value #JFR_RECORDING_NAME}.
     */
    public void startJfrRecording(boolean dumpOnExit, JfrSettings settings) throws IOException, AgentNotSupportedException, CommercialVmException {
        List<String> arguments = new ArrayList<>();
        arguments.add("name=" + JFR_RECORDING_NAME);
        if (dumpOnExit) {
            arguments.add("dumponexit=true");
        }
        File settingsFile = settings.createSettingsFile();
        try {
            settings.appendArguments(arguments, settingsFile);
            executeDiagnosticCommand("jfrStart", arguments.toArray(new String[0]));
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("commercial")) {
                throw new CommercialVmException(e.getMessage());
            }
            throw e;
        } finally {
            if (settingsFile != null) {
                settingsFile.delete();
            }
        }
    }

    /**
     * Writes the data of a running JFR recording to the file.
     * @param recording the id of the recording; null for the recording that jpenable started
     */
    public void dumpJfrRecording(String path, Integer recording) throws IOException, AgentNotSupportedException {
        String name = recording != null ? String.valueOf(recording) : JFR_RECORDING_NAME;
        executeDiagnosticCommand("jfrDump", "name=" + name, "filename=" + quote(path));
    }

    /**
     * @return the JFR recordings of the JVM (JFR.check)
     */
    public JfrInfo getJfrInfo() throws IOException {
        try {
            return JfrInfo.parse(executeDiagnosticCommand("jfrCheck"));
        } catch (AgentNotSupportedException e) {
            return JfrInfo.unavailable();
        }
    }

    /**
     * Asks the JVM to unlock its commercial features (VM.unlock_commercial_features; older vendor JVMs need it for JFR).
     * @return true if the JVM did it, false if it does not have the command
     */
    public boolean unlockCommercialFeatures() throws IOException {
        try {
            executeDiagnosticCommand("vmUnlockCommercialFeatures");
            return true;
        } catch (AgentNotSupportedException e) {
            return false;
        }
    }

    /**
     * Loads the native profiling agent into the JVM:
     * &lt;install dir&gt;/bin/&lt;platform&gt;/&lt;agent library&gt; through the attach API.
     * @param port the port the agent listens on for the GUI, 0 for none (offline mode)
     * @param options further agent options, comma-separated
     */
    public void loadAgent(int port, String options) throws IOException, AgentNotInitializedException, AgentNotLoadedException, AgentNotSupportedException {
        File libraryDir = NativeLibraryLocator.getLibraryDir(AppPaths.getInstallDir());
        File library = new File(libraryDir, System.mapLibraryName(AGENT_LIBRARY_NAME));
        String agentOptions = options;
        if (port > 0) {
            agentOptions = "port=" + port + (options.isEmpty() ? "" : "," + options);
        }
        if (!library.isFile()) {
            throw new AgentNotLoadedException("the agent library " + library + " does not exist", libraryDir,
                Collections.<String>emptyList(), null);
        }
        VirtualMachine vm = attach();
        try {
            vm.loadAgentPath(library.getAbsolutePath(), agentOptions);
        } catch (AgentLoadException e) {
            throw new AgentNotLoadedException(e.getMessage(), libraryDir, Collections.singletonList(String.valueOf(e)), e);
        } catch (AgentInitializationException e) {
            throw new AgentNotInitializedException(e.getMessage() + " (return value " + e.returnValue() + ")", e);
        } finally {
            vm.detach();
        }
    }

    @Override
    public IXMLElement toXml() {
        IXMLElement element = super.toXml();
        element.setAttribute("name", getName());
        element.setAttribute("profiled", String.valueOf(isProfiled()));
        return element;
    }
}
