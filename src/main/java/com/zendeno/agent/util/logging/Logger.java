/*
 * Receives progress messages, for example of a heap dump.
 */
package com.zendeno.agent.util.logging;

public interface Logger {
    void log(String message);
}
