/*
 * Adapts the shared `FlutterEngineManager` singleton to the `IFlutterEngineHandler` API, keying
 * every engine by the `FlutterBiz` view token. `preloadEngine` starts a spawn engine that has the
 * generated plugins registered, unless the token already has one. `destroyEngine` tears the engine
 * down only when no page still refers to it. A static getter exposes the engine to code outside
 * the interface.
 */
package com.ss.android.lark.flutter.container;

import android.content.Context;

import androidx.annotation.Nullable;

import com.bytedance.flutter.vessel.route.RouteDestroyConfig;
import com.bytedance.flutter.vessel.route.v2.FlutterEngineManager;
import com.bytedance.flutter.vessel.route.viewbuilder.PluginRegisterCallback;
import com.ss.android.lark.flutter.container.api.FlutterBiz;
import com.ss.android.lark.flutter.container.api.IFlutterEngineHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Set;

public class FlutterEngineHandler implements IFlutterEngineHandler {

    @Override
    public void preloadEngine(Context context, FlutterBiz flutterBiz) {
        // Guards against starting a second engine for a view token that already has one, since the
        // manager looks engines up by that token.
        if (hasEngine(flutterBiz)){
            return;
        }

        FlutterEngineManager flutterEngineManager = FlutterEngineManager.getInstance();
        // The engine runs the biz entrypoint from its Dart library at route "/", keyed by the view
        // token that `hasEngine` and `destroyEngine` later use.
        flutterEngineManager.createAndRunSpawnEngine(context,
                flutterBiz.getEntrypoint(),
                flutterBiz.getViewToken(),
                null,
                new PluginRegisterCallback() {
                    @Override
                    public void onPluginRegister(PluginRegistry pluginRegistry) {
                        super.onPluginRegister(pluginRegistry);
                    }

                    @Override
                    public void onPluginRegister(FlutterEngine flutterEngine, PluginRegistry pluginRegistry) {
                        super.onPluginRegister(flutterEngine, pluginRegistry);
                        // The base registration runs first, then every generated plugin is bound
                        // to the new engine so Dart code can reach them.
                        GeneratedPluginRegistrant.registerWith(flutterEngine, pluginRegistry);
                    }
                },
                true,
                flutterBiz.getDartEntrypointLibrary(),
                "/"
        );
    }

    @Override
    public boolean hasEngine(FlutterBiz flutterBiz) {
        FlutterEngineManager flutterEngineManager = FlutterEngineManager.getInstance();
        return flutterEngineManager.hasEngine(flutterBiz.getViewToken());
    }

    @Override
    public void destroyEngine(FlutterBiz flutterBiz) {
        FlutterEngineManager flutterEngineManager = FlutterEngineManager.getInstance();
        Set<String> relatedPage = flutterEngineManager.getRelatedPages(flutterBiz.getViewToken());

        // A null set and an empty set both mean no page still uses the engine, so it can be
        // destroyed without pulling it from under a live page.
        if (relatedPage == null || relatedPage.isEmpty()) {
            flutterEngineManager.destroyEngine(flutterBiz.getViewToken());
        }
    }

    @Override
    public void setEngineAliveForPageDestroy(int millis) {
        // Replaces a static default, so the new keep-alive time applies process-wide to whatever
        // reads `DEFAULT_CONFIG` afterwards.
        RouteDestroyConfig.DEFAULT_CONFIG = new RouteDestroyConfig(millis);
    }

    @Nullable
    public static FlutterEngine getEngine(FlutterBiz flutterBiz){
        // Returns null when no engine has been created for this biz's view token.
        return FlutterEngineManager.getInstance().getEngine(flutterBiz.getViewToken());
    }
}
