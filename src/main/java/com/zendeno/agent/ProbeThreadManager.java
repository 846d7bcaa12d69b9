/*
 * Contract for per-thread probe bookkeeping. It covers entering and leaving call sites and
 * interception methods, and creating or filling async sites tied to a session id.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.CallSiteInfo;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.RemoteCallSite;

import javax.annotation.Nullable;

public interface ProbeThreadManager {

    @Nullable
    CallSite enterCallSite(String key, String displayName, boolean lightweight);

    void exitCallSite();

    /**
     * Five overloads differ in how the entered method is identified: by name, by call site id, or
     * by a RemoteCallSite, some with an extra lightweight flag.
     */
    long enterInterceptionMethod(String methodName, int methodId, boolean noRoot);

    long enterInterceptionMethod(String methodName, int methodId, boolean noRoot, boolean lightweight);

    long enterInterceptionMethod(int callSiteId, String methodName, int methodId, boolean noRoot);

    long enterInterceptionMethod(RemoteCallSite remoteCallSite, int methodId, boolean noRoot);

    long enterInterceptionMethod(RemoteCallSite remoteCallSite, int methodId, boolean noRoot, boolean lightweight);

    boolean exitInterceptionMethod(long key, Object callingThread);

    boolean exitInterceptionMethod(long key, Object callingThread, boolean lightweight);

    void fillAsync(BasePayloadInfo basePayloadInfo, int sessionId);

    void fillAsync(CallSiteInfo callSiteInfo, BasePayloadInfo basePayloadInfo, int sessionId);

    @Nullable
    CallSiteInfo createAsyncSite(boolean forceNoRoot, boolean keepVisible, int sessionId);

    @Nullable
    CallSiteInfo createDeferredAsyncSite(boolean forceNoRoot, boolean keepVisible, int sessionId);

    long getCarrierAggregatorThreadId();
}
