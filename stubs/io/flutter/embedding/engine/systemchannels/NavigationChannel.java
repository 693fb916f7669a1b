// Stand-in for the Flutter engine's navigation channel ("flutter/navigation").
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
    private final MethodChannel channel;

    public NavigationChannel(BinaryMessenger messenger) {
        // Uses the standard codec; the engine's navigation channel uses JSONMethodCodec.
        channel = new MethodChannel(messenger, "flutter/navigation");
    }

    /** Asks Dart to pop its top route, as the back key does. */
    public void popRoute() {
        channel.invokeMethod("popRoute", null);
    }
}
