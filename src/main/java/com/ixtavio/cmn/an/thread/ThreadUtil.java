package com.ixtavio.cmn.an.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {
    // One shared daemon worker: tasks run in the order they were handed in.
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cmn-worker");
        // A daemon thread, so tasks still queued never keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        // Returns at once; the task runs later on the worker.
        sExecutor.execute(task);
    }
}
