package com.zendeno.attach;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * The JVM could not load the native profiling agent.
 */
public class AgentNotLoadedException extends Exception {

    private final File nativeLibDirectory;
    private final Collection<String> additionalErrors;

    /**
     * @param nativeLibDirectory the directory from which the agent library was loaded
     * @param additionalErrors further error texts, for example from the JVM
     */
    public AgentNotLoadedException(String message, File nativeLibDirectory, Collection<String> additionalErrors, Throwable cause) {
        super(message, cause);
        this.nativeLibDirectory = nativeLibDirectory;
        this.additionalErrors = additionalErrors != null ? additionalErrors : Collections.<String>emptyList();
    }

    public File getNativeLibDirectory() {
        return nativeLibDirectory;
    }

    public Collection<String> getAdditionalErrors() {
        return additionalErrors;
    }
}
