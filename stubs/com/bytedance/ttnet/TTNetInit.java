// Stand-in for the vendor network stack's (TTNet) setup: holds the proxy that later requests use.
package com.bytedance.ttnet;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class TTNetInit {
    private static volatile Proxy proxy = Proxy.NO_PROXY;

    private TTNetInit() {
    }

    /** "host:port" sends later requests through that HTTP proxy; an empty value goes direct. */
    public static void setProxy(String hostAndPort) {
        if (hostAndPort == null || hostAndPort.trim().isEmpty()) {
            proxy = Proxy.NO_PROXY;
            return;
        }
        String value = hostAndPort.trim().replaceFirst("^https?://", "");
        int colon = value.lastIndexOf(':');
        String host = colon < 0 ? value : value.substring(0, colon);
        int port = colon < 0 ? 80 : Integer.parseInt(value.substring(colon + 1));
        proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    public static Proxy getProxy() {
        return proxy;
    }
}
