/*
 * A process-wide singleton that forwards monitor events to whatever IHostMonitorService the host
 * registered. It looks the service up on every call, so a service registered later is still used.
 */
package com.bytedance.flutter.vessel.monitor;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.monitor.IHostMonitorService;

import java.util.Map;

import org.json.JSONObject;

/**
 * Vessel's monitor events, sent through the host's monitor service.
 */
public class VesselMonitor {
    private static final VesselMonitor sInstance = new VesselMonitor();
    /**
     * Holds whatever map init was last given; each later init call replaces it.
     */
    private Map<String, Integer> mMonitorType;

    public static VesselMonitor getInstance() {
        return sInstance;
    }

    /** monitorType: event name to VesselManager.MonitorType; null keeps the default for all. */
    public void init(Map<String, Integer> monitorType) {
        mMonitorType = monitorType;
    }

    /** Dropped when the host registered no monitor service. */
    public void monitorEvent(String eventName, JSONObject category, JSONObject metric, JSONObject extra) {
        // Looking the service up here also runs a pending factory the first time.
        IHostMonitorService service = VesselServiceRegistry.getService(IHostMonitorService.class);
        if (service != null) {
            service.monitorEvent(eventName, category, metric, extra);
        }
    }
}
