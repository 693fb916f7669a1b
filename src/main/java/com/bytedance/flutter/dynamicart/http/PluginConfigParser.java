/*
 * Turns one JSON object into a PluginDownloadInfo, field by field, with the opt getters, so a
 * missing key gives 0, false or "" instead of throwing.
 */
package com.bytedance.flutter.dynamicart.http;

import org.json.JSONObject;

/**
 * One entry of the config server's "flutter" list: {id, name, version, md5, url, uninstall,
 * min_host_version, max_host_version (0: any), priority, extra}.
 */
public class PluginConfigParser {

    public static PluginDownloadInfo parse(JSONObject json) {
        PluginDownloadInfo info = new PluginDownloadInfo();
        info.pluginId = json.optInt("id");
        info.pluginName = json.optString("name");
        info.versionCode = json.optInt("version");
        info.md5 = json.optString("md5");
        info.downloadUrl = json.optString("url");
        info.uninstall = json.optBoolean("uninstall");
        info.minAppVersion = json.optInt("min_host_version");
        int max = json.optInt("max_host_version");
        // A missing max or a max of 0 means no upper bound. For example, min 100 and max 0 accepts
        // any host version from 100 up.
        info.maxAppVersion = max == 0 ? Integer.MAX_VALUE : max;
        info.priority = json.optInt("priority");
        info.extra = json.optString("extra");
        return info;
    }
}
