package com.zendeno.attach;

/**
 * The JVM does not support the requested operation, for example because it cannot be attached to.
 */
public class AgentNotSupportedException extends Exception {

    public AgentNotSupportedException(String message) {
        super(message);
    }

    public AgentNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
