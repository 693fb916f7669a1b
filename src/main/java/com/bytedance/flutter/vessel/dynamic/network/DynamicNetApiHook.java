/*
 * Builds the shared query parameters for dynamic-feature requests and appends them to a URL. The
 * values come from the app id, debug flag and optional NetworkOption given at construction. The
 * class also implements the ttnet API process hook interface, whose callbacks here have empty
 * bodies.
 */
package com.bytedance.flutter.vessel.dynamic.network;

import android.os.Build;
import android.util.Pair;

import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.flutter.vessel.dynamic.DynamicOption;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.ttnet.http.HttpRequestInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicNetApiHook implements NetworkParams.ApiProcessHook<HttpRequestInfo> {

    private boolean mIsDebug;
    private String mAppId;
    private DynamicOption.NetworkOption mNetworkOption;

    public DynamicNetApiHook(String appId, boolean isDebug, DynamicOption.NetworkOption option) {
        mAppId = appId;
        mIsDebug = isDebug;
        mNetworkOption = option;
    }

    public String addCommonParams(String url, boolean post) {
        StringBuilder stringBuilder = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            stringBuilder.append("?");
        } else {
            stringBuilder.append("&");
        }
        // LinkedHashMap keeps insertion order, so the parameters appear in the URL in the order
        // putCommonParams adds them, and NetworkUtils.format joins them using UTF-8.
        final Map<String, String> params = new LinkedHashMap();
        putCommonParams(params, post);

        List<Pair<String, String>> paramsList = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsList.add(new Pair(entry.getKey(), entry.getValue()));
        }
        stringBuilder.append(NetworkUtils.format(paramsList, "UTF-8"));
        return stringBuilder.toString();
    }

    public void putCommonParams(final Map<String, String> params, boolean post) {
        if (params == null) {
            return;
        }

        params.put("device_platform", "android");
        params.put("aid", mAppId);
        // The channel comes from the option's channel if one is set, otherwise it is "local_test"
        // in debug mode and an empty string in release.
        params.put("channel", mNetworkOption != null && mNetworkOption.channel != null ? mNetworkOption.channel : mIsDebug ? "local_test" : "");
        // os_version reports whether the device supports any 64-bit ABI, not the Android release;
        // the API level goes in os_api instead.
        params.put("os_version", Build.SUPPORTED_64_BIT_ABIS.length > 0 ? "64" : "32");
        params.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
        params.put("update_version_code", mNetworkOption == null ? "0" : String.valueOf(mNetworkOption.appVersionNum));
        params.put("version_code", mNetworkOption == null ? "0" : String.valueOf(mNetworkOption.appVersionNum));
        // Without a NetworkOption, both version codes and device_id fall back to "0".
        params.put("device_id", mNetworkOption != null ? mNetworkOption.deviceId : "0");
    }


    //////////////////////////////////// Api Hook 透传  ///////////////////////////////////////

    public void onTryInit() {

    }

    @Override
    public void handleApiOk(String s, long l, HttpRequestInfo httpRequestInfo) {

    }

    @Override
    public void handleApiError(String s, Throwable throwable, long l, HttpRequestInfo httpRequestInfo) {

    }

    public Map<String, String> getCommonParamsByLevel(int i) {
        return null;
    }

    public String addRequestVertifyParams(String s, boolean b, Object... objects) {
        return null;
    }
}
