package com.zendeno.attach;

/**
 * The JVM refuses an operation because it needs the JVM's commercial features, which are locked.
 */
public class CommercialVmException extends Exception {

    public CommercialVmException(String message) {
        super(message);
    }
}
