package com.zendeno.api.agent;

/**
 * The value that a probe tracking records for its objects.
 */
public enum ProbeValueType {
    TIMES,
    COUNT,
    THROUGHPUT
}
