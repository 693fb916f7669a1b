/*
 * Looks up the host's log service on every call, so a service registered later takes over from
 * then on; until then, errors go to logcat.
 */
package com.bytedance.flutter.vessel.utils.log;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.IHostAlogService;

/**
 * Vessel's log, written through the host's log service (android.util.Log without one).
 */
public class VesselLog {

    public static void e(String tag, String msg) {
        IHostAlogService alog = VesselServiceRegistry.getService(IHostAlogService.class);
        if (alog != null) {
            alog.error(tag, msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }
}
