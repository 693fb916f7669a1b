// Stand-in for the host framework's shared thread pools.
package com.norriren.framework.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class CoreThreadPool {
    private static final CoreThreadPool DEFAULT = new CoreThreadPool();
    private final ExecutorService fixed = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private final ExecutorService cached = Executors.newCachedThreadPool();

    public static CoreThreadPool getDefault() {
        return DEFAULT;
    }

    public ScheduledExecutorService getSingleScheduledThreadPool(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public ExecutorService getFixedThreadPool() {
        return fixed;
    }

    public ExecutorService getCachedThreadPool() {
        return cached;
    }
}
