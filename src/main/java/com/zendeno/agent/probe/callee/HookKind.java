/*
 * Enumerates four hook kinds. toString gives the display name that is appended to target method
 * names when probe methods are generated, and each kind also holds a prefix.
 */
package com.zendeno.agent.probe.callee;

public enum HookKind {

    ENTER("Enter", "__ejt_i_enter_"),
    EXIT("Exit", "__ejt_i_exit_"),
    EXCEPTION("Exception", "__ejt_i_exception_"),
    PATCH("Patch", "__ejt_i_patch_");

    private final String displayName;
    private final String hookPrefix;

    private HookKind(String displayName, String hookPrefix) {
        this.displayName = displayName;
        this.hookPrefix = hookPrefix;
    }

    public String getHookPrefix() {
        return hookPrefix;
    }

    public String toString() {
        return displayName;
    }
}
