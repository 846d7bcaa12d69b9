/*
 * The logger used where no other is passed: it writes each message as a line to standard error.
 */
package com.zendeno.agent.util.logging;

public class LoggerHolder {
    public static Logger logger = new Logger() {
        public void log(String message) {
            System.err.println(MessageUtil.PREFIX + message);
        }
    };
}
