package com.zendeno.api.agent.probe;

/**
 * Alternate type-safe enum with the data types of additional data columns of probe events.
 *
 */
public class DataType {
    /**
     * data types
     */
    public static final DataType OBJECT = new DataType("object");
    public static final DataType STRING = new DataType("string");
    public static final DataType INTERNED_STRING = new DataType("interned string");
    public static final DataType BOOLEAN = new DataType("boolean");
    public static final DataType INT = new DataType("int");
    public static final DataType LONG = new DataType("long");
    public static final DataType FLOAT = new DataType("float");
    public static final DataType DOUBLE = new DataType("double");

    private String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
