/*
 * Gathers everything the container asks of the host: the signed-in user, settings and feature
 * gates, environment and device facts, and native navigation. The container reaches the
 * implementation through LKFlutterUtils.getDep, and the bridges call into it at request time.
 */
package com.ss.android.lark.flutter.container.api;

import android.content.Context;

import com.norriren.framework.callback.IGetDataCallback;

import java.util.List;
import java.util.Map;

/**
 * What the container needs from the host app; the host implements it and registers it with its
 * service locator.
 */
public interface ILKFlutterDependency {

    LarkUserInfo getLarkUserInfo();

    /**
     * Answers whether the feature gate named fgKey is enabled.
     */
    boolean isFeatureGatingEnabled(String fgKey);

    /** Fetches the settings of keys; the callback gets key to value. */
    void getSettings(List<String> keys, IGetDataCallback<Map<String, String>> callback);

    String getPluginVersion();

    String getDeviceId();

    boolean isLowDevice();

    String getLanguage();

    String getTTEnv();

    String getNetProxy();

    boolean getUsePpe();

    /** Whether the host opened biz's innerRoute in its Flutter web container instead. */
    boolean openViaFlutterWebIfNeeded(String biz, String innerRoute);

    boolean isGooglePlay();

    Map<String, String> getAppInfo();

    /** Opens a native page for schema, asked for by a Flutter route. */
    void handleNativeRoute(Context context, String schema, Map<String, Object> params);
}
