/*
 * Stand-in for the maker's com.ejt.framework.util.PortUtil, which cannot be had. Only the member the project calls.
 */
package com.ejt.framework.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public class PortUtil {

    /**
     * @return a TCP port that is free on this machine at the time of the call (the system picks it)
     */
    public static int findFreePort() {
        try {
            ServerSocket socket = new ServerSocket(0);
            try {
                return socket.getLocalPort();
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
