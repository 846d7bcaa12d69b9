package com.zendeno.elevation;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A command that the parent process sends to the helper service. The helper executes it, writes the result
 * and then lets the command finish its reply.
 */
public interface RemoteCommand extends Serializable {

    Object execute() throws Exception;

    void finish(ObjectOutputStream out) throws IOException;
}
