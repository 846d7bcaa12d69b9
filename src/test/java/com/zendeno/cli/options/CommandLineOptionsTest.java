package com.zendeno.cli.options;

import com.ejt.framework.util.args.ArgOption;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandLineOptionsTest {

    /** Options like those of the programs: -p/--pid number, -a/--all flag, -f/--file text, --profile repeatable. */
    private static class TestOptions extends CommandLineOptions {
        ArgOption pid, all, file, profile;

        @Override
        public void parse(String[] args) {
            pid = intOption('p', "pid");
            all = flagOption('a', "all");
            file = stringOption('f', "file");
            profile = longOnlyStringOption("profile");
            super.parse(args);
        }
    }

    private static TestOptions parse(String... args) {
        TestOptions options = new TestOptions();
        options.parse(args);
        return options;
    }

    @Test
    void readsShortAndLongForms() {
        TestOptions options = parse("-ap", "12", "--file=x.hprof", "--profile", "a:b", "--profile=c", "rest");
        assertEquals(12, options.getValue(options.pid));
        assertTrue(options.toBoolean(options.getValue(options.all)));
        assertEquals("x.hprof", options.getValue(options.file));
        assertEquals(List.of("a:b", "c"), options.getValues(options.profile));
        assertArrayEquals(new String[] {"rest"}, options.getRemainingArgs());
        assertFalse(options.isHelpRequested());
    }

    @Test
    void helpIsRecognized() {
        assertTrue(parse("-h").isHelpRequested());
        assertTrue(parse("--help").isHelpRequested());
    }

    @Test
    void rejectsWrongCommandLines() {
        assertEquals("unknown option -x", assertThrows(CommandLineOptions.OptionException.class, () -> parse("-x")).getMessage());
        assertEquals("unknown option --bogus", assertThrows(CommandLineOptions.OptionException.class, () -> parse("--bogus")).getMessage());
        assertEquals("option --pid requires a value", assertThrows(CommandLineOptions.OptionException.class, () -> parse("--pid")).getMessage());
        assertEquals("option -p requires a value", assertThrows(CommandLineOptions.OptionException.class, () -> parse("-p")).getMessage());
        assertThrows(CommandLineOptions.OptionException.class, () -> parse("-p", "abc"));
        assertThrows(CommandLineOptions.OptionException.class, () -> parse("--all=yes"));
    }
}
