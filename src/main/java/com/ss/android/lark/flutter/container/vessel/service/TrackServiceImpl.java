/*
 * Forwards Vessel's version-3 tracking events to the app's Statistics, converting the parameter
 * map to JSON.
 */
package com.ss.android.lark.flutter.container.vessel.service;

import com.bytedance.flutter.vessel.host.api.monitor.IHostTrackService;
import com.ss.android.lark.statistics.Statistics;

import java.util.Map;

import org.json.JSONObject;

public class TrackServiceImpl implements IHostTrackService {

    @Override
    public void sendEvent(String category, String action, String label, long value, long ext_value,
                          Map<String, Object> map) {

    }

    @Override
    public void sendEventV3(String event, Map<String, Object> params) {
        // A null map is passed on as null rather than as an empty JSON object.
        JSONObject jsonParams = params != null ? new JSONObject(params) : null;
        Statistics.sendEvent(event, jsonParams);
    }
}
