/*
 * Bridges Vessel's host monitoring interface to APM and the crash reporter. Most metric calls pass
 * straight to ApmAgent, while Dart errors and tags go to Npth. Dart error reports are enriched
 * with the page's category before upload, and plugin load results are packed into one JSON common
 * log. Creating an instance registers Flutter engine and framework version tags with Npth, so
 * every construction repeats that registration.
 */
package com.ss.android.lark.flutter.container.vessel.service;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.apm.ApmAgent;
import com.bytedance.crash.IUploadCallback;
import com.bytedance.crash.Npth;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;
import com.bytedance.flutter.vessel.monitor.detail.PageLaunchMonitor;
import com.bytedance.flutter.vessel.utils.FlutterHelper;
import com.bytedance.flutter.vessel.utils.FlutterVersion;
import com.bytedance.services.apm.api.EnsureManager;
import com.bytedance.transbridgefluimpl.util.Calls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorServiceImpl implements IHostMonitorService {

    @Override
    public void monitorStatusRate(String eventName, int status, JSONObject jsonObject) {
        ApmAgent.monitorStatusRate(eventName, status, jsonObject);
    }

    @Override
    public void monitorCommonLog(String eventName, JSONObject jsonObject) {
        ApmAgent.monitorCommonLog(eventName, jsonObject);
    }

    @Override
    public void monitorEvent(String eventName, JSONObject jsonObject, JSONObject categoryJsonObject, JSONObject metricJsonObject) {
        ApmAgent.monitorEvent(eventName, jsonObject, categoryJsonObject, metricJsonObject);
    }

    @Override
    public void monitorPerformance(String metricType, String metricName, JSONObject serviceSLAInfo, JSONObject durationInfoJson, JSONObject eventInfo) {
        ApmAgent.monitorPerformance(metricType, metricName, serviceSLAInfo, durationInfoJson, eventInfo);
    }

    @Override
    public void reportDartError(String allStackTrace, Map<String, String> context, Map<String, String> customContext, Calls.RCallBack<Boolean> callback) {
        try {
            // The page name comes from the error context and falls back to the page currently on
            // top when it is missing or empty.
            String pageName = context != null ? context.get("flt_page_name") : null;
            JSONObject category = PageLaunchMonitor.getCategory(TextUtils.isEmpty(pageName) ? PageLaunchMonitor.currentTopUniquePageName : pageName);
            // A null or empty category adds nothing; otherwise it is stored as JSON text under
            // "flt_category". Any failure here, including one from a null context map, is
            // swallowed so the error is still reported.
            if (category != null && category.length() > 0) {
                context.put("flt_category", category.toString());
            }
        } catch (Throwable ignored) {
        }
        // Npth's upload result is handed on to Vessel's callback as a Boolean.
        Npth.reportDartError(allStackTrace, context, customContext, new IUploadCallback() {
            @Override
            public void afterUpload(boolean success) {
                callback.onResult(success);
            }
        });
    }

    @Override
    public void monitorDuration(String eventName, JSONObject jsonObject, JSONObject categoryJsonObject) {
        ApmAgent.monitorDuration(eventName, jsonObject, categoryJsonObject);
    }


    @Override
    public void monitorStatusAndDuration(String eventName, int status, JSONObject jsonObject, JSONObject metricJsonObject) {
        ApmAgent.monitorStatusAndDuration(eventName, status, jsonObject, metricJsonObject);
    }

    @Override
    public void uploadLog(String fileUrl, int type, int limitMaxLogSize, Calls.RCallBack<Boolean> callBack) {
    }

    @Override
    public void addTags(Map<? extends String, ? extends String> extraInfo) {
        Npth.addTags(extraInfo);
    }

    @Override
    public void ensureNotReachHere(Throwable ensureException, String message) {
        EnsureManager.ensureNotReachHere(ensureException, message);
    }

    @Override
    public void dynamicPackageLoadMonitor(String pluginName, int versionCode, long duration, long currentTime, int result) {
        // putOpt leaves out null values, so a null pluginName produces no "plugin_name" key.
        // load_type is added with put.
        JSONObject categoryJsonObject = new JSONObject();
        try {
            categoryJsonObject.putOpt("timestamp", currentTime);
            categoryJsonObject.putOpt("plugin_name", pluginName);
            categoryJsonObject.putOpt("version_code", versionCode);
            categoryJsonObject.putOpt("status", 30000);
            categoryJsonObject.putOpt("duration", duration);
            categoryJsonObject.put("load_type", result);
            Log.d("dynamicPackageLoad", categoryJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Goes through this class's monitorCommonLog, which forwards to ApmAgent under a fixed
        // event name. On a JSON error the partly filled object is still sent.
        monitorCommonLog("flutter_plugin_monitor", categoryJsonObject);

    }

    /**
     * Tag registration runs in the constructor, so it repeats for every instance, including each
     * one created by the factory in VesselInitiator.
     */
    public MonitorServiceImpl() {
        initFlutterInfo();
    }

    private void initFlutterInfo() {
        String revision = FlutterHelper.getEngineRevision();
        // A null or empty revision becomes "unknown" before it is used as the SDK version.
        if (TextUtils.isEmpty(revision)) {
            // 获取不到 Flutter revision 信息，上报 unknown
            revision = "unknown";
        }
        // Boolean flags are stored as the strings "true" or "false" because the tag map holds only
        // strings.
        String isDynamicEngine = FlutterHelper.isDynamicEngine() ? "true" : "false";
        String isPrecompiledEngine = FlutterHelper.isPrecompiledEngine() ? "true" : "false";
        String isDebugMode = FlutterHelper.isFlutterDebugModeEnable() ? "true" : "false";

        // These version values are stored as returned, without the empty check that the revision
        // gets.
        String flutter_channel = FlutterVersion.getFlutterChannel();
        String dart_sdk_version = FlutterVersion.getDartSdkVersion();
        String framework_commit_date = FlutterVersion.getFrameworkCommitDate();
        String framework_revision = FlutterVersion.getFrameworkRevision();
        String framework_version = FlutterVersion.getFrameworkVersion();

        Map<String, String> tags = new HashMap<>();
        tags.put("flutter_is_dynamic_engine", isDynamicEngine);
        tags.put("flutter_is_precompiled_engine", isPrecompiledEngine);
        tags.put("flutter_is_debug_mode", isDebugMode);

        tags.put("flutter_channel", flutter_channel);
        tags.put("flutter_dart_sdk_version", dart_sdk_version);
        tags.put("flutter_framework_commit_date", framework_commit_date);
        tags.put("flutter_framework_revision", framework_revision);
        tags.put("flutter_framework_version", framework_version);

        // Tags are added first. The same revision is then registered under three fixed SDK ids.
        Npth.addTags(tags);
        Npth.registerSdk(2180, revision);
        Npth.registerSdk(3523, revision);
        Npth.registerSdk(4908, revision);
        Log.d("LarkMonitorImpl", "initializeFlutterInfoForMonitor() ok, flutter_revision: " + revision);
    }

}
