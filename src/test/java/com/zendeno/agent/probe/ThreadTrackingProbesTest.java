package com.zendeno.agent.probe;

import com.zendeno.agent.callee.PM45Callee;
import com.zendeno.agent.callee.PM9Callee;
import com.zendeno.agent.callee.RunnableTracking;
import com.zendeno.agent.callee.VirtualThreadTracking;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.probe.controller.ThreadTrackingProbe;
import com.zendeno.api.agent.Controller;
import com.zendeno.api.agent.TrackingOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Thread and async tracking: tasks handed to executors and virtual threads, through the PM9 and PM45 hooks, while CPU
 * recording with tracking runs (the engine stand-in gives call sites their ids).
 */
class ThreadTrackingProbesTest {

    static ExecutorService pool;

    @BeforeAll
    static void startRecording() {
        RecordedProbes.initialize();
        SessionLoader.sessionActive = true;
        Controller.startCPURecording(false, new TrackingOptions().executors(true).virtualThread(true));
        pool = Executors.newFixedThreadPool(2);
    }

    @AfterAll
    static void stopRecording() {
        pool.shutdown();
        Controller.stopCPURecording();
    }

    /** The tracking state as the probe writes it for the front end: used types and whether a site was skipped. */
    static List<Integer> usedTypes(boolean[] skipped) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ThreadTrackingProbe.writeState(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        List<Integer> used = new ArrayList<Integer>();
        for (List<Integer> list : List.of(new ArrayList<Integer>(), used)) { // enabled, then used
            while (in.readBoolean()) {
                list.add(in.readInt());
            }
        }
        in.readBoolean();
        in.readBoolean();
        in.readBoolean();
        skipped[0] = in.readBoolean();
        return used;
    }

    /** ExecutorService.submit as instrumented: the hook hands back the task to submit. */
    static Object submit(ExecutorService executor, Runnable task) throws Throwable {
        Object tracked = PM9Callee.__ejt_i_enter_executorRunnable(executor, task);
        try {
            executor.submit((Runnable) tracked).get();
        } finally {
            PM9Callee.__ejt_i_exit_executorRunnable();
        }
        return tracked;
    }

    @Test
    void submittedTaskIsTrackedFromItsSubmittingSite() throws Throwable {
        List<String> ranOn = new CopyOnWriteArrayList<String>();
        Object tracked = submit(pool, () -> ranOn.add(Thread.currentThread().getName()));

        assertTrue(tracked instanceof RunnableTracking, String.valueOf(tracked));
        assertEquals(1, ranOn.size());
        assertNotEquals(Thread.currentThread().getName(), ranOn.get(0));
        boolean[] skipped = new boolean[1];
        assertTrue(usedTypes(skipped).contains(ThreadTrackingProbe.TYPE_EXECUTORS));
        assertFalse(skipped[0]);
    }

    @Test
    void completableFutureChainIsTrackedAtEachAsyncStage() throws Throwable {
        List<Object> handedOn = new CopyOnWriteArrayList<Object>();
        Executor instrumented = new Executor() { // Executor.execute as instrumented
            public void execute(Runnable command) {
                try {
                    Object tracked = PM9Callee.__ejt_i_enter_executorRunnable(this, command);
                    handedOn.add(tracked);
                    pool.execute((Runnable) tracked);
                    PM9Callee.__ejt_i_exit_executorRunnable();
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        };

        CompletableFuture<Integer> chain = CompletableFuture.supplyAsync(() -> 20, instrumented)
                .thenApplyAsync(value -> value + 1, instrumented)
                .thenApplyAsync(value -> value * 2, instrumented);

        assertEquals(42, chain.get());
        assertEquals(3, handedOn.size());
        for (Object tracked : handedOn) {
            assertTrue(tracked instanceof RunnableTracking, String.valueOf(tracked));
        }
    }

    @Test
    void virtualThreadStartIsTracked() throws Throwable {
        List<Boolean> virtual = new CopyOnWriteArrayList<Boolean>();
        Runnable task = () -> virtual.add(Thread.currentThread().isVirtual());
        Object tracked = PM45Callee.__ejt_i_enter_newThread(task);
        Thread.ofVirtual().start((Runnable) tracked).join();

        assertTrue(tracked instanceof VirtualThreadTracking, String.valueOf(tracked));
        assertEquals(List.of(true), virtual);
    }
}
