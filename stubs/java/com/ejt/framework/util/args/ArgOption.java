/*
 * Stand-in for the maker's option handle com.ejt.framework.util.args.ArgOption, which cannot be had.
 * A registered command-line option: its short letter (0 for none), its long name and the kind of value it takes.
 * The parsing itself is the project's com.zendeno.cli.options.CommandLineOptions; this only describes one option.
 */
package com.ejt.framework.util.args;

public class ArgOption {

    /** The kind of value an option takes. */
    public enum Kind { FLAG, STRING, INTEGER, LONG }

    private final char shortName;
    private final String longName;
    private final Kind kind;

    public ArgOption(char shortName, String longName, Kind kind) {
        this.shortName = shortName;
        this.longName = longName;
        this.kind = kind;
    }

    public char getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean takesValue() {
        return kind != Kind.FLAG;
    }

    @Override
    public String toString() {
        return "--" + longName;
    }
}
