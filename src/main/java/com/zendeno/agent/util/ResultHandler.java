package com.zendeno.agent.util;

public interface ResultHandler<T> {

    void handleCode(T object, int result);

    void handleError(T object, Throwable e);

}
