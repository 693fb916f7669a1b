/*
 * Wraps a Flutter MethodChannel.Result so that each reply reaches the wrapped result on the
 * Android main thread, whatever thread produced it. Each reply method packs its forwarding call
 * into a Runnable and passes it to runOnMainThread. That method runs the Runnable at once when
 * already on the main looper, and otherwise posts it to one shared main-looper Handler.
 */
package com.example.i.mainthread;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public class MainThreadResult implements MethodChannel.Result {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final MethodChannel.Result delegate;

    public MainThreadResult(MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(Object result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.success(result);
            }
        });
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.error(errorCode, errorMessage, errorDetails);
            }
        });
    }

    @Override
    public void notImplemented() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.notImplemented();
            }
        });
    }

    public static void runOnMainThread(Runnable runnable) {
        // Looper.myLooper() is null on a thread without a looper, so such threads also take the
        // post path. Posted replies run later, in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
