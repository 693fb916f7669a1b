/*
 * Holds one server offer as public mutable fields; PluginRegistry.saveDownloadInfo may rewrite
 * maxAppVersion in place.
 */
package com.bytedance.flutter.dynamicart.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin package the config server offers: which plugin and version, for which host versions, and
 * where to fetch it.
 */
public class PluginDownloadInfo {
    public int pluginId;
    public String pluginName;
    public int versionCode;
    public String md5;
    public String downloadUrl;
    public boolean uninstall;
    public int minAppVersion;
    public int maxAppVersion;
    public int priority;
    public String extra;

    /**
     * Renders the fields as JSON for log lines; priority and extra are left out.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("pluginId", pluginId).put("pluginName", pluginName)
                    .put("versionCode", versionCode).put("md5", md5).put("downloadUrl", downloadUrl)
                    .put("uninstall", uninstall).put("minAppVersion", minAppVersion)
                    .put("maxAppVersion", maxAppVersion).toString();
        } catch (JSONException e) {
            // Fallback form used if building the JSON throws, for example "demo|3".
            return pluginName + "|" + versionCode;
        }
    }
}
