/*
 * Maps each plugin registry to one ActivityStack listener, guarded by the class lock. The listener
 * looks up the registry's RouteAppPlugin on every change, so nothing is sent once that plugin is
 * gone. Removing a registry unhooks its listener from ActivityStack.
 */
package com.bytedance.flutter.vessel.route;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells each engine's Dart side, through its route channel, when the app goes to the background or
 * comes back: one listener per plugin registry.
 */
public class AppLifecycleManager {
    private static final Map<PluginRegistry, ActivityStack.AppLifecycleListener> sListeners = new HashMap<>();

    public static synchronized void addAppLifecycleListener(Activity activity, final PluginRegistry registry) {
        // A registry already in the map keeps its first listener, so repeated calls do not
        // double-notify.
        if (registry == null || sListeners.containsKey(registry)) {
            return;
        }
        if (activity != null) {
            // Counting starts here if it has not started already. With no activity and no earlier
            // init, the listener is added but never called.
            ActivityStack.getInstance().init(activity.getApplication());
        }
        ActivityStack.AppLifecycleListener listener = isBackground -> {
            // Looked up on each change instead of being captured once, so the listener follows
            // whatever route plugin the registry currently publishes.
            RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(registry);
            if (plugin != null) {
                plugin.notifyAppLifecycle(isBackground);
            }
        };
        sListeners.put(registry, listener);
        ActivityStack.getInstance().addListener(listener);
    }

    public static synchronized void removeAppLifecycleListener(PluginRegistry registry) {
        if (registry == null) {
            return;
        }
        ActivityStack.AppLifecycleListener listener = sListeners.remove(registry);
        if (listener != null) {
            ActivityStack.getInstance().removeListener(listener);
        }
    }
}
