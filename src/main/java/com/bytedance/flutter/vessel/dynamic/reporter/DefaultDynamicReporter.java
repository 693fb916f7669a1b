/*
 * Implements IDynamicReporter by passing each call, with its arguments unchanged, to the static
 * MonitorUtils method of the same name. It adds no formatting, filtering or error handling of its
 * own.
 */
package com.bytedance.flutter.vessel.dynamic.reporter;

import com.bytedance.framwork.core.monitor.MonitorUtils;

import org.json.JSONObject;

public class DefaultDynamicReporter implements IDynamicReporter {
    @Override
    public void monitorCommonLog(String logType, JSONObject jsonObject) {
        MonitorUtils.monitorCommonLog(logType, jsonObject);
    }

    @Override
    public void monitorEvent(String serviceName, JSONObject logTypeJsonObj, JSONObject metricsJsonObj, JSONObject categoryJsonObj) {
        MonitorUtils.monitorEvent(serviceName, logTypeJsonObj, metricsJsonObj, categoryJsonObj);
    }
}
