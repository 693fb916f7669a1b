/*
 * Records in the actions log what the plugins ask the host to do, and answers their queries from
 * public maps that a run can fill in. Every callback is answered synchronously on the caller's
 * thread, and always with success. Settings and feature gates are returned as JSON text built by
 * pick from a separator-joined key list. Pins are keyed by route URL, and cookies by domain and
 * then key.
 */
package com.example.host;

import com.norriren.framework.callback.IGetDataCallback;
import com.ss.android.lark.meego.export.CookieParams;
import com.ss.android.lark.meego.export.IMeegoFeatureGatingDependency;
import com.ss.android.lark.meego.export.IMeegoPluginDependency;
import com.ss.android.lark.meego.export.LarkPinInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * The example host's side of the Meego plugins: it keeps what Dart hands it (shares, pins, visits,
 * cookies) and answers from its fields.
 */
public class ExampleMeegoDependency implements IMeegoPluginDependency, IMeegoFeatureGatingDependency {
    /**
     * One line for each share, file open, profile open or visit, oldest first.
     */
    public final List<String> actions = new ArrayList<>();
    public final Set<String> enabledFeatures = new HashSet<>();
    public final Map<String, String> settings = new HashMap<>();
    /**
     * Keyed by routeUrl, so pinning the same route again replaces the earlier info.
     */
    public final Map<String, LarkPinInfo> pins = new HashMap<>();
    /**
     * Cookie values by domain, then by cookie key.
     */
    public final Map<String, Map<String, String>> cookies = new HashMap<>();
    /**
     * The params of the last set for each "domain key" pair.
     */
    public final Map<String, CookieParams> cookieParams = new HashMap<>();
    public boolean feedbackEnabled = true;

    @Override
    public void shareText(String text) {
        actions.add("share " + text);
    }

    @Override
    public void openFile(String fileName, String filePath) {
        actions.add("open file " + fileName + " " + filePath);
    }

    @Override
    public void openProfile(String larkUserId) {
        actions.add("open profile " + larkUserId);
    }

    /** The value of each key in keys (split by separator), as JSON. */
    private static JSONObject pick(String keys, String separator, Function<String, ?> valueOf) {
        JSONObject picked = new JSONObject();
        // The separator is quoted and so taken literally: "." splits "a.b" into a and b instead of
        // acting as a regex. A key whose value is null is left out, because JSONObject.put with
        // null removes the key. For duplicate keys the last value wins.
        for (String key : keys.split(java.util.regex.Pattern.quote(separator))) {
            // A key that put rejects is skipped; the other keys are still returned.
            try {
                picked.put(key, valueOf.apply(key));
            } catch (org.json.JSONException ignored) {
            }
        }
        return picked;
    }

    @Override
    public void getSettings(String keys, String separator, IGetDataCallback<String> callback) {
        // Missing settings are omitted. Keys "a,b" with separator "," and settings {a=1} give
        // {"a":"1"}.
        callback.onSuccess(pick(keys, separator, settings::get).toString());
    }

    @Override
    public void generateUrlPreview(String url, UrlPreviewCallback callback) {
        // The URL itself serves as the preview title.
        Map<String, Object> preview = new HashMap<>();
        preview.put("url", url);
        preview.put("title", url);
        callback.onPreview(preview);
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    @Override
    public String getDomainSetting(String domainKey) {
        // Domain settings share the settings map under a "domain." prefix, so domainKey "api"
        // reads "domain.api".
        return settings.get("domain." + domainKey);
    }

    @Override
    public void isPagePinnedToLarkNavi(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback) {
        callback.onSuccess(pins.containsKey(pinInfo.routeUrl));
    }

    @Override
    public void addToLarkPinArea(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback) {
        pins.put(pinInfo.routeUrl, pinInfo);
        callback.onSuccess(true);
    }

    @Override
    public void removeFromLarkPinArea(LarkPinInfo pinInfo, IGetDataCallback<Boolean> callback) {
        // True only if a pin existed for that route.
        callback.onSuccess(pins.remove(pinInfo.routeUrl) != null);
    }

    @Override
    public void addLarkVisitRecord(LarkPinInfo pinInfo) {
        actions.add("visit " + pinInfo.routeUrl);
    }

    @Override
    public Map<String, String> getCookiesForDomain(String domain, List<String> keys) {
        Map<String, String> found = new HashMap<>();
        // Map.of() is an immutable empty map, used here only for reading.
        Map<String, String> domainCookies = cookies.getOrDefault(domain, Map.of());
        // keys must not be null; keys without a cookie are left out of the result.
        for (String key : keys) {
            if (domainCookies.containsKey(key)) {
                found.put(key, domainCookies.get(key));
            }
        }
        return found;
    }

    @Override
    public void setCookieForDomain(String domain, String key, String value, CookieParams params) {
        // Creates the domain's map on first use.
        cookies.computeIfAbsent(domain, d -> new HashMap<>()).put(key, value);
        cookieParams.put(domain + " " + key, params);
    }

    @Override
    public void removeCookieForDomain(String domain, String key, CookieParams params) {
        // Removing from an unknown domain only touches a throwaway map, so no entry is created.
        cookies.getOrDefault(domain, new HashMap<>()).remove(key);
    }

    @Override
    public void requestStoragePermission(IGetDataCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public void requestPhotoPermission(IGetDataCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    @Override
    public boolean isFeatureGatingEnabled(String feature) {
        return enabledFeatures.contains(feature);
    }

    @Override
    public void getFeatureGatingData(String keys, String separator, String userKey, String tenantKey, String projectKey,
            String appName, IGetDataCallback<String> callback) {
        // Each key maps to true or false. Keys "x|y" with separator "|" and only x enabled give
        // {"x":true,"y":false}. The user, tenant, project and app arguments are not used.
        callback.onSuccess(pick(keys, separator, enabledFeatures::contains).toString());
    }
}
