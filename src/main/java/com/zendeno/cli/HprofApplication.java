/*
 * Command-line tool that writes a heap dump of a local JVM to a file. run selects the VM, by the
 * -p pid or interactively. It then decides whether to include unreferenced objects, derives a
 * free, writable target path through resolveDumpFile and chooseDumpFileName, and asks the VM to
 * dump its heap there. When -p is given, no prompts are shown: the -a flag and the -f name, or a
 * default name, are used as they are. The exit status is 1 only when the agent is not supported.
 */
package com.zendeno.cli;

import com.ejt.framework.util.args.ArgOption;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.Messages;
import com.zendeno.attach.AttachVm;
import com.zendeno.cli.options.CommandLineOptions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class HprofApplication extends CommandLineApplication {
    @Override
    protected void printUsage() {
        console.println(Messages.getStringOrDefault("jpdump.usage", "Usage: jpdump [options]\n" +
                "\n" +
                "jpdump dumps the heap from a locally running JVM to a file.\n" +
                "Hotspot VMs produce HPROF files, OpenJ9 VMs PHD files.\n" +
                "HPROF and PHD files can then be opened in the ZendeNo GUI.\n" +
                "\n" +
                "* if no argument is given, jpdump lists all locally running JVMs.\n" +
                "* with the following arguments, you can partially or completely supply the\n" +
                "  entire user input on the command line:\n" +
                "\n" +
                "  -p  --pid=<PID>    The PID of the JVM whose heap should be dumped\n" +
                "                     With a specified PID, no further questions will be asked.\n" +
                "  -a  --all          Save all objects. If not specified, only live objects are\n" +
                "                     dumped\n" +
                "  -f  --file=<PATH>  Path to the dump file. If not specified, the dump file\n" +
                "                     <VM name>.hprof is written in the current directory.\n" +
                "                     If the file already exists, a number is appended.\n" +
                "  -h  --help         Show this help\n" +
                "\n" +
                "Note that the JVM has to be running as the same user as jpdump, otherwise\n" +
                "ZendeNo cannot connect to it."));
        // The Windows service note is also printed on other systems when Windows help is
        // explicitly requested.
        if (JavaVersion.isWindows() || isWindowsHelpRequested()) {
            console.print(Messages.getStringOrDefault("jpdump.windows.usage", "An exception are Windows services running under the local system account if you\n" +
                "list them interactively with jpdump."));
        }
        console.println();
        terminate();
    }

    private class HprofOptions extends CommandLineOptions {
        /**
         * Stays null when -p is absent; the other methods treat a null pid as the signal to prompt
         * the user.
         */
        private Integer pid;
        private String fileName;
        private boolean allObjects;

        @Override
        public void parse(String[] args) {
            ArgOption pidOpt = intOption('p', "pid");
            ArgOption fileOpt = stringOption('f', "file");
            ArgOption allOpt = flagOption('a', "all");
            super.parse(args);
            pid = (Integer) getValue(pidOpt);
            fileName = (String) getValue(fileOpt);
            allObjects = toBoolean(getValue(allOpt));
        }
    }

    private HprofOptions options = new HprofOptions();

    @Override
    protected CommandLineOptions getOptions() {
        return options;
    }

    @Override
    protected void run() throws UserCanceledException {
        initialize();
        int exitStatus = 0;
        AttachVm targetVm = null;
        try {
            // A null pid lets selectVm list all local JVMs; a null result skips the dump, and the
            // run still exits with status 0.
            targetVm = selectVm(VmFilter.ALL, options.pid);
            if (targetVm != null) {
                // The user is asked, or the -a flag read, only when the VM supports keeping
                // unreferenced objects; otherwise false is passed.
                boolean keepUnreferenced = targetVm.supportsUnreferencedObjects() && shouldKeepUnreferenced();
                File targetFile = resolveDumpFile(targetVm);

                console.println();
                console.println(Messages.getString("creating.heap.dump.file.0", targetFile));

                console.setStatusMessage(Messages.getString("dumping.heap.console"));
                try {
                    targetVm.dumpHeap(targetFile.getPath(), keepUnreferenced);
                } finally {
                    console.setIndeterminateProgress(false);
                }
            }
        } catch (AgentNotSupportedException e) {
            printWarning(Messages.getString("agent.not.supported", e.getMessage()));
            printAttachHints(targetVm);
            exitStatus = 1;
        } catch (UserCanceledException e) {
            // ignore
        } catch (IOException e) {
            printAttachHints(targetVm);
            handleException(e);
        }

        exit(exitStatus);
    }

    private boolean shouldKeepUnreferenced() throws UserCanceledException {
        // With a pid given, the -a flag decides without asking; otherwise the prompt defaults to
        // no.
        if (options.pid != null) {
            return options.allObjects;
        }
        return console.askYesNo(Messages.getString("dump.unreferenced.objects.console"), false);
    }

    private File resolveDumpFile(AttachVm targetVm) throws UserCanceledException, IOException {
        String fileName = chooseDumpFileName(targetVm);
        // Example: with extension ".hprof", a name "dump" becomes "dump.hprof", while "DUMP.HPROF"
        // is kept because the comparison lowercases the name.
        if (!fileName.toLowerCase().endsWith(targetVm.getHeapDumpExtension())) {
            fileName += targetVm.getHeapDumpExtension();
        }

        File targetFile = new File(fileName).getCanonicalFile();
        // If the parent directory is not writable, the same file name is used in the user's home
        // directory.
        if (!isDirectoryWritable(targetFile)) {
            targetFile = new File(System.getProperty("user.home"), targetFile.getName());
            console.println(Messages.getString("file.not.writable.use.home.dir.console"));
        }

        String targetFileName = targetFile.getName();
        String baseName = targetFileName;
        int number = 0;
        // Numbers are appended before the extension until a free name is found, e.g.
        // "vm_app.hprof" becomes "vm_app_1.hprof", then "vm_app_2.hprof"; the strip relies on the
        // name ending with the extension, which the step above ensures.
        while (targetFile.exists()) {
            targetFileName = baseName.substring(0, baseName.length() - targetVm.getHeapDumpExtension().length()) + "_" + (++number) + targetVm.getHeapDumpExtension();
            targetFile = new File(targetFile.getParent(), targetFileName).getCanonicalFile();
        }
        if (!targetFileName.equals(baseName)) {
            console.println(Messages.getString("file.exists.name.changed.to.0", targetFileName));
        }
        return targetFile;
    }

    private static boolean isDirectoryWritable(File file) {
        try {
            // Files.isWritable is reached through reflection, so the class works on runtimes
            // without java.nio.file. Any failure, including a file with no parent directory,
            // counts as writable.
            Class<?> pathType = Class.forName("java.nio.file.Path");
            Method toPathMethod = File.class.getDeclaredMethod("toPath");
            Class<?> filesType = Class.forName("java.nio.file.Files");
            Method isWritableMethod = filesType.getDeclaredMethod("isWritable", pathType);
            return (Boolean)isWritableMethod.invoke(null, toPathMethod.invoke(file.getParentFile()));
        } catch (Exception ignored) {
            return true;
        }
    }

    private String chooseDumpFileName(AttachVm targetVm) throws UserCanceledException {
        // Built before the checks below because it is both the non-interactive fallback and the
        // default answer at the prompt.
        String defaultFileName = "vm_" + targetVm.getName() + targetVm.getHeapDumpExtension();
        // An explicit -f name has the highest priority, then the default when a pid was given;
        // only otherwise is the user asked.
        if (options.fileName != null) {
            return options.fileName;
        }
        if (options.pid != null) {
            return defaultFileName;
        }
        console.more(Messages.getString("hprof.extension.explanation.console", targetVm.getHeapDumpExtension()));
        console.println();
        return console.askFile(Messages.getString("enter.file.name.for.hprof.console", targetVm.getDisplayName()), defaultFileName);
    }

    public static void main(String[] args) throws UserCanceledException {
        launch(new HprofApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpdump";
    }
}
