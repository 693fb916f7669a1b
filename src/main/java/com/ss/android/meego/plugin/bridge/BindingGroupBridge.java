/*
 * Replies false without routing when params or its url is missing. Otherwise it passes the url, as
 * a string, together with the whole params map to the host's native router, using the application
 * context, and then replies true.
 */
package com.ss.android.meego.plugin.bridge;

import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.ss.android.lark.flutter.container.api.LKFlutterUtils;
import com.ss.android.lark.flutter.container.config.AppRuntime;

import java.util.Map;

/**
 * MGBindingGroup: opens the host chat group bound to a work item, by its link (params "url"); answers
 * whether it was handed to the host.
 */
public class BindingGroupBridge implements IBridgeMethod {

    @Override
    public void call(Map<String, Object> params, Calls.RCallBack<Object> callback) {
        Object url = params == null ? null : params.get("url");
        if (url == null) {
            callback.onResult(false);
            return;
        }
        LKFlutterUtils.getDep().handleNativeRoute(AppRuntime.getApplication(), url.toString(), params);
        callback.onResult(true);
    }
}
