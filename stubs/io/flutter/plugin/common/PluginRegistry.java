// Stand-in for the Flutter engine's (v1) PluginRegistry: plugins registered through a Registrar
// publish a value that others look up by the plugin's key.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    /** Whether a registrar was handed out for pluginKey. */
    boolean hasPlugin(String pluginKey);

    /** What the plugin under pluginKey published, or null. */
    <T> T valuePublishedByPlugin(String pluginKey);

    /**
     * Flutter's Registrar also offers listeners and more; this stub has four methods.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        Registrar publish(Object value);
    }
}
