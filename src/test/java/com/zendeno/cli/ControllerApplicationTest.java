package com.zendeno.cli;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControllerApplicationTest {

    @Test
    void commandFileNeedsNonInteractive() throws Exception {
        TargetJvm.Result result = TargetJvm.run(ControllerApplication.class, "-f", "commands.txt");
        assertEquals(1, result.exitCode);
        assertTrue(result.err.contains("cannot specify --command-file without --non-interactive."), result.err);
    }
}
