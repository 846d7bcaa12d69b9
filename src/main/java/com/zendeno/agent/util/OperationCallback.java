package com.zendeno.agent.util;

/**
 * <p> Callback interface for operations that complete in steps.
 *
 */
public interface OperationCallback<T> {
    /**
     * This method will be called when this operation succeeds
     *
     * @param step indicates which step has completed
     * @param result hold the result if operation had result, when no result, it will be null
     */
    public void onSuccess(T step, Object result);

    /**
     * This method will be called when this operation failed
     *
     * @param step indicates which step gets an error
     * @param error indicates the error happens
     */
    public void onFailure(T step, Throwable error);
}
