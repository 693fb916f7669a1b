package io.flutter.plugins;

import com.example.basecore.BaseCorePlugin;
import com.example.dock.LarkDockPlugin;
import com.example.meego_device_real_orientation.DeviceOrientationPlugin;
import com.example.meegoworkitem.MeegoWorkItemPlugin;
import com.example.permission.PermissionPlugin;
import com.example.permissioninterface.PermissionInterfacePlugin;
import com.example.project.ProjectPlugin;
import com.example.projectinterface.ProjectInterfacePlugin;
import com.example.tracker.MeegoTrackerPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Adds this module's Flutter plugins to an engine.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine, PluginRegistry pluginRegistry) {
        flutterEngine.getPlugins().add(new BaseCorePlugin());
        flutterEngine.getPlugins().add(new MeegoTrackerPlugin());
        flutterEngine.getPlugins().add(new ProjectPlugin());
        flutterEngine.getPlugins().add(new ProjectInterfacePlugin());
        flutterEngine.getPlugins().add(new PermissionPlugin());
        flutterEngine.getPlugins().add(new PermissionInterfacePlugin());
        flutterEngine.getPlugins().add(new MeegoWorkItemPlugin());
        flutterEngine.getPlugins().add(new DeviceOrientationPlugin());
        flutterEngine.getPlugins().add(new LarkDockPlugin());
    }
}
