/*
 * Carries one method's complexity results: its identity, the bucket width and the data points, and
 * converts them to and from a stream. The stream form is three UTF strings, the bucket size as a
 * long, then each data point preceded by true and a final false. The reader therefore needs no
 * count and loops until it reads false.
 */
package com.zendeno.agent.complexity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityMethodData {
    private final String className;
    private final String methodName;
    private final String signature;
    private final long bucketSize;
    private final List<ComplexityDataPoint> dataPoints;

    public ComplexityMethodData(String className, String methodName, String signature, long bucketSize, List<ComplexityDataPoint> dataPoints) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
        // bucketSize is 1 when each point stands for one exact value and larger when points cover
        // ranges, as chosen by ComplexityConfiguration.collect.
        this.bucketSize = bucketSize;
        // The list is stored as passed, not copied.
        this.dataPoints = dataPoints;
    }

    public ComplexityMethodData(DataInput input, int protocolVersion) throws IOException {
        className = input.readUTF();
        methodName = input.readUTF();
        signature = input.readUTF();
        bucketSize = input.readLong();
        dataPoints = new ArrayList<ComplexityDataPoint>();
        // A stream that ends before the closing false makes readBoolean throw EOFException.
        while (input.readBoolean()) {
            // protocolVersion is passed on to each data point.
            dataPoints.add(new ComplexityDataPoint(input, protocolVersion));
        }
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeUTF(className);
        output.writeUTF(methodName);
        output.writeUTF(signature);
        output.writeLong(bucketSize);
        for (ComplexityDataPoint dataPoint : dataPoints) {
            output.writeBoolean(true);
            dataPoint.writeTo(output);
        }
        // The false terminator is written even for an empty list, which reads back as an empty
        // list.
        output.writeBoolean(false);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public long getBucketSize() {
        return bucketSize;
    }

    public List<ComplexityDataPoint> getDataPoints() {
        return dataPoints;
    }

    @Override
    public String toString() {
        return "ComplexityMethodData{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", signature='" + signature + '\'' +
                ", bucketSize=" + bucketSize +
                ", dataPoints=" + dataPoints +
                '}';
    }
}
