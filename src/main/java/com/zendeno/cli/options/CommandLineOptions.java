package com.zendeno.cli.options;

import com.ejt.framework.util.args.ArgOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options of a command-line program. Subclasses register their options in parse(String[]) and then call
 * super.parse(args), which reads the arguments.
 * <p>
 * Syntax: short options {@code -p 123}, {@code -p123} and grouped flags {@code -an}; long options {@code --pid=123}
 * and {@code --pid 123}; {@code --} ends the options. Arguments that are not options are kept as remaining arguments.
 * {@code -h} and {@code --help} request the usage. An unknown option, a missing value or a bad number fails with a
 * {@link OptionException}.
 */
public class CommandLineOptions {

    private final List<ArgOption> registered = new ArrayList<>();
    private final Map<ArgOption, List<Object>> values = new LinkedHashMap<>();
    private final List<String> remainingArgs = new ArrayList<>();
    private boolean helpRequested;

    public CommandLineOptions() {
    }

    /** Thrown for a wrong command line; the message tells what is wrong. */
    public static class OptionException extends RuntimeException {
        public OptionException(String message) {
            super(message);
        }
    }

    protected ArgOption flagOption(char shortName, String longName) {
        return register(shortName, longName, ArgOption.Kind.FLAG);
    }

    protected ArgOption stringOption(char shortName, String longName) {
        return register(shortName, longName, ArgOption.Kind.STRING);
    }

    protected ArgOption intOption(char shortName, String longName) {
        return register(shortName, longName, ArgOption.Kind.INTEGER);
    }

    protected ArgOption longOnlyFlagOption(String longName) {
        return register((char)0, longName, ArgOption.Kind.FLAG);
    }

    protected ArgOption longOnlyStringOption(String longName) {
        return register((char)0, longName, ArgOption.Kind.STRING);
    }

    protected ArgOption longOnlyIntOption(String longName) {
        return register((char)0, longName, ArgOption.Kind.INTEGER);
    }

    protected ArgOption longNumberOption(String longName) {
        return register((char)0, longName, ArgOption.Kind.LONG);
    }

    private ArgOption register(char shortName, String longName, ArgOption.Kind kind) {
        ArgOption option = new ArgOption(shortName, longName, kind);
        registered.add(option);
        return option;
    }

    public void parse(String[] args) {
        boolean optionsEnded = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (optionsEnded || !arg.startsWith("-") || arg.equals("-")) {
                remainingArgs.add(arg);
            } else if (arg.equals("--")) {
                optionsEnded = true;
            } else if (arg.startsWith("--")) {
                String name = arg.substring(2);
                String value = null;
                int equalsPos = name.indexOf('=');
                if (equalsPos >= 0) {
                    value = name.substring(equalsPos + 1);
                    name = name.substring(0, equalsPos);
                }
                if (name.equals("help")) {
                    helpRequested = true;
                    continue;
                }
                ArgOption option = findLong(name);
                if (option == null) {
                    fail("unknown option --" + name);
                }
                if (!option.takesValue()) {
                    if (value != null) {
                        fail("option --" + name + " does not take a value");
                    }
                } else if (value == null) {
                    if (i + 1 >= args.length) {
                        fail("option --" + name + " requires a value");
                    }
                    value = args[++i];
                }
                addValue(option, value);
            } else {
                for (int pos = 1; pos < arg.length(); pos++) {
                    char c = arg.charAt(pos);
                    if (c == 'h') {
                        helpRequested = true;
                        continue;
                    }
                    ArgOption option = findShort(c);
                    if (option == null) {
                        fail("unknown option -" + c);
                    }
                    if (option.takesValue()) {
                        String value;
                        if (pos + 1 < arg.length()) {
                            value = arg.substring(pos + 1);
                        } else if (i + 1 < args.length) {
                            value = args[++i];
                        } else {
                            fail("option -" + c + " requires a value");
                            return;
                        }
                        addValue(option, value);
                        break;
                    }
                    addValue(option, null);
                }
            }
        }
    }

    private ArgOption findLong(String name) {
        for (ArgOption option : registered) {
            if (option.getLongName().equals(name)) {
                return option;
            }
        }
        return null;
    }

    private ArgOption findShort(char c) {
        for (ArgOption option : registered) {
            if (option.getShortName() == c) {
                return option;
            }
        }
        return null;
    }

    private void addValue(ArgOption option, String text) {
        Object value;
        switch (option.getKind()) {
            case FLAG:
                value = Boolean.TRUE;
                break;
            case INTEGER:
                try {
                    value = Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    fail("option " + option + " requires a number: " + text);
                    return;
                }
                break;
            case LONG:
                try {
                    value = Long.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    fail("option " + option + " requires a number: " + text);
                    return;
                }
                break;
            default:
                value = text;
        }
        List<Object> optionValues = values.get(option);
        if (optionValues == null) {
            optionValues = new ArrayList<>();
            values.put(option, optionValues);
        }
        optionValues.add(value);
    }

    /**
     * @return the value of the option, the last one if it was given several times; null if it was not given
     */
    protected Object getValue(ArgOption option) {
        List<Object> list = values.get(option);
        return list == null ? null : list.get(list.size() - 1);
    }

    protected Object getValueOrDefault(ArgOption option, Object defaultValue) {
        Object value = getValue(option);
        return value == null ? defaultValue : value;
    }

    /**
     * @return all values of an option that may be repeated, in command-line order
     */
    protected List<Object> getValues(ArgOption option) {
        List<Object> list = values.get(option);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    protected boolean toBoolean(Object value) {
        return Boolean.TRUE.equals(value);
    }

    protected long toLong(Object value) {
        return value == null ? 0L : ((Number)value).longValue();
    }

    /**
     * Rejects the command line.
     * @throws OptionException always
     */
    protected void fail(String message) {
        throw new OptionException(message);
    }

    public String[] getRemainingArgs() {
        return remainingArgs.toArray(new String[0]);
    }

    public boolean isHelpRequested() {
        return helpRequested;
    }
}
