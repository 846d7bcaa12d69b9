package com.zendeno.agent.probe.grpc;

/**
 * Interface to access gRPC data structures.
 */
public interface GrpcAccessor {
    String CLIENT_CALL_LISTENER_CLASS = "com/zendeno/agent/callee/GrpcClientCallListener";
    String SERVER_STREAM_CLASS = "com/zendeno/agent/callee/GrpcServerStream";

    /**
     * Attaches the payload info of a server call.
     * 
     * @param target the object that receives the payload.
     * @param payloadInfo the payload info.
     * @return the object to use in place of the target.
     */
    Object attachPayload(Object target, Object payloadInfo);

    /**
     * Attaches the payload info of a client call.
     *
     * @param target the object that receives the payload.
     * @param payloadInfo the payload info.
     * @return the object to use in place of the target.
     */
    Object attachAsyncPayload(Object target, Object payloadInfo);

    /**
     * Attaches a remote string.
     * 
     * @param target the object that receives the remote string.
     * @param remoteString the remote string.
     * @return the object to use in place of the target.
     */
    Object attachRemoteString(Object target, String remoteString);

    /**
     * Extracts the call description of a client call.
     * 
     * @param clientCall the client call.
     * @return the call description or null.
     */
    String getRequestKey(Object clientCall);

    /**
     * Extracts the interception key.
     *
     * @param metaData the metadata.
     * @return the interception key or null.
     */
    String getStartKey(Object metaData);

    /**
     * Extracts the error text from a status.
     *
     * @param status the status.
     * @return the error text or null if the call succeeded.
     */
    String getResponseKey(Object status);
}
