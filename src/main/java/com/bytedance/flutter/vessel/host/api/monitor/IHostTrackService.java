/*
 * Sends tracking events either as category, action, label and two numbers plus extras, or as a
 * name with parameters.
 */
package com.bytedance.flutter.vessel.host.api.monitor;

import java.util.Map;

/**
 * The host's event tracking.
 */
public interface IHostTrackService {

    void sendEvent(String category, String action, String label, long value, long ext_value, Map<String, Object> map);

    void sendEventV3(String event, Map<String, Object> params);
}
