/*
 * Posts each message to the main looper; when the post runs, it calls every listener registered at
 * that moment. dispatch may therefore be called from any thread and never calls a listener
 * directly.
 */
package com.bytedance.flutter.dynamicart.state;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each state message to the listeners on the main thread.
 */
public class StateDispatcher {
    private static final StateDispatcher sInstance = new StateDispatcher();

    /**
     * Copy-on-write, so adding or removing a listener during delivery does not disturb the loop
     * already running.
     */
    private final List<StateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static StateDispatcher getInstance() {
        return sInstance;
    }

    public void addListener(StateListener listener) {
        // Duplicates are found by equals, so a listener added twice is still called once per
        // message.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        mListeners.remove(listener);
    }

    public void dispatch(final StateMessage msg) {
        mMainHandler.post(() -> {
            for (StateListener listener : mListeners) {
                listener.onStateChanged(msg);
            }
        });
    }
}
