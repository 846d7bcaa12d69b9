package com.zendeno.agent.util;

import com.zendeno.agent.probe.StringTable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StreamArrays {

    public static void writeStrings(DataOutput dataOutput, String[] values) throws IOException {
        if (values == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(values.length);
            for (String value : values) {
                dataOutput.writeUTF(value);
            }
        }
    }

    public static String[] readStrings(DataInput dataInput) throws IOException {
        String[] result = new String[dataInput.readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = StringTable.translate(dataInput.readUTF());
        }
        return result;
    }

    public static void writeInts(DataOutput dataOutput, int[] values) throws IOException {
        if (values == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(values.length);
            for (int value : values) {
                dataOutput.writeInt(value);
            }
        }
    }

    public static int[] readInts(DataInput dataInput, boolean nullIfEmpty) throws IOException {
        int size = dataInput.readInt();
        if (nullIfEmpty && (size <= 0)) {
            return null;
        }
        int[] result = new int[size];
        for (int i = 0; i < result.length; i++) {
            result[i] = dataInput.readInt();
        }
        return result;
    }

}
