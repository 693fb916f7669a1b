/*
 * Bound to one page's unique route name and its engine's registry. Each callback sends the
 * matching state string to that engine's RouteAppPlugin.
 */
package com.bytedance.flutter.vessel.route;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Tells the Dart side, through the route channel, when a page appears, disappears or is destroyed.
 */
public class PageLifecycleManager {
    private final String mUniqueRouteName;
    private final PluginRegistry mRegistry;

    public PageLifecycleManager(String uniqueRouteName, PluginRegistry registry) {
        mUniqueRouteName = uniqueRouteName;
        mRegistry = registry;
    }

    public void onAppear() {
        notifyState("appear");
    }

    public void onDisappear() {
        notifyState("disappear");
    }

    public void onDestroy() {
        notifyState("destroy");
    }

    private void notifyState(String state) {
        // Looked up on every call, so states are dropped silently when the registry has no route
        // plugin published.
        RouteAppPlugin plugin = RouteAppPlugin.getRouteAppPluginFromRegistry(mRegistry);
        if (plugin != null) {
            plugin.notifyPageLifecycle(mUniqueRouteName, state);
        }
    }
}
