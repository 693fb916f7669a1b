/*
 * Syncs dynamic bundles with a plugin config server. generateBody and getUrl supply the query,
 * which names the currently installed bundle by id and version. handleResponse receives the parsed
 * reply together with a sync type. For each flutter entry that carries a URL, it fetches a config
 * array with fallback to backup URLs and turns it into BundleInfo objects. Sync type 1 downloads
 * the bundles or rolls back offline ones, and sync type 2 only refreshes the cached original
 * bundle. Entries without a URL but flagged offline roll back the matching installed bundle.
 */
package com.bytedance.flutter.vessel.dynamic.bdc;

import android.text.TextUtils;

import com.bytedance.apm.agent.instrumentation.HttpInstrumentation;
import com.bytedance.flutter.vessel.dynamic.VesselDynamic;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.Bundle;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.BundleInfo;
import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.flutter.vessel.dynamic.network.BaseServerConfigManager;
import com.bytedance.flutter.vessel.dynamic.util.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBdcServerConfigManager extends BaseServerConfigManager {
    private static final String TAG = "vessel-" + DefaultBdcServerConfigManager.class.getSimpleName();

    private static final String REQUEST_URL = "https://config.example/api/plugin/config/v4/";


    /**
     * With no installed bundle the package array stays empty, giving
     * {"flutter":{"type":"Android","package":[]}}. Otherwise one object is added with the version
     * wrapped in a one-element array.
     */
    @Override
    protected byte[] generateBody() {
        JSONObject body = new JSONObject();
        JSONObject flutterJson = new JSONObject();
        try {
            flutterJson.put("type", "Android");
            JSONArray packageJsonArray = new JSONArray();
            // Get installed bundle
            BundleInfo installedBundle = (BundleInfo) VesselDynamic.getBundleManager().getInstalledBundle();
            if (installedBundle != null) {
                JSONObject installedBundleJson = new JSONObject();
                installedBundleJson.put("id", installedBundle.getId());
                JSONArray versionArray = new JSONArray();
                versionArray.put(installedBundle.getVersion());
                installedBundleJson.put("version", versionArray);
                packageJsonArray.put(installedBundleJson);
            }
            flutterJson.put("package", packageJsonArray);
            body.put("flutter", flutterJson);
        } catch (JSONException e) {
            DynamicLogger.e(TAG, "QueryServerTask.generateBody() exception:", e);
            e.printStackTrace();
            // On a JSON failure the request body is empty rather than partial.
            return new byte[0];
        }

        return body.toString().getBytes();
    }

    /**
     * Returns the whole body with "\n" after each line, or an empty string on a non-200 code, a
     * null stream or any exception. Callers treat an empty result as failure and move on to backup
     * URLs.
     */
    private String handleConfigRequest(String addr, String id) {
        String result = "";
        HttpURLConnection configServerConnection = null;
        try {
            URL configServerUrl = new URL(addr);
            configServerConnection = (HttpURLConnection) HttpInstrumentation.openConnection(configServerUrl.openConnection());
            configServerConnection.setRequestMethod("GET");
            configServerConnection.setDoInput(true);
            InputStream configStream = configServerConnection.getInputStream();
            int httpResponseCode = configServerConnection.getResponseCode();
            if (configStream != null && httpResponseCode == HttpURLConnection.HTTP_OK) {
                InputStreamReader configStreamReader = new InputStreamReader(configStream, "UTF-8");
                BufferedReader configBufferReader = new BufferedReader(configStreamReader);
                String configLine;
                while ((configLine = configBufferReader.readLine()) != null) {
                    result += configLine + "\n";
                }
                configBufferReader.close();
                DynamicLogger.d(TAG, "handleConfigRequest: " + result);
            } else {
                DynamicLogger.d(TAG, "handleConfigRequest fail: " + httpResponseCode);
                return result;
            }
        } catch (Exception e) {
            DynamicLogger.e(TAG, "handleConfigRequest exception:", e);
            return "";
        } finally {
            if (configServerConnection != null) {
                // Runs on every exit path, including the early returns inside the try.
                configServerConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void handleResponse(JSONObject responseJson, int forceSyncType) throws Exception {
        // A reply without data.flutter throws here, and the exception leaves handleResponse to its
        // caller.
        JSONArray dataJsonArray = responseJson.getJSONObject("data").getJSONArray("flutter");
        if (dataJsonArray != null && dataJsonArray.length() > 0) {
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONObject dataJson = dataJsonArray.getJSONObject(i);
                String configUrl = dataJson.optString("url");
                if (!TextUtils.isEmpty(configUrl)) {
                    // The primary URL is tried first, then each backup URL in order, stopping at
                    // the first non-empty body.
                    String configResult = handleConfigRequest(configUrl, dataJson.getString("id"));
                    if (TextUtils.isEmpty(configResult)) {
                        // getJSONArray throws when backup_urls is absent, which ends the whole
                        // response handling.
                        JSONArray backupUrls = dataJson.getJSONArray("backup_urls");
                        if (backupUrls != null && backupUrls.length() > 0) {
                            for (int ii = 0; ii < backupUrls.length(); ii++) {
                                String backUrl = backupUrls.getString(ii);
                                DynamicLogger.d(TAG, "Try back url: " + backUrl);
                                configResult = handleConfigRequest(backUrl, dataJson.getString("id"));
                                if (!TextUtils.isEmpty(configResult)) {
                                    break;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(configResult)) {
                            DynamicLogger.d(TAG, "Request config fail(" + responseJson);
                            // Throwing abandons any remaining entries of the flutter array.
                            throw new Exception("Request config fail(" + responseJson);
                        }
                    }

                    // The config body has to parse as a JSON array, or this throws.
                    JSONArray responseArr = new JSONArray(configResult);
                    List<BundleInfo> bundleInfoList = BundleInfo.fromSaveuResponse(dataJson, responseArr);
                    if (bundleInfoList != null && bundleInfoList.size() > 0) {
                        for (BundleInfo bundleInfo : bundleInfoList) {
                            DynamicLogger.d(TAG, "BundleInfo parsed: " + bundleInfo + " " + forceSyncType);
                            // With sync type 1 every parsed bundle goes through full handling.
                            // With type 2 only original bundles are cached, and any other type
                            // does nothing with them.
                            if (forceSyncType == 1) {
                                handleBundleInfo(bundleInfo);
                            } else if (forceSyncType == 2) {
                                // 若已更新原始资源，直接返回
                                if (checkAndUpdateIfIsOriginalBundle(bundleInfo)) {
                                    // This returns from handleResponse, not just the loop, so
                                    // remaining bundles and entries are skipped once an original
                                    // bundle is cached.
                                    return;
                                }
                            }
                        }
                    } else {
                        DynamicLogger.d(TAG, "Can't generate bundleInfo from response: " + configResult);
                    }
                } else {
                    // Missing fields default to "" and 0. For example, {offline:true, id:5,
                    // version:3, name:"a"} rolls back the installed bundle only if its id, version
                    // and name are 5, 3 and "a".
                    if (dataJson.optBoolean("offline", false)) {
                        String bundleName = dataJson.optString("name", "");
                        int bundleId = dataJson.optInt("id", 0);
                        int bundleVersion = dataJson.optInt("version", 0);
                        BundleInfo installedBundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getInstalledBundle();
                        if (installedBundleInfo != null) {
                            if (installedBundleInfo.getVersion() == bundleVersion
                                    && installedBundleInfo.getId() == bundleId
                                    && TextUtils.equals(installedBundleInfo.getName(), bundleName)) {
                                // 清理installed bundle
                                VesselDynamic.getBundleManager().rollbackBundleIfNeed(installedBundleInfo, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Infos with no sub bundles are ignored. An original bundle is cached instead of downloaded.
     * Any other info is downloaded if checkBaseBundle accepts it, or rolled back if it is offline.
     */
    private void handleBundleInfo(BundleInfo bundleInfo) {
        List<Bundle> bundles = bundleInfo.getBundles();
        if (bundles == null || bundles.size() == 0) {
            return;
        }
        if (checkAndUpdateIfIsOriginalBundle(bundleInfo)) {
            return;
        }
        // 下载+安装：判断是否已存在资源 && 校验是否版本升级
        if (checkBaseBundle(bundleInfo)) {
            // 异步下载
            VesselDynamic.getBundleManager().getDownloader().downloadBundle(bundleInfo, bundleInfo.getBaseBundleId(), false);
        } else {
            // offline bundle
            if (bundleInfo.getIsOffline()) {
                VesselDynamic.getBundleManager().rollbackBundleIfNeed(bundleInfo, false);
            }
        }
    }

    /**
     * Returns true only for a non-offline original bundle, after storing it as the cached
     * original.
     */
    private boolean checkAndUpdateIfIsOriginalBundle(BundleInfo bundleInfo) {
        // 更新缓存的原始资源
        if (bundleInfo.isOriginalBundle() && !bundleInfo.getIsOffline()) {
            VesselDynamic.getBundleManager().updateOriginalBundle(bundleInfo);
            return true;
        }
        return false;
    }

    /**
     * Accepts an info only if its baseline equals the host's, its target is above its baseline,
     * the bundle manager wants the download and it has sub bundles. For example, baseline 10 with
     * target 10 is rejected, while target 11 goes on to the download check. Any exception counts
     * as rejection.
     */
    private boolean checkBaseBundle(BundleInfo bundleInfo) {
        try {
            // 校验当前基线
            if (Version.getBaseVersionCode() != bundleInfo.getBaseVersionCode()) {
                DynamicLogger.d(TAG, "Baseline version not match,host baseline: " + Version.getBaselineVersionNumber() + ", bundle baseline: " + bundleInfo.getBaseVersionCode());
                VesselDynamic.getAdapter().getErrorInfoNotifier().onErrorInfo("Baseline version not match,host baseline: " + Version.getBaselineVersionNumber() + ", bundle baseline: " + bundleInfo.getBaseVersionCode());
                return false;
            }

            // 校验目标版本
            if (bundleInfo.getBaseVersionCode() >= bundleInfo.getTargetVersionCode()) {
                DynamicLogger.d(TAG, "Invalid bundle? Target version is less/equal to baseline: " + bundleInfo.getBaseVersionCode() + ", target version: " + bundleInfo.getTargetVersionCode());
                VesselDynamic.getAdapter().getErrorInfoNotifier().onErrorInfo("Target version is less/equal to baseline: " + bundleInfo.getBaseVersionCode() + ", target version: " + bundleInfo.getTargetVersionCode());
                return false;
            }
            // 检验是否要下载
            if (!VesselDynamic.getBundleManager().isBundleNeedDownload(bundleInfo, bundleInfo.getBaseBundleId())) {
                DynamicLogger.d(TAG, "The bundle don't need to be downloaded, skip");
                return false;
            }
            // 是否有有效的下载内容
            if (bundleInfo.getBundles().size() == 0) {
                DynamicLogger.d(TAG, "The bundleInfo don't have any sub bundles");
                return false;
            }

        } catch (Exception e) {
            DynamicLogger.e(TAG, "checkBundle exception:", e);
            return false;
        }
        return true;
    }

    @Override
    protected String getUrl() {
        return REQUEST_URL;
    }

}
