package com.zendeno.agent.util.collections.primitive;

public interface IntIterator {

    boolean hasNext();

    int next();
}
