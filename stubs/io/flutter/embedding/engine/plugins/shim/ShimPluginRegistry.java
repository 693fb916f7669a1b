// Stand-in for the Flutter engine's ShimPluginRegistry: a v1 PluginRegistry over an engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine flutterEngine;
    private final Map<String, Object> published = new HashMap<>();

    public ShimPluginRegistry(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (published.containsKey(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        published.put(pluginKey, null);
        // The registrar offers only activity, context, messenger and publish; the engine's
        // registrar also registers listeners, gives textures and looks up assets.
        return new Registrar() {
            @Override
            public Activity activity() {
                return flutterEngine.getActivityControlSurface().getAttachedActivity();
            }

            @Override
            public Context context() {
                return flutterEngine.getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor();
            }

            @Override
            public Registrar publish(Object value) {
                published.put(pluginKey, value);
                return this;
            }
        };
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return published.containsKey(pluginKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T valuePublishedByPlugin(String pluginKey) {
        return (T) published.get(pluginKey);
    }
}
