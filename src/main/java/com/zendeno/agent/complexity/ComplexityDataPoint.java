/*
 * One point of complexity output: the computed value or bucket lower bound, kept in timestamp,
 * with the call count and total time in microseconds, written to a stream as long, long, int.
 */
package com.zendeno.agent.complexity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ComplexityDataPoint {
    long timestamp;
    long totalTime; // microseconds
    int count;

    /**
     * Starts with zero count and time; bucketed points are filled through add.
     */
    ComplexityDataPoint(long timestamp) {
        this.timestamp = timestamp;
    }

    ComplexityDataPoint(long timestamp, ComplexityConfiguration.Sample sample) {
        this.timestamp = timestamp;
        // Nanoseconds are divided by 1000 per sample, so 2,500,999 becomes 2500 microseconds and
        // the remainder is dropped.
        totalTime = sample.total / 1000L;
        count = sample.count;
    }

    ComplexityDataPoint(DataInput input, int protocolVersion) throws IOException {
        // Fields are read in the order writeTo writes them; protocolVersion does not change the
        // layout here.
        timestamp = input.readLong();
        totalTime = input.readLong();
        count = input.readInt();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    void add(ComplexityConfiguration.Sample sample) {
        count += sample.count;
        totalTime += sample.total / 1000L;
    }

    void writeTo(DataOutput output) throws IOException {
        output.writeLong(timestamp);
        output.writeLong(totalTime);
        output.writeInt(count);
    }

    @Override
    public String toString() {
        return timestamp + ": " + totalTime + " / " + count;
    }
}
