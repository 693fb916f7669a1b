// Part of the Flutter engine stand-in: plays the Dart side of an engine's channels, as the Dart code
// would. The example host and the tests call it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

public class DartSide {
    private final DartExecutor executor;

    DartSide(DartExecutor executor) {
        this.executor = executor;
    }

    /** Calls method on the platform's handler of channel; its reply reaches result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        invokeMethod(channel, StandardMethodCodec.INSTANCE, method, arguments, result);
    }

    public void invokeMethod(String channel, MethodCodec codec, String method, Object arguments,
            MethodChannel.Result result) {
        executor.sendFromDart(channel, codec.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> codec.decodeEnvelope(reply, result));
    }

    /** Answers the platform's calls on channel with handler (null: no Dart handler). */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setMethodCallHandler(channel, StandardMethodCodec.INSTANCE, handler);
    }

    public void setMethodCallHandler(String channel, MethodCodec codec, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            executor.dartHandlers.remove(channel);
            return;
        }
        executor.dartHandlers.put(channel, (message, reply) ->
                handler.onMethodCall(codec.decodeMethodCall(message), MethodChannel.replyThrough(codec, reply)));
    }

    /** Listens on the event channel: its events reach sink until cancel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        listen(channel, StandardMethodCodec.INSTANCE, arguments, sink);
    }

    public void listen(String channel, MethodCodec codec, Object arguments, EventChannel.EventSink sink) {
        executor.dartHandlers.put(channel, (message, reply) -> {
            if (message == null) {
                sink.endOfStream();
            } else {
                codec.decodeEnvelope(message, new MethodChannel.Result() {
                    @Override
                    public void success(Object event) {
                        sink.success(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        sink.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void notImplemented() {
                        sink.endOfStream();
                    }
                });
            }
            reply.reply(null);
        });
        executor.sendFromDart(channel, codec.encodeMethodCall(new MethodCall("listen", arguments)), null);
    }

    /** Dart drew a frame: the engine's renderer tells its first-frame listeners. */
    public void reportFirstFrame() {
        if (frameListener != null) {
            frameListener.run();
        }
    }

    private Runnable frameListener;

    /** Set by the engine: what a reported frame reaches. */
    public void setFrameListener(Runnable listener) {
        frameListener = listener;
    }

    public void cancel(String channel, Object arguments) {
        executor.dartHandlers.remove(channel);
        executor.sendFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("cancel", arguments)), null);
    }
}
