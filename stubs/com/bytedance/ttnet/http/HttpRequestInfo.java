// Stand-in for the vendor network stack's request details: timings (ms) and the peer of one request.
package com.bytedance.ttnet.http;

public class HttpRequestInfo {
    public long receivedByteCount;
    public boolean isSocketReused;
    /** "ip:port" of the peer, or null. */
    public String remoteIp;
    public long nativeRequestStartTime;
    public long dnsTime;
    public long connectTime;
    public long sslTime;
    public long sendTime;
    public long ttfbMs;
    public long receiveTime;
    public long totalTime;
}
