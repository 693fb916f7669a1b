// Stand-in for the Flutter engine's BinaryMessenger (the engine is not to be had). Messages are passed
// in process as objects: the channel's codec decides their form, no bytes are encoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message to the Dart side of the channel; the reply (or null) reaches callback. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or with null removes) the platform handler that receives the Dart side's messages. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** From now on, a message for a channel with no handler waits until a handler is set. */
    default void enableBufferingIncomingMessages() {
    }

    /**
     * These defaults do nothing here; in the engine's interface they throw
     * UnsupportedOperationException.
     */
    default void disableBufferingIncomingMessages() {
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
