/*
 * Turns plugin lifecycle events (config request, download, install, load) and the installed-bundle
 * list into JSON payloads and hands them to the external reporter taken from VesselDynamic's
 * adapter. Every notify method is a thin wrapper: it fills the values it lacks with -1 or null and
 * calls reportEvent. reportEvent sends one flat log under a single tag, then passes the same event
 * to reportEventV2, which splits it into event, metric and category objects. putCommonInfo adds
 * host and installed-bundle versions to each event payload. The only shared state is the time of
 * the last installed-list report, which later install-success events carry.
 */
package com.bytedance.flutter.vessel.dynamic.reporter;

import com.bytedance.flutter.vessel.dynamic.VesselDynamic;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.Bundle;
import com.bytedance.flutter.vessel.dynamic.bdc.bundle.BundleInfo;
import com.bytedance.flutter.vessel.dynamic.log.DynamicLogger;
import com.bytedance.flutter.vessel.dynamic.util.AndroidUtils;
import com.bytedance.flutter.vessel.dynamic.util.NetworkUtils;
import com.bytedance.flutter.vessel.dynamic.util.Version;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; the private constructor keeps other code from creating more
 * instances.
 */
public class PluginReportManager {
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object, not a partly published one.
     */
    private static volatile PluginReportManager INSTANCE;
    private static final String TAG = "PluginReportManager";
    /**
     * Tag for the flat logs sent through monitorCommonLog, used by both reportEvent and
     * reportInstalledBundle.
     */
    private static final String PLUGIN_MONITOR_TAG = "flutter_plugin_monitor";

    /**
     * Service names for monitorEvent: one for lifecycle events, the other for the installed-plugin
     * list.
     */
    private static final String EVENT_MONITOR_SERVICE_NAME = "flutter_vessel_dynamic_events";
    private static final String PLUGINS_MONITOR_SERVICE_NAME = "flutter_vessel_dynamic_plugins";
    /**
     * Key under which install-success flat logs carry mLastReportInstalledPluginListTimestamp.
     */
    private static final String LAST_REPORT_INSTALLED_PLUGIN_LIST_TIME = "last_report_list_time";

    /**
     * Wall-clock milliseconds of the last reportInstalledBundle call. It stays 0 until the first
     * call in this process and is written without synchronization.
     */
    private long mLastReportInstalledPluginListTimestamp = 0;

    private PluginReportManager() {
    }

    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check stops two racing threads from each creating one.
     */
    public static PluginReportManager getInstance() {
        if (INSTANCE == null) {
            synchronized (PluginReportManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PluginReportManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Package-private so that only code in this package can read the last installed-list report
     * time.
     */
    long getLastReportInstalledPluginListTimestamp() {
        return mLastReportInstalledPluginListTimestamp;
    }

    /**
     * 统一的事件上报
     *
     * @param eventCode 事件码
     * @param bundle    bundle
     */
    public void notifyPluginEvent(int eventCode, Bundle bundle) {
        // With no status, duration, net type or throwable, the payload holds only the bundle
        // fields and the common info.
        reportEvent(eventCode,
                -1,
                bundle,
                -1,
                -1,
                null);
    }

    /**
     * 统一的事件上报
     *
     * @param eventCode 事件码
     * @param bundle    bundle
     * @param duration  耗时
     */
    public void notifyPluginSuccessEvent(int eventCode, Bundle bundle, long duration) {
        // The duration only reaches the payload for INSTALL_SUCCESS, DOWNLOAD_SUCCESS or
        // REQUEST_CONFIG_SUCCESS. With LOAD_SUCCESS (30000), for example, it is dropped.
        reportEvent(eventCode,
                -1,
                bundle,
                duration,
                -1,
                null);
    }

    /**
     * 通用的事件上报
     *
     * @param eventCode 事件码
     * @param bundle    bundle
     * @param throwable 错误堆栈
     */
    public void notifyPluginErrorEvent(int eventCode, Bundle bundle, Throwable throwable) {
        // The throwable is turned into a stack string by AndroidUtils and stored under
        // "throwable".
        reportEvent(eventCode,
                -1,
                bundle,
                -1,
                -1,
                throwable);
    }

    /**
     * 下载失败事件上报
     *
     * @param eventCode  事件码
     * @param statusCode 状态码
     * @param bundle     bundle实体
     * @param throwable  异常信息
     */
    public void notifyPluginDownloadErrorEvent(int eventCode, int statusCode, Bundle bundle, Throwable throwable) {
        // The network type is sampled when the report is made. reportEvent keeps it only for codes
        // in the download or config ranges.
        reportEvent(eventCode,
                statusCode,
                bundle,
                -1,
                NetworkUtils.getNetworkType(VesselDynamic.getContext()),
                throwable);
    }

    /**
     * 下载成功事件上报
     *
     * @param eventCode 事件码
     * @param bundle    Bundle实体
     * @param duration  耗时
     */
    public void notifyPluginDownloadSuccessEvent(int eventCode, Bundle bundle, long duration) {
        // The duration and network type both survive only if eventCode is DOWNLOAD_SUCCESS; other
        // codes in the download range keep only the net type.
        reportEvent(eventCode,
                -1,
                bundle,
                duration,
                NetworkUtils.getNetworkType(VesselDynamic.getContext()),
                null);
    }

    /**
     * 请求config失败事件上报
     *
     * @param eventCode  事件码
     * @param statusCode 状态码
     * @param throwable  异常
     */
    public void notifyPluginRequestErrorEvent(int eventCode, int statusCode, Throwable throwable) {
        // With a null bundle, plugin_name becomes "none" and version_code and bundle_id become -1.
        reportEvent(eventCode,
                statusCode,
                null,
                -1,
                NetworkUtils.getNetworkType(VesselDynamic.getContext()),
                throwable);
    }

    /**
     * 请求config成功事件上报
     *
     * @param eventCode 事件码
     * @param duration  耗时
     */
    public void notifyPluginRequestSuccessEvent(int eventCode, long duration) {
        // For REQUEST_CONFIG_SUCCESS (2), both the duration and the net type are kept, since 2
        // lies in the config range [1, 3].
        reportEvent(eventCode,
                -1,
                null,
                duration,
                NetworkUtils.getNetworkType(VesselDynamic.getContext()),
                null);
    }

    /**
     * Passes the same arguments as notifyPluginEvent, so for the same code the payloads are
     * identical.
     */
    public void notifyPluginLoadErrorEvent(int eventCode, Bundle bundle) {
        reportEvent(eventCode,
                -1,
                bundle,
                -1,
                -1,
                null);
    }

    /**
     * Also matches notifyPluginEvent. Because LOAD_SUCCESS is not one of the three duration codes,
     * no duration can be attached here.
     */
    public void notifyPluginLoadSuccessEvent(int eventCode, Bundle bundle) {
        reportEvent(eventCode,
                -1,
                bundle,
                -1,
                -1,
                null);
    }

    /**
     * Builds the split form of an event: common info and bundle details go in the category, names
     * and the code go in the event object, and the duration goes in the metric. It is public, so
     * calling it directly sends only this form, without the flat log that reportEvent sends.
     */
    public void reportEventV2(int eventCode, int statusCode, Bundle bundle, long duration, int netType, Throwable throwable) {
        JSONObject metricJson = new JSONObject();
        JSONObject eventJson = new JSONObject();
        JSONObject categoryJson = new JSONObject();
        try {
            putCommonInfo(categoryJson);
            // A bundle named "foo" at version 3 gives "foo(3)"; with no bundle the value is
            // "none".
            eventJson.put("plugin_name", bundle != null ? String.format("%s(%s)", bundle.getBundleInfo().getName(), bundle.getBundleInfo().getVersion()) : "none");
            eventJson.put("eventCode", eventCode);
            // For example, 11000 gives "downloadSuccess(11000)" and an unlisted code such as 30001
            // gives "unknown(30001)".
            eventJson.put("event", String.format("%s(%d)", getEventName(eventCode), eventCode));
            categoryJson.put("version_code", bundle != null ? bundle.getBundleInfo().getVersion() : -1);
            categoryJson.put("bundle_id", bundle != null ? bundle.getBundleId() : -1);
            categoryJson.put("componentName", bundle != null ? bundle.getComponentName() : "");
            // Without a bundle, an empty list is stored so the key is always present.
            categoryJson.put("loadingUnits", bundle != null ? bundle.getLoadingUnitIds() : new ArrayList<>());
            if (eventCode == StatusCodes.InstallStatusCode.INSTALL_SUCCESS ||
                    eventCode == StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS ||
                    eventCode == StatusCodes.ConfigStatusCode.REQUEST_CONFIG_SUCCESS) {
                metricJson.putOpt("duration", duration);
            }
            // The net type is kept for codes in [DOWNLOAD_SUCCESS, DOWNLOAD_ERROR_END) or
            // [REQUEST_CONFIG_START, REQUEST_CONFIG_FAIL]. For example, 12001 and 2 keep it, while
            // DOWNLOAD_START (10000) and install codes do not.
            if ((eventCode >= StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS
                    && eventCode < StatusCodes.DownloadStatusCode.DOWNLOAD_ERROR_END) ||
                    (eventCode >= StatusCodes.ConfigStatusCode.REQUEST_CONFIG_START &&
                            eventCode <= StatusCodes.ConfigStatusCode.REQUEST_CONFIG_FAIL)) {
                categoryJson.putOpt("net_type", netType);
            }
            // -1 is the "no HTTP status" marker that the wrappers pass, so the key is left out
            // then.
            if (statusCode != -1) {
                categoryJson.putOpt("net_status_code", statusCode);
            }
            if (throwable != null) {
                categoryJson.putOpt("throwable", AndroidUtils.getThrowableStack(throwable));
            }
        } catch (JSONException e) {
            DynamicLogger.e(TAG, "reportEvent exception:", e);
        }
        // The send is outside the try, so after a JSONException the event still goes out with
        // whatever fields were added before the failure.
        VesselDynamic.getAdapter().getExternalReporter().monitorEvent(EVENT_MONITOR_SERVICE_NAME, eventJson, metricJson, categoryJson);
    }

    /**
     * The shared path for every notify method: it builds one flat object holding common info,
     * bundle fields and the status code, applies the same duration, net-type, status and throwable
     * rules as reportEventV2, and sends it.
     */
    private void reportEvent(int eventCode, int statusCode, Bundle bundle, long duration, int netType, Throwable throwable) {
        DynamicLogger.d(TAG, "reportEvent: " + eventCode);
        JSONObject resultJo = new JSONObject();
        try {
            putCommonInfo(resultJo);
            resultJo.put("plugin_name", bundle != null ? bundle.getBundleInfo().getName() : "none");
            resultJo.put("version_code", bundle != null ? bundle.getBundleInfo().getVersion() : -1);
            resultJo.put("bundle_id", bundle != null ? bundle.getBundleId() : -1);
            resultJo.put("status", eventCode);
            if (eventCode == StatusCodes.InstallStatusCode.INSTALL_SUCCESS ||
                    eventCode == StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS ||
                    eventCode == StatusCodes.ConfigStatusCode.REQUEST_CONFIG_SUCCESS) {
                resultJo.putOpt("duration", duration);
                if (eventCode == StatusCodes.InstallStatusCode.INSTALL_SUCCESS) {
                    // Goes through getInstance rather than this; with the singleton both refer to
                    // the same object. The value is 0 if no installed-list report has been made
                    // yet.
                    resultJo.put(LAST_REPORT_INSTALLED_PLUGIN_LIST_TIME, getInstance().getLastReportInstalledPluginListTimestamp());
                }
            }
            if ((eventCode >= StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS
                    && eventCode < StatusCodes.DownloadStatusCode.DOWNLOAD_ERROR_END) ||
                    (eventCode >= StatusCodes.ConfigStatusCode.REQUEST_CONFIG_START &&
                            eventCode <= StatusCodes.ConfigStatusCode.REQUEST_CONFIG_FAIL)) {
                resultJo.putOpt("net_type", netType);
            }
            if (statusCode != -1) {
                resultJo.putOpt("net_status_code", statusCode);
            }
            if (throwable != null) {
                resultJo.putOpt("throwable", AndroidUtils.getThrowableStack(throwable));
            }
        } catch (JSONException e) {
            DynamicLogger.e(TAG, "reportEvent exception:", e);
        }
        // The flat log is sent first and the split form second, so each event produces two
        // reports.
        VesselDynamic.getAdapter().getExternalReporter().monitorCommonLog(
                PLUGIN_MONITOR_TAG,
                resultJo);
        reportEventV2(eventCode, statusCode, bundle, duration, netType, throwable);
    }

    /**
     * Reports every sub-bundle of the installed bundle, in both flat and split form. If nothing is
     * installed, the list is an empty array.
     */
    public void reportInstalledBundle() {
        try {
            JSONObject param = new JSONObject();
            BundleInfo bundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getInstalledBundle();
            JSONArray pluginArray = new JSONArray();
            if (bundleInfo != null) {
                for (Bundle bundle : bundleInfo.getBundles()) {
                    JSONObject plugin = new JSONObject();
                    // plugin_name and sub_bundle_name both receive generateBundleName(), so the
                    // two keys always hold the same value.
                    plugin.put("plugin_name", bundle.generateBundleName());
                    plugin.put("sub_bundle_name", bundle.generateBundleName());
                    plugin.put("sub_bundle_id", bundle.getBundleId());
                    plugin.put("sub_bundle_state", bundle.getState());
                    plugin.put("bundle_url", bundle.getBundleUrl());
                    pluginArray.put(plugin);
                }
            }
            param.put("plugins", pluginArray);
            putCommonInfo(param);
            // The timestamp is set only after the payload has been built. A JSONException earlier
            // skips the update, this send and the V2 report.
            mLastReportInstalledPluginListTimestamp = System.currentTimeMillis();
            VesselDynamic.getAdapter().getExternalReporter().monitorCommonLog(
                    PLUGIN_MONITOR_TAG,
                    param);
            // reportInstalledBundleV2 reads the installed bundle from the bundle manager again,
            // independently of the read above.
            reportInstalledBundleV2();
        } catch (JSONException e) {
            DynamicLogger.e(TAG, "reportInstalledBundle exception:", e);
        }
    }


    /**
     * Split form of the installed list: the host and installed-bundle versions go in the metric,
     * the plugin array goes in the category, and the log-type object is sent empty.
     */
    private void reportInstalledBundleV2() {
        try {
            JSONObject param = new JSONObject();
            JSONObject metric = new JSONObject();
            JSONObject category = new JSONObject();
            BundleInfo bundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getInstalledBundle();
            JSONArray pluginArray = new JSONArray();
            if (bundleInfo != null) {
                for (Bundle bundle : bundleInfo.getBundles()) {
                    JSONObject plugin = new JSONObject();
                    plugin.put("plugin_name", bundle.generateBundleName());
                    plugin.put("sub_bundle_name", bundle.generateBundleName());
                    plugin.put("sub_bundle_id", bundle.getBundleId());
                    plugin.put("sub_bundle_state", bundle.getState());
                    plugin.put("bundle_url", bundle.getBundleUrl());
                    pluginArray.put(plugin);
                }
            }
            metric.put("host_base_version", Version.getBaseVersionCode());
            metric.put("host_patched_version", bundleInfo != null ? bundleInfo.getTargetVersionCode() : -1);
            // With nothing installed, the name here defaults to "", unlike the "none" that
            // putCommonInfo uses.
            metric.put("installed_bundle_name", bundleInfo != null ? bundleInfo.getName() : "");
            metric.put("installed_bundle_id", bundleInfo != null ? bundleInfo.getId() : -1);
            metric.put("installed_bundle_version", bundleInfo != null ? bundleInfo.getVersion() : -1);
            category.put("plugins", pluginArray);
            VesselDynamic.getAdapter().getExternalReporter().monitorEvent(
                    PLUGINS_MONITOR_SERVICE_NAME,
                    param,
                    metric,
                    category);
        } catch (JSONException e) {
            DynamicLogger.e(TAG, "reportInstalledBundle exception:", e);
        }
    }

    /**
     * Adds the host base version and the installed bundle's target version, name, id and version.
     * It uses -1 or "none" when nothing is installed, and does nothing for a null object.
     */
    private void putCommonInfo(JSONObject jo) throws JSONException {
        if (jo == null) {
            return;
        }
        try {
            BundleInfo bundleInfo = (BundleInfo) VesselDynamic.getBundleManager().getInstalledBundle();
            jo.put("host_base_version", Version.getBaseVersionCode());
            jo.put("host_patched_version", bundleInfo != null ? bundleInfo.getTargetVersionCode() : -1);
            jo.put("installed_bundle_name", bundleInfo != null ? bundleInfo.getName() : "none");
            jo.put("installed_bundle_id", bundleInfo != null ? bundleInfo.getId() : -1);
            jo.put("installed_bundle_version", bundleInfo != null ? bundleInfo.getVersion() : -1);
        } catch (Exception e) {
            // Any exception is rethrown unchanged, so a JSONException reaches the caller's
            // handler, which logs it.
            throw e;
        }
    }

    /**
     * Maps an event code to a readable name for the "event" field. Codes with no case, such as the
     * sub-bundle load codes or the *_ERROR_END bounds, become "unknown".
     */
    public static String getEventName(int eventCode) {
        switch (eventCode) {
            case StatusCodes.ConfigStatusCode.REQUEST_CONFIG_START:
                return "requestConfigStart";
            case StatusCodes.ConfigStatusCode.REQUEST_CONFIG_SUCCESS:
                return "requestConfigSuccess";
            case StatusCodes.ConfigStatusCode.REQUEST_CONFIG_FAIL:
                return "requestConfigFail";
            case StatusCodes.DownloadStatusCode.DOWNLOAD_START:
                return "downloadStart";
            case StatusCodes.DownloadStatusCode.DOWNLOAD_SUCCESS:
                return "downloadSuccess";
            case StatusCodes.DownloadStatusCode.DOWNLOAD_ERROR:
                return "downloadError";
            case StatusCodes.DownloadStatusCode.DOWNLOAD_MD5_NOT_MATCH:
                return "downloadMd5NotMatch";
            case StatusCodes.InstallStatusCode.INSTALL_START:
                return "installStart";
            case StatusCodes.InstallStatusCode.INSTALL_SUCCESS:
                return "installSuccess";
            case StatusCodes.InstallStatusCode.INSTALL_ERROR:
                return "installError";
            case StatusCodes.InstallStatusCode.INSTALL_CLIENT_VERSION_NOT_MATCH:
                return "installClientVersionNotMatch";
            case StatusCodes.InstallStatusCode.INSTALL_APP_VERSION_NOT_MATCH:
                return "installAppVersionNotMatch";
            case StatusCodes.InstallStatusCode.INSTALL_DEPENDENCIES_NOT_MATCH:
                return "installDependenciesNotMatch";
            case StatusCodes.InstallStatusCode.INSTALL_COPY_FILE_FAILED:
                return "installCopyFileFailed";
            case StatusCodes.InstallStatusCode.INSTALL_OLDER_APP_THAN_HOST:
                return "installOlderAppThanHost";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_ZIP_VERIFY_FAIL:
                return "installBundleZipVerifyFail";
            case StatusCodes.InstallStatusCode.INSTALL_BASELINE_NOT_MATCH:
                return "installBaselineNotMatch";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_ZIP_DECOMPRESS_FAIL:
                return "installBundleZipDecompressFail";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_MKDIR_FAIL:
                return "installBundleMkdirFail";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_MERGE_ELF_FAIL:
                return "installBundleMergeElfFail";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_MERGE_RESOURCE_FAIL:
                return "installBundleMergeResourceFail";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_TARGET_DIR_NOT_EXIST:
                return "installBundleTargetDirNotExist";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_SUB_SO_NOT_FOUND:
                return "installBundleSubSoNotFound";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_SUB_SO_MERGE_FAIL:
                return "installBundleSubSoMergeFail";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_DOWNLOAD_FILE_ERROR:
                return "installBundleDownloadFileError";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_EXTRACT_FAIL:
                return "installBundleExtractFail";
            case StatusCodes.InstallStatusCode.INSTALL_BUNDLE_UPDATE_RESOURCE_FAIL:
                return "installBundleUpdateResourceFail";
            case StatusCodes.LoadStatusCode.LOAD_SUCCESS:
                return "loadSuccess";
            case StatusCodes.LoadStatusCode.LOAD_FAILED:
                return "loadFailed";
            // Code 0 has no named constant in StatusCodes but is labelled "success".
            case 0:
                return "success";
            default:
                return "unknown";
        }
    }

}
