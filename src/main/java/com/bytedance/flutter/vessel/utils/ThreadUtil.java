/*
 * Shares one main-looper Handler; asyncMain always queues the runnable behind pending messages
 * instead of running it inline.
 */
package com.bytedance.flutter.vessel.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread helpers.
 */
public class ThreadUtil {
    public static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** Posts runnable to the main thread, even when called there. */
    public static void asyncMain(Runnable runnable) {
        sHandler.post(runnable);
    }
}
