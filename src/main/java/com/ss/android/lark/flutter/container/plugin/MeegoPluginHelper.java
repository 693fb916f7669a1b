/*
 * Finds the business plugin registered on the Meego engine and asks it to free memory, doing
 * nothing when either is missing.
 */
package com.ss.android.lark.flutter.container.plugin;

import com.ss.android.lark.flutter.container.api.FlutterBiz;
import com.ss.android.lark.flutter.container.FlutterEngineHandler;
import com.ss.android.meego.plugin.MeegoBizPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class MeegoPluginHelper {

    public static void releaseMemory() {
        MeegoBizPlugin plugin = findMeegoPlugin();
        if (plugin != null) {
            plugin.releaseBizMemory();
        }
    }

    /**
     * Returns null when no Meego engine exists or its registry holds no MeegoBizPlugin. The
     * instanceof check also guards the cast.
     */
    private static MeegoBizPlugin findMeegoPlugin() {
        FlutterEngine engine = FlutterEngineHandler.getEngine(FlutterBiz.getMeego());
        if (engine != null) {
            FlutterPlugin plugin = engine.getPlugins().get(MeegoBizPlugin.class);
            if (plugin instanceof MeegoBizPlugin) {
                return (MeegoBizPlugin) plugin;
            }
        }
        return null;
    }

}
