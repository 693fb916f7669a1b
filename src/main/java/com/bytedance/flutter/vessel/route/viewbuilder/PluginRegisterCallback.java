/*
 * Offers two plugin-registration hooks that do nothing by default; a subclass overrides the form
 * it needs, with or without the engine itself.
 */
package com.bytedance.flutter.vessel.route.viewbuilder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers plugins on a new engine; override either form.
 */
public abstract class PluginRegisterCallback {

    public void onPluginRegister(PluginRegistry pluginRegistry) {
    }

    public void onPluginRegister(FlutterEngine flutterEngine, PluginRegistry pluginRegistry) {
    }
}
