/*
 * Finds the plugin registry behind a view by asking FlutterEngineManager for the registry of the
 * engine that a DynamicFlutterViewV2 is attached to. ViewType chooses surface or texture rendering
 * when views are pre-created.
 */
package com.bytedance.flutter.vessel.route;

import android.view.View;

import com.bytedance.flutter.vessel.route.v2.DynamicFlutterViewV2;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Moves from a pre-created Flutter view to what it shows.
 */
public class FlutterViewTransHelper {

    public enum ViewType {
        SURFACE,
        TEXTURE
    }

    /** The plugin registry of the engine the view is attached to, or null. */
    public static PluginRegistry getPluginRegistry(View view) {
        // Any other kind of view, including null, yields null.
        if (!(view instanceof DynamicFlutterViewV2)) {
            return null;
        }
        return FlutterEngineManager.getInstance()
                .getPluginRegistryOfEngine(((DynamicFlutterViewV2) view).getAttachedFlutterEngine());
    }
}
