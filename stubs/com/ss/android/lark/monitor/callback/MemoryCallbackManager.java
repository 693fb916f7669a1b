// Stand-in for the host app's memory monitor: the host fires the registered callbacks when the Java
// heap runs high (dispatchJavaMemoryReachTop) or the system trims memory.
package com.ss.android.lark.monitor.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MemoryCallbackManager {
    private static final MemoryCallbackManager INSTANCE = new MemoryCallbackManager();
    private final List<MemoryCallback> callbacks = new CopyOnWriteArrayList<>();

    public static MemoryCallbackManager getInstance() {
        return INSTANCE;
    }

    public void registerMemoryCallback(MemoryCallback callback) {
        callbacks.add(callback);
    }

    public void dispatchJavaMemoryReachTop() {
        for (MemoryCallback callback : callbacks) {
            callback.onJavaMemoryReachTop();
        }
    }

    public void dispatchTrimMemory(int level, int heapMemoryThreshold, int runningTrimThreshold, int trimMemoryThreshold) {
        for (MemoryCallback callback : callbacks) {
            callback.onTrimMemory(level, heapMemoryThreshold, runningTrimThreshold, trimMemoryThreshold);
        }
    }

    public interface MemoryCallback {
        void onJavaMemoryReachTop();

        void onTrimMemory(int level, int heapMemoryThreshold, int runningTrimThreshold, int trimMemoryThreshold);
    }
}
