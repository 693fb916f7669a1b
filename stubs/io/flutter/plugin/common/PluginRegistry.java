// Stand-in for the Flutter engine's (v1) PluginRegistry: the registry handed to plugin registration.
package io.flutter.plugin.common;

public interface PluginRegistry {

    /** Whether a plugin published itself under pluginKey. */
    boolean hasPlugin(String pluginKey);
}
