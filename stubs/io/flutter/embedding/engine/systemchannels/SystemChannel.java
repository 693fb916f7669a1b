// Stand-in for the Flutter engine's system channel ("flutter/system").
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class SystemChannel {
    private final BinaryMessenger messenger;

    public SystemChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void sendMemoryPressureWarning() {
        Map<String, Object> message = new HashMap<>();
        message.put("type", "memoryPressure");
        // Sends the map object as is; the engine's channel encodes it with a JSON message codec.
        messenger.send("flutter/system", message, null);
    }
}
