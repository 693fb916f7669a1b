/*
 * Wraps a Flutter MethodChannel.Result and forwards each reply (success, error, notImplemented) to
 * it. No reply is forwarded directly: each goes inside a Runnable handed to
 * TTNetExecutors.instance.runOnMainThread, so the thread the wrapped result sees is decided there,
 * not by the caller.
 */
package com.example.meego_network.callback;

import com.example.meego_network.ttnet.TTNetExecutors;

import io.flutter.plugin.common.MethodChannel;

public class TTNetResult implements MethodChannel.Result {

    private final MethodChannel.Result delegate;

    public TTNetResult(MethodChannel.Result result) {
        this.delegate = result;
    }

    @Override
    public void success(Object result) {
        // The Runnable captures the arguments, so the forwarded values are the ones passed here
        // even if it runs later.
        TTNetExecutors.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.success(result);
            }
        });
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        TTNetExecutors.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.error(errorCode, errorMessage, errorDetails);
            }
        });
    }

    @Override
    public void notImplemented() {
        TTNetExecutors.instance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                delegate.notImplemented();
            }
        });
    }
}
