package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * Decides whether a file operation is recorded.
 */
public interface FileFilterScript {
    public boolean isRecorded(ScriptContext ctx, String fileInfo) throws Exception;
}
