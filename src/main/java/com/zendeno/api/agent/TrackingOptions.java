package com.zendeno.api.agent;

/**
 * Which kinds of asynchronous execution are tracked when a recording is started with
 * {@link Controller#startCPURecording(boolean, TrackingOptions)} or
 * {@link Controller#startAllocRecording(boolean, TrackingOptions)}. Nothing is tracked by default.
 */
public class TrackingOptions {
    private boolean virtualThread;
    private boolean platformThread;
    private boolean executors;
    private boolean awt;
    private boolean swt;
    private boolean rmi;
    private boolean grpc;
    private boolean http;
    private boolean remoteEjb;
    private boolean kotlinCoroutines;

    /**
     * Track the start of virtual threads.
     */
    public TrackingOptions virtualThread(boolean virtualThread) {
        this.virtualThread = virtualThread;
        return this;
    }

    public boolean isVirtualThread() {
        return virtualThread;
    }

    /**
     * Track the start of platform threads.
     */
    public TrackingOptions platformThread(boolean platformThread) {
        this.platformThread = platformThread;
        return this;
    }

    public boolean isPlatformThread() {
        return platformThread;
    }

    /**
     * Track tasks handed to executors.
     */
    public TrackingOptions executors(boolean executors) {
        this.executors = executors;
        return this;
    }

    public boolean isExecutors() {
        return executors;
    }

    /**
     * Track AWT event queue invocations.
     */
    public TrackingOptions awt(boolean awt) {
        this.awt = awt;
        return this;
    }

    public boolean isAwt() {
        return awt;
    }

    /**
     * Track SWT asynchronous executions.
     */
    public TrackingOptions swt(boolean swt) {
        this.swt = swt;
        return this;
    }

    public boolean isSwt() {
        return swt;
    }

    /**
     * Track RMI calls.
     */
    public TrackingOptions rmi(boolean rmi) {
        this.rmi = rmi;
        return this;
    }

    public boolean isRmi() {
        return rmi;
    }

    /**
     * Track gRPC calls.
     */
    public TrackingOptions grpc(boolean grpc) {
        this.grpc = grpc;
        return this;
    }

    public boolean isGrpc() {
        return grpc;
    }

    /**
     * Track HTTP calls and web services.
     */
    public TrackingOptions http(boolean http) {
        this.http = http;
        return this;
    }

    public boolean isHttp() {
        return http;
    }

    /**
     * Track remote EJB calls.
     */
    public TrackingOptions remoteEjb(boolean remoteEjb) {
        this.remoteEjb = remoteEjb;
        return this;
    }

    public boolean isRemoteEjb() {
        return remoteEjb;
    }

    /**
     * Track Kotlin coroutines.
     */
    public TrackingOptions kotlinCoroutines(boolean kotlinCoroutines) {
        this.kotlinCoroutines = kotlinCoroutines;
        return this;
    }

    public boolean isKotlinCoroutines() {
        return kotlinCoroutines;
    }
}
