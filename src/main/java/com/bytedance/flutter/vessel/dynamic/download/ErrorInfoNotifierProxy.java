/*
 * Wraps another error notifier so that, when one is set, its onErrorInfo runs on the Android main
 * thread.
 */
package com.bytedance.flutter.vessel.dynamic.download;

import android.os.Handler;
import android.os.Looper;

public class ErrorInfoNotifierProxy implements IErrorInfoNotifier {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private IErrorInfoNotifier mErrorInfoNotifier;

    public ErrorInfoNotifierProxy(IErrorInfoNotifier errorInfoNotifier) {
        mErrorInfoNotifier = errorInfoNotifier;
    }

    @Override
    public void onErrorInfo(final String errorInfo) {
        if (mErrorInfoNotifier != null) {
            // A call already on the main thread is delivered at once; a call from any other thread
            // is posted to the main looper and runs later, in posting order. A null delegate turns
            // every call into a no-op.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mErrorInfoNotifier.onErrorInfo(errorInfo);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mErrorInfoNotifier.onErrorInfo(errorInfo);
                    }
                });
            }
        }
    }
}
