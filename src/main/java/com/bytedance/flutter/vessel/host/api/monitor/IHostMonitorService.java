/*
 * Host monitoring calls that take event names with JSON payloads for status, duration, metrics and
 * performance. Dart error reports and log uploads report their outcome later through an RCallBack
 * of Boolean; the other calls return nothing.
 */
package com.bytedance.flutter.vessel.host.api.monitor;

import com.bytedance.transbridgefluimpl.util.Calls;

import java.util.Map;

import org.json.JSONObject;

/**
 * The host's performance and crash monitor.
 */
public interface IHostMonitorService {

    void monitorStatusRate(String eventName, int status, JSONObject jsonObject);

    void monitorCommonLog(String eventName, JSONObject jsonObject);

    void monitorEvent(String eventName, JSONObject jsonObject, JSONObject categoryJsonObject, JSONObject metricJsonObject);

    void monitorPerformance(String metricType, String metricName, JSONObject serviceSLAInfo, JSONObject durationInfoJson, JSONObject eventInfo);

    /**
     * The whole stack trace arrives as one string, with context and customContext passed alongside
     * it as string maps.
     */
    void reportDartError(String allStackTrace, Map<String, String> context, Map<String, String> customContext, Calls.RCallBack<Boolean> callback);

    void monitorDuration(String eventName, JSONObject jsonObject, JSONObject categoryJsonObject);

    void monitorStatusAndDuration(String eventName, int status, JSONObject jsonObject, JSONObject metricJsonObject);

    void uploadLog(String fileUrl, int type, int limitMaxLogSize, Calls.RCallBack<Boolean> callBack);

    void addTags(Map<? extends String, ? extends String> extraInfo);

    void ensureNotReachHere(Throwable ensureException, String message);

    /**
     * Reports one dynamic package load with its version code, duration, current time and result
     * code.
     */
    void dynamicPackageLoadMonitor(String pluginName, int versionCode, long duration, long currentTime, int result);
}
