/*
 * Holds a process-wide, replaceable source of ProbeThreadManager instances. Each getThreadManager
 * call goes to the source set last, and DefaultThreadManagerSource, the starting source, asks
 * ZendeNoThreadManager for its instance.
 */
package com.zendeno.agent;

public class ThreadManagers {
    private static ThreadManagerSource provider = new DefaultThreadManagerSource();

    public static void setProvider(ThreadManagerSource threadManagerSource) {
        provider = threadManagerSource;
    }

    public static ProbeThreadManager getThreadManager() {
        // The provider is read on every call, so a source set later affects all later callers.
        return provider.getThreadManager();
    }

    public static interface ThreadManagerSource {
        ProbeThreadManager getThreadManager();
    }

    public static class DefaultThreadManagerSource implements ThreadManagerSource {
        @Override
        public ProbeThreadManager getThreadManager() {
            return ZendeNoThreadManager.getZendeNoThreadManager();
        }
    }

}
