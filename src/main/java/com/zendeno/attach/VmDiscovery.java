package com.zendeno.attach;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Finds the JVMs running on this computer through the JDK's attach API.
 */
public class VmDiscovery {

    /** Which JVMs are looked for. */
    public enum SessionScope {
        /** JVMs of all users and login sessions that this process can see. */
        ALL_SESSIONS,
        /** Only JVMs of the current user. */
        CURRENT_SESSION_ONLY
    }

    /**
     * @return the local JVMs except this one: {@link AttachVm}s for JVMs of the current user, and for
     * {@link SessionScope#ALL_SESSIONS} also {@link ExternalVm}s for JVMs of other users
     */
    public static List<VmDescriptor> findVms(SessionScope scope) {
        long ownPid = ProcessHandle.current().pid();
        Optional<String> ownUser = ProcessHandle.current().info().user();
        List<VmDescriptor> result = new ArrayList<>();
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            int pid;
            try {
                pid = Integer.parseInt(descriptor.id());
            } catch (NumberFormatException e) {
                continue;
            }
            if (pid == ownPid) {
                continue;
            }
            Optional<ProcessHandle> process = ProcessHandle.of(pid);
            Optional<String> user = process.isPresent() ? process.get().info().user() : Optional.<String>empty();
            if (user.isPresent() && ownUser.isPresent() && !user.get().equals(ownUser.get())) {
                if (scope == SessionScope.ALL_SESSIONS) {
                    result.add(new ExternalVm(pid, descriptor.displayName(), user.get()));
                }
            } else {
                result.add(new AttachVm(pid, descriptor.displayName()));
            }
        }
        return result;
    }
}
