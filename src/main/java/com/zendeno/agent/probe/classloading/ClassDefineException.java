/*
 * Checked exception that only wraps a cause given to its constructor.
 */
package com.zendeno.agent.probe.classloading;

public class ClassDefineException extends Exception {
    public ClassDefineException(Throwable cause) {
        super(cause);
    }
}
