/*
 * Formats an install event into one text line and passes it to DynamicArt's logger. For example,
 * report(21000, "demo", 3, 120, t) logs "event 21000 demo|3 cost 120 ms at t". The overloads
 * differ only in the detail text: empty, a cost in ms, or the error's message.
 */
package com.bytedance.flutter.dynamicart.monitor;

import com.bytedance.flutter.dynamicart.DynamicArt;

/**
 * The install events of plugins (20000 installing, 21000 installed, 22xxx failed), told to the host's
 * logger.
 */
public class EventMonitor {
    private static final EventMonitor sInstance = new EventMonitor();

    public static EventMonitor getInstance() {
        return sInstance;
    }

    public void report(int code, String pluginName, int pluginVersion, long time) {
        log(code, pluginName, pluginVersion, "", time);
    }

    public void report(int code, String pluginName, int pluginVersion, long costTime, long time) {
        log(code, pluginName, pluginVersion, "cost " + costTime + " ms", time);
    }

    public void report(int code, String pluginName, int pluginVersion, Throwable error, long time) {
        // error must be non-null; if its message is null, the line shows "null".
        log(code, pluginName, pluginVersion, String.valueOf(error.getMessage()), time);
    }

    private void log(int code, String pluginName, int pluginVersion, String detail, long time) {
        DynamicArt.getInstance().getLogger().log("event " + code + " " + pluginName + "|" + pluginVersion + " " + detail + " at " + time);
    }
}
