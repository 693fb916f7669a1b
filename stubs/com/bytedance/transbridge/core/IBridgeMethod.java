// Stand-in for the vendor bridge library's bridge method: one call from Dart, answered through the
// callback.
package com.bytedance.transbridge.core;

import com.bytedance.transbridgefluimpl.util.Calls;

import java.util.Map;

public interface IBridgeMethod {
    void call(Map<String, Object> params, Calls.RCallBack<Object> callback);
}
