// Stand-in for the vendor Retrofit fork's response: the raw response and its converted body.
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.client.Response;

public final class SsResponse<T> {
    private final Response raw;
    private final T body;

    public SsResponse(Response raw, T body) {
        this.raw = raw;
        this.body = body;
    }

    public Response raw() {
        return raw;
    }

    public T body() {
        return body;
    }
}
