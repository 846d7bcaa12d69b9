package com.zendeno.attach;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Lists the processes of the operating system.
 */
public class ProcessLister {

    /**
     * @param user only processes of this user; null for all users
     * @param javaOnly only processes whose executable is a java launcher
     * @return the processes whose command is known, except this one
     */
    public static List<ProcessInfo> listProcesses(String user, boolean javaOnly) {
        long ownPid = ProcessHandle.current().pid();
        List<ProcessInfo> result = new ArrayList<>();
        for (Iterator<ProcessHandle> processes = ProcessHandle.allProcesses().iterator(); processes.hasNext(); ) {
            ProcessHandle process = processes.next();
            ProcessHandle.Info info = process.info();
            Optional<String> command = info.command();
            Optional<String> processUser = info.user();
            if (process.pid() == ownPid || !command.isPresent() || process.pid() > Integer.MAX_VALUE) {
                continue;
            }
            if (user != null && !user.equals(processUser.orElse(null))) {
                continue;
            }
            if (javaOnly && !command.get().matches(".*[/\\\\]javaw?(\\.exe)?$")) {
                continue;
            }
            String arguments = info.arguments().isPresent() ? String.join(" ", info.arguments().get()) : null;
            result.add(new ProcessInfo((int)process.pid(), command.get(), arguments, processUser.orElse(null)));
        }
        return result;
    }
}
