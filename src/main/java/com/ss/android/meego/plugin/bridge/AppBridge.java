/*
 * Builds a new map on every call from four host facts and replies with it, ignoring params. Values
 * pass through unchanged, and HashMap accepts nulls, so a null from the host reaches Dart as a
 * null entry.
 */
package com.ss.android.meego.plugin.bridge;

import com.bytedance.transbridge.core.IBridgeMethod;
import com.bytedance.transbridgefluimpl.util.Calls;
import com.ss.android.lark.flutter.container.api.ILKFlutterDependency;
import com.ss.android.lark.flutter.container.api.LKFlutterUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * MGApp: the host app's facts for Dart.
 */
public class AppBridge implements IBridgeMethod {

    @Override
    public void call(Map<String, Object> params, Calls.RCallBack<Object> callback) {
        ILKFlutterDependency dep = LKFlutterUtils.getDep();
        Map<String, Object> app = new HashMap<>();
        app.put("pluginVersion", dep.getPluginVersion());
        app.put("language", dep.getLanguage());
        app.put("deviceId", dep.getDeviceId());
        app.put("ttEnv", dep.getTTEnv());
        callback.onResult(app);
    }
}
