package com.zendeno.agent.util;

public interface Counted {

    /** Returns the number of items */
    int count();
}
