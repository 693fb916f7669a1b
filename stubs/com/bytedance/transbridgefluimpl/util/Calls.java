// Stand-in for the vendor bridge library's callbacks.
package com.bytedance.transbridgefluimpl.util;

public final class Calls {
    private Calls() {
    }

    public interface RCallBack<T> {
        void onResult(T result);
    }
}
