package com.zendeno.agent.util;

import java.util.AbstractList;

public class PrimitiveArrayList extends AbstractList {

    // type codes are the JVM newarray element type values
    private int typeCode, length;
    private boolean[] booleans;
    private char[] chars;
    private float[] floats;
    private double[] doubles;
    private byte[] bytes;
    private short[] shorts;
    private int[] ints;
    private long[] longs;

    public PrimitiveArrayList(Object value) {
        if (value instanceof boolean[]) {
            booleans = (boolean[]) value;
            typeCode = 4;
            length = booleans.length;
        } else if (value instanceof char[]) {
            chars = (char[]) value;
            typeCode = 5;
            length = chars.length;
        } else if (value instanceof float[]) {
            floats = (float[]) value;
            typeCode = 6;
            length = floats.length;
        } else if (value instanceof double[]) {
            doubles = (double[]) value;
            typeCode = 7;
            length = doubles.length;
        } else if (value instanceof byte[]) {
            bytes = (byte[]) value;
            typeCode = 8;
            length = bytes.length;
        } else if (value instanceof short[]) {
            shorts = (short[]) value;
            typeCode = 9;
            length = shorts.length;
        } else if (value instanceof int[]) {
            ints = (int[]) value;
            typeCode = 10;
            length = ints.length;
        } else if (value instanceof long[]) {
            longs = (long[]) value;
            typeCode = 11;
            length = longs.length;
        }
    }

    public int getTypeCode() {
        return typeCode;
    }

    @Override
    public Object get(int index) {
        switch (typeCode) {
            case 4:
                return booleans[index];
            case 5:
                return chars[index];
            case 6:
                return floats[index];
            case 7:
                return doubles[index];
            case 8:
                return bytes[index];
            case 9:
                return shorts[index];
            case 10:
                return ints[index];
            case 11:
                return longs[index];
        }
        return null;
    }

    @Override
    public int size() {
        return length;
    }

}
