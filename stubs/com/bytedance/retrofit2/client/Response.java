// Stand-in for the vendor Retrofit fork's raw HTTP response.
package com.bytedance.retrofit2.client;

import com.bytedance.retrofit2.mime.TypedInput;

import java.util.List;

public final class Response {
    private final String url;
    private final int status;
    private final String reason;
    private final List<Header> headers;
    private final TypedInput body;
    private final Object extraInfo;

    /**
     * Retrofit's Response rejects a null url, reason or headers and a status below 200, but
     * nothing is checked here.
     */
    public Response(String url, int status, String reason, List<Header> headers, TypedInput body, Object extraInfo) {
        this.url = url;
        this.status = status;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
        this.extraInfo = extraInfo;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public TypedInput getBody() {
        return body;
    }

    /** The transport's details of the request (an HttpRequestInfo). */
    public Object getExtraInfo() {
        return extraInfo;
    }
}
