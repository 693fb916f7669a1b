/*
 * Answers the container's host queries from constants and from public fields that a run can fill
 * in. Only getSettings answers asynchronously, and handleNativeRoute records the schema instead of
 * navigating.
 */
package com.example.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norriren.framework.callback.Entity;
import com.norriren.framework.callback.IGetDataCallback;
import com.ss.android.lark.flutter.container.api.ILKFlutterDependency;
import com.ss.android.lark.flutter.container.api.LarkUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The example host's side of the container: plain example values, kept in fields a run can change.
 */
public class ExampleDependency implements ILKFlutterDependency {
    /**
     * Empty by default, so every feature gate reads as off until a run adds keys.
     */
    public final Set<String> enabledFeatures = new HashSet<>();
    /**
     * Source for getSettings. A key missing here is left out of the answer rather than mapped to
     * null.
     */
    public final Map<String, String> settings = new HashMap<>();
    public final Map<String, String> appInfo = new HashMap<>();
    /**
     * Schemas received by handleNativeRoute, oldest first; the context and params are not kept.
     */
    public final List<String> nativeRoutes = new ArrayList<>();
    public boolean lowDevice;
    public boolean googlePlay;
    /**
     * Null unless a run sets it; returned as is.
     */
    public String netProxy;

    @Override
    public LarkUserInfo getLarkUserInfo() {
        return new LarkUserInfo("7001", "1", "Example User");
    }

    @Override
    public boolean isFeatureGatingEnabled(String fgKey) {
        return enabledFeatures.contains(fgKey);
    }

    /** Answers later on the main thread; without keys it fails. */
    @Override
    public void getSettings(List<String> keys, IGetDataCallback<Map<String, String>> callback) {
        // Always posted to the main looper, even when called on it, so the callback never runs
        // inside the caller. Under Robolectric it runs when the main looper is idled.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The null check runs inside the posted task, so even the error arrives later.
            if (keys == null) {
                callback.onError(new Entity.ErrorResult("no keys"));
                return;
            }
            Map<String, String> values = new HashMap<>();
            // With keys [a, b] and settings {a=1}, the answer is {a=1}. An empty key list gives an
            // empty map, not an error.
            for (String key : keys) {
                if (settings.containsKey(key)) {
                    values.put(key, settings.get(key));
                }
            }
            callback.onSuccess(values);
        });
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    @Override
    public String getDeviceId() {
        return "example-device";
    }

    @Override
    public boolean isLowDevice() {
        return lowDevice;
    }

    @Override
    public String getLanguage() {
        return "en_US";
    }

    @Override
    public String getTTEnv() {
        return "";
    }

    @Override
    public String getNetProxy() {
        return netProxy;
    }

    @Override
    public boolean getUsePpe() {
        return false;
    }

    /** Opens nothing in a web container. */
    @Override
    public boolean openViaFlutterWebIfNeeded(String biz, String innerRoute) {
        return false;
    }

    @Override
    public boolean isGooglePlay() {
        return googlePlay;
    }

    @Override
    public Map<String, String> getAppInfo() {
        return appInfo;
    }

    @Override
    public void handleNativeRoute(Context context, String schema, Map<String, Object> params) {
        // Only the schema is recorded.
        nativeRoutes.add(schema);
    }
}
