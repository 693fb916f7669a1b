/*
 * Registers every plugin of this module on one engine; FlutterHelper looks this class up by name
 * and calls it through reflection. Only the two-argument registerWith exists here, so
 * FlutterHelper's one-argument helper finds nothing to call. The two Vessel plugins go through the
 * older registrar API, and the others are added to the engine's plugin set as new instances.
 */
package io.flutter.plugins;

import com.alvabex.xg_base_video_player.XgBaseVideoPlayerPlugin;
import com.bytedance.flutter.vessel.bridge.VesselPluginHolder;
import com.bytedance.flutter.vessel.route.RouteAppPlugin;
import com.example.basecore.BaseCorePlugin;
import com.example.dock.LarkDockPlugin;
import com.example.meego_device_real_orientation.DeviceOrientationPlugin;
import com.example.meego_network.MeegoNetworkPlugin;
import com.example.meegopush.MeegoPushPlugin;
import com.example.meegoworkitem.MeegoWorkItemPlugin;
import com.example.permission.PermissionPlugin;
import com.example.permissioninterface.PermissionInterfacePlugin;
import com.example.project.ProjectPlugin;
import com.example.projectinterface.ProjectInterfacePlugin;
import com.example.tracker.MeegoTrackerPlugin;
import com.ss.android.meego.plugin.MeegoBizPlugin;
import com.ss.android.meego.screenshot.MeegoComponentsPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Adds this module's Flutter plugins to an engine: Vessel's route channel and bridge holder through
 * the engine's plugin registry, the others to the engine.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine, PluginRegistry pluginRegistry) {
        // Each registrar is keyed by the plugin's class name, so the two Vessel plugins get
        // separate keys in the registry.
        RouteAppPlugin.registerWith(pluginRegistry.registrarFor(RouteAppPlugin.class.getName()));
        VesselPluginHolder.registerWith(pluginRegistry.registrarFor(VesselPluginHolder.class.getName()));
        // A new instance on every call, so each engine registered here gets its own plugin
        // objects, added in the order listed.
        flutterEngine.getPlugins().add(new BaseCorePlugin());
        flutterEngine.getPlugins().add(new MeegoTrackerPlugin());
        flutterEngine.getPlugins().add(new ProjectPlugin());
        flutterEngine.getPlugins().add(new ProjectInterfacePlugin());
        flutterEngine.getPlugins().add(new PermissionPlugin());
        flutterEngine.getPlugins().add(new PermissionInterfacePlugin());
        flutterEngine.getPlugins().add(new MeegoWorkItemPlugin());
        flutterEngine.getPlugins().add(new DeviceOrientationPlugin());
        flutterEngine.getPlugins().add(new LarkDockPlugin());
        flutterEngine.getPlugins().add(new MeegoBizPlugin());
        flutterEngine.getPlugins().add(new MeegoNetworkPlugin());
        flutterEngine.getPlugins().add(new MeegoPushPlugin());
        flutterEngine.getPlugins().add(new MeegoComponentsPlugin());
        flutterEngine.getPlugins().add(new XgBaseVideoPlayerPlugin());
    }
}
