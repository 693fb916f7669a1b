/*
 * An immutable pair of a plugin and a state code, built only through create. The plugin reference
 * is kept as given, so later changes to that PluginInfo show through the message.
 */
package com.bytedance.flutter.dynamicart.state;

import com.bytedance.flutter.dynamicart.manage.PluginInfo;

/**
 * A plugin's new state. The codes: 4 pending (installed at next start), 5 installed, 6 install failed,
 * 7 in use (removed later), 8 invalid for this host, 9 deleted.
 */
public class StateMessage {
    public final PluginInfo plugin;
    public final int state;

    private StateMessage(PluginInfo plugin, int state) {
        this.plugin = plugin;
        this.state = state;
    }

    public static StateMessage create(PluginInfo plugin, int state) {
        return new StateMessage(plugin, state);
    }
}
