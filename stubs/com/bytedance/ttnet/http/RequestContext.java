// Stand-in for the vendor network stack's per-request options.
package com.bytedance.ttnet.http;

public class RequestContext {
    /** Hand every HTTP status to onResponse; otherwise a non-2xx status fails the call. */
    public boolean force_handle_response;
    /** Read timeout (ms); 0 keeps the default. */
    public long timeout_read;
    /** Timeout of the whole call (ms); 0: none. */
    public long protect_timeout;
}
