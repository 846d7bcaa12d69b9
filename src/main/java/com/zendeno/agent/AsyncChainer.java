/*
 * Single generic method that takes a future object, a typed result handler with its parameter, and
 * a thread instance id, and returns an Object.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ResultHandler;

public interface AsyncChainer {

    <P> Object chain(Object future, ResultHandler<P> resultHandler, P param, int threadInstanceId);
}
