// Stand-in for the vendor Retrofit fork's call.
package com.bytedance.retrofit2;

public interface Call<T> {
    /** Sends the request in the background; the callback gets the response or the failure. */
    void enqueue(Callback<T> callback);

    void cancel();

    boolean isCanceled();
}
