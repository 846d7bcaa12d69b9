package com.zendeno.attach;

/**
 * The profiling agent was loaded into the JVM, but its initialization failed.
 */
public class AgentNotInitializedException extends Exception {

    public AgentNotInitializedException(String message, Throwable cause) {
        super(message, cause);
    }
}
