/*
 * Answers every call with the current user as a three-key map and ignores params; the user is
 * fetched from the host each time, not cached.
 */
package com.ss.android.meego.plugin.bridge;

import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.ss.android.lark.flutter.container.api.LKFlutterUtils;

import java.util.Map;

/**
 * MGAccount: the host's signed-in user for Dart.
 */
public class AccountBridge implements IBridgeMethod {

    @Override
    public void call(Map<String, Object> params, Calls.RCallBack<Object> callback) {
        callback.onResult(LKFlutterUtils.getDep().getLarkUserInfo().toMap());
    }
}
