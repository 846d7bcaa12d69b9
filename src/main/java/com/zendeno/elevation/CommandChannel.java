package com.zendeno.elevation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The connection of the helper service to its parent process. The parent opened the server socket and gave the
 * helper its port and a secret. After accepting the connection, the parent sends the secret (DataOutput.writeUTF),
 * so the helper only serves commands from the process that started it.
 */
public class CommandChannel {
    private final Socket socket;

    private CommandChannel(Socket socket) {
        this.socket = socket;
    }

    /**
     * Reads the parent's secret from the socket and compares it with the expected one.
     *
     * @throws IOException if the parent sent another secret; the socket is closed then
     */
    public static CommandChannel open(Socket socket, String secret) throws IOException {
        String received = new DataInputStream(socket.getInputStream()).readUTF();
        if (!MessageDigest.isEqual(received.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
            socket.close();
            throw new IOException("Wrong secret from the parent process, connection refused");
        }
        return new CommandChannel(socket);
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
